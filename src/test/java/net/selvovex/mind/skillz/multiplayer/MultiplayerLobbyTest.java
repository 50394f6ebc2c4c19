/*
 * Drives MultiPlayerGameActivity, the lobby, through the Play Games client the app builds. The
 * tests cover the sign-in prompt, the account picker, the profile and leaderboard dialogs, room
 * options that start a level, refusals for levels that cannot be played, live invitations, chat,
 * and resolving a failed connection again after a cancel. Each test opens a new lobby after
 * MainApplication.initialize and GoogleApiManager.signOut, because GoogleApiManager keeps the
 * account and client in static fields. Most tests first call signIn, which answers the account
 * picker with the given account. The lobby's currentPage chooses the level that start() acts on.
 * Dialogs are read through ShadowDialog.getLatestDialog, and launches through the activity
 * shadow's started-intent queues.
 */
package net.selvovex.mind.skillz.multiplayer;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import net.selvovex.mind.skillz.MainApplication;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevel1Activity;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevel2Activity;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The multiplayer lobby on the Play Games stand-in: sign-in, profile, leaderboards, level start. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerLobbyTest {

    private ActivityController<MultiPlayerGameActivity> controller;
    private MultiPlayerGameActivity lobby;

    @Before
    public void openLobby() {
        // initialize is called on the test application by hand, before the lobby is built.
        MainApplication.initialize(RuntimeEnvironment.getApplication());
        // Signing out first drops any account a previous test left in GoogleApiManager.
        GoogleApiManager.signOut();
        controller = Robolectric.buildActivity(MultiPlayerGameActivity.class).setup();
        lobby = controller.get();
        // One second of looper time lets work the lobby posts during startup run before a test
        // acts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Casts without a null check, so an id that is missing from the dialog fails with a
     * NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Starting a level while signed out asks to sign in; its button opens the account picker. */
    private void signIn(String account) {
        // Page 1 leads to MultiPlayerLevel1Activity once signed in, as the room-options test
        // checks, so the prompt here comes from being signed out.
        lobby.currentPage = 1;
        lobby.start(null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(lobby.getString(R.string.you_need_sign_in_before_playing), text(ask, R.id.text_view_content));
        ask.findViewById(R.id.card_view_ok).performClick();
        // The picker is started for a result with request code 9988. receiveResult hands the
        // chosen account back to the lobby through its result path.
        ShadowActivity.IntentForResult picker = shadowOf(lobby).getNextStartedActivityForResult();
        assertEquals(9988, picker.requestCode);
        // Drains the same launch from the plain started queue, so later checks against
        // getNextStartedActivity do not see the picker.
        shadowOf(lobby).getNextStartedActivity();
        shadowOf(lobby).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // Idling lets the connection with the picked account complete.
        idle();
    }

    /** A chat line sent in the lobby is read back from the chat when the lobby resumes. */
    @Test
    public void chatLineSentInTheLobbyIsShownAgainAfterResume() {
        signIn("dan@example.com");
        ((EditText) lobby.findViewById(R.id.chat_message_edit_text)).setText("hello all");
        lobby.findViewById(R.id.chat_send_button).performClick();
        // pause() then resume() runs onPause and onResume, so the line is found only if sending
        // stored it where the resumed lobby reads its chat.
        controller.pause().resume();
        idle();
        LinearLayout lines = (LinearLayout) lobby.findViewById(R.id.chat_messages_layout);
        boolean shown = false;
        for (int i = 0; i < lines.getChildCount(); i++) {
            // Only the ': hello all' ending is checked, so any sender name before it is accepted.
            shown |= ((TextView) lines.getChildAt(i)).getText().toString().endsWith(": hello all");
        }
        assertTrue(shown);
    }

    @Test
    public void signedOutStartAsksToSignInFirst() {
        lobby.currentPage = 1;
        lobby.start(null);
        assertEquals(lobby.getString(R.string.you_need_sign_in_before_playing),
                text(ShadowDialog.getLatestDialog(), R.id.text_view_content));
        assertFalse(GoogleApiManager.isSignedIn());
        // The prompt alone launches nothing; only its button starts the picker.
        assertEquals(null, shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void signInShowsProfileLeaderboardAndKeepsBrains() {
        signIn("ann@example.com");
        assertTrue(GoogleApiManager.isSignedIn());

        lobby.findViewById(R.id.account).performClick();
        assertEquals("ann", text(ShadowDialog.getLatestDialog(), R.id.header_text_view));

        lobby.findViewById(R.id.show_leaderboard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.top_brains_card_view).performClick();
        // The top-brains card starts the leaderboard screen for a result with request code 112,
        // naming the leaderboard in the Games LEADERBOARD_ID extra.
        ShadowActivity.IntentForResult board = shadowOf(lobby).getNextStartedActivityForResult();
        assertEquals(112, board.requestCode);
        shadowOf(lobby).getNextStartedActivity();
        assertEquals("LEADERBOARD_BRAIN_POINTS_ID", board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

        // The brains the player holds reach the stand-in's leaderboard when the account is reloaded.
        BrainsWallet.addBrains(7);
        GoogleApiManager.reloadPlayerAccount();
        idle();
        // Starts at -1 so that an unanswered callback fails the comparison instead of matching a
        // balance.
        final long[] kept = {-1};
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(GoogleApiManager.getClient(), "LEADERBOARD_BRAIN_POINTS_ID", 2, 0)
                .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                        kept[0] = result.getScore().getRawScore();
                    }
                });
        // The callback is delivered by the looper, so the score is read only after another idle.
        idle();
        assertEquals(BrainsWallet.getBrains(), kept[0]);
    }

    @Test
    public void roomOptionsStartTheLevelWithTheChosenOpponents() {
        signIn("bea@example.com");
        lobby.currentPage = 1;
        lobby.start(null);
        Dialog options = ShadowDialog.getLatestDialog();
        ((Spinner) options.findViewById(R.id.max_players_spinner)).setSelection(1);
        ((Spinner) options.findViewById(R.id.game_type_spinner)).setSelection(0);
        options.findViewById(R.id.card_view_ok).performClick();

        ShadowActivity.IntentForResult level = shadowOf(lobby).getNextStartedActivityForResult();
        assertEquals(MultiPlayerLevel1Activity.class.getName(), level.intent.getComponent().getClassName());
        assertEquals(2, level.intent.getIntExtra("MIN_OPPONENTS", -1));
        assertEquals(2, level.intent.getIntExtra("MAX_OPPONENTS", -1));
    }

    @Test
    public void lockedLevelAndLevelWithoutMultiplayerAreRefused() {
        signIn("cid@example.com");
        lobby.currentPage = 9;
        lobby.start(null);
        // Page 9 is refused as not available in multiplayer, while page 10 below is refused for
        // too few stars.
        assertEquals(lobby.getString(R.string.not_available_on_multiplayer), text(ShadowDialog.getLatestDialog(), R.id.text_view_content));

        lobby.currentPage = 10;
        lobby.start(null);
        assertEquals(lobby.getString(R.string.dont_have_enough_stars_multiplayer), text(ShadowDialog.getLatestDialog(), R.id.text_view_content));
        // Neither refusal launches anything.
        assertEquals(null, shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void liveInvitationOpensItsLevelToJoin() {
        signIn("dee@example.com");
        controller.pause().resume(); // back in the lobby signed in, it hears live invitations
        idle();

        // A second client under another account in the same process. connect and the idle let it
        // sign in before it creates a room.
        GoogleApiClient eve = new GoogleApiClient.Builder(lobby).addApi(Games.API).setAccountName("eve@example.com").build();
        eve.connect();
        idle();
        // The room invites the lobby's account with variant 2. Creating it is what reaches the
        // resumed lobby as a live invitation.
        Games.RealTimeMultiplayer.create(eve, RoomConfig.builder(new RoomUpdateListener() {
            @Override public void onRoomCreated(int statusCode, Room room) { }
            @Override public void onJoinedRoom(int statusCode, Room room) { }
            @Override public void onLeftRoom(int statusCode, String roomId) { }
            @Override public void onRoomConnected(int statusCode, Room room) { }
        }).addPlayersToInvite(new ArrayList<>(Collections.singletonList("dee@example.com"))).setVariant(2).build());
        idle();

        Dialog invitation = ShadowDialog.getLatestDialog();
        // The invitation dialog names the inviter. Accepting it opens MultiPlayerLevel2Activity
        // with the Invitation, variant 2, in the INVITATION extra.
        assertTrue(text(invitation, R.id.text_view_content).contains("eve"));
        invitation.findViewById(R.id.card_view_ok).performClick();
        ShadowActivity.IntentForResult level = shadowOf(lobby).getNextStartedActivityForResult();
        assertEquals(MultiPlayerLevel2Activity.class.getName(), level.intent.getComponent().getClassName());
        assertEquals(2, ((Invitation) level.intent.getParcelableExtra("INVITATION")).getVariant());
    }

    /** As on a device, a failed sign-in offers a resolution: the sign-in screen, started for a result. */
    @Implements(ConnectionResult.class)
    public static class ShadowResolvableConnectionResult {
        /**
         * Under this shadow every ConnectionResult reports a resolution, so each failed connection
         * goes down the app's resolve path.
         */
        @Implementation
        protected boolean hasResolution() {
            return true;
        }

        @Implementation
        protected void startResolutionForResult(Activity activity, int requestCode) {
            // An intent with the bare action sign-in is enough, since the test only reads the
            // request code and answers it.
            activity.startActivityForResult(new Intent("sign-in"), requestCode);
        }
    }

    /** After the player cancels the sign-in a failed connection started, the next failure starts it again. */
    @Test
    @Config(shadows = ShadowResolvableConnectionResult.class)
    public void failureAfterACancelledSignInIsResolvedAgain() {
        GoogleApiManager.initClient(lobby, false); // no account yet, so connecting fails
        // Reconnecting with no account makes the connection fail, and under the shadow that starts
        // a resolution for a result.
        GoogleApiManager.reconnect();
        idle();
        ShadowActivity.IntentForResult signIn = shadowOf(lobby).getNextStartedActivityForResult();
        // A cancelled result may make the app start yet another resolution. The loop cancels each
        // one, with request code 9001, until none is queued, so it ends only once the app stops
        // starting them.
        do { // the player cancels each sign-in started
            assertEquals(9001, signIn.requestCode);
            shadowOf(lobby).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        } while ((signIn = shadowOf(lobby).getNextStartedActivityForResult()) != null);

        // A fresh reconnect after all the cancellations must still start a resolution.
        GoogleApiManager.reconnect();
        idle();
        assertNotNull(shadowOf(lobby).getNextStartedActivityForResult());
    }
}
