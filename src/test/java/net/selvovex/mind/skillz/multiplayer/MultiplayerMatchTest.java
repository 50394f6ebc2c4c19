/*
 * Plays real-time matches between the app's player and a second client in the same process. The
 * app's player is signed in by signInAnn through GoogleApiManager; the test drives the second
 * client through the Bob class. openMatch builds a level activity, lets Bob auto-match into the
 * room, then answers the level's waiting room with RESULT_OK and returns the activity. Bob sends
 * game messages made with MessageBuilder and keeps every message the app sends him, which the
 * tests inspect with last(). View walkers find the cards, the tagged faces and the texts on the
 * level screen, so a test can play rounds and read the ranking. The tests cover full level 1 and
 * level 20 matches, chat, the random-level pick and a player leaving mid-match.
 */
package net.selvovex.mind.skillz.multiplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import net.selvovex.mind.skillz.MainApplication;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevel1Activity;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevel20Activity;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevelActivity;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerRandomLevelActivity;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.multiplayer.model.GameMessage;
import net.selvovex.mind.skillz.multiplayer.model.MessageBuilder;
import net.selvovex.mind.skillz.utils.LevelActivities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A match between the app (Ann, signed in through GoogleApiManager) and a second player in the same
 * process (Bob, played by the test through the Play Games stand-in with the game's own messages).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerMatchTest {

    /** The other player: his own client, room listener and inbox. */
    private static class Bob implements RoomUpdateListener, RealTimeMessageReceivedListener {
        /**
         * Bob's own connected client, separate from the one GoogleApiManager holds.
         */
        final GoogleApiClient client;
        /**
         * Every message delivered to Bob, parsed, in arrival order; last() searches it from the
         * end.
         */
        final List<GameMessage> received = new ArrayList<>();
        /**
         * Set by whichever room callback arrives latest. id() and send() use it, so they work only
         * after autoMatch has run and idled.
         */
        Room room;

        Bob(String account) {
            client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                    .addApi(Games.API).setAccountName(account).build();
            client.connect();
            // The idle lets the connection finish before the constructor returns.
            idle(1);
        }

        void autoMatch(int variant) {
            // Criteria (1, 1, 0) ask for exactly one auto-matched opponent, with no exclusive-role
            // mask. The variant is the number the test passes: 1, 20 or 999.
            Games.RealTimeMultiplayer.create(client, RoomConfig.builder(this).setMessageReceivedListener(this)
                    .setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0)).setVariant(variant).build());
            idle(1);
        }

        String id(String account) {
            // Maps an account to its participant id in Bob's copy of the room; messages are
            // addressed by these ids.
            return room.getParticipantId(account);
        }

        void send(MessageBuilder message, String to) {
            // Sends the built message's raw string as bytes to one participant, with no send
            // callback, then idles so the app handles it.
            Games.RealTimeMultiplayer.sendReliableMessage(client, null, message.build().raw.getBytes(), room.getRoomId(), to);
            idle(1);
        }

        /**
         * Returns the newest received message of the given type, or null if none arrived.
         */
        GameMessage last(int type) {
            for (int i = received.size() - 1; i >= 0; i--)
                if (received.get(i).type == type) return received.get(i);
            return null;
        }

        @Override public void onRoomCreated(int statusCode, Room room) { this.room = room; }
        @Override public void onJoinedRoom(int statusCode, Room room) { this.room = room; }
        @Override public void onLeftRoom(int statusCode, String roomId) { }
        @Override public void onRoomConnected(int statusCode, Room room) { this.room = room; }

        @Override
        public void onRealTimeMessageReceived(RealTimeMessage message) {
            // The raw bytes are parsed back into a GameMessage before they are stored.
            received.add(GameMessage.parse(message.getMessageData()));
        }
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void signInAnn() {
        MainApplication.initialize(RuntimeEnvironment.getApplication());
        GoogleApiManager.accountName = "ann@example.com";
        // Builds the client with no activity; the idle lets it connect before any level opens.
        GoogleApiManager.initClient(null, false);
        idle(1);
    }

    /** Ann opens a level against one auto-matched opponent; Bob takes the other seat. */
    private <T extends MultiPlayerLevelActivity> T openMatch(Class<T> level, Intent extras, Bob bob, int variant) {
        // setClass turns the caller's intent into an explicit one for the level class, so its
        // extras reach the level.
        T ann = Robolectric.buildActivity(level, extras.setClass(RuntimeEnvironment.getApplication(), level)).setup().get();
        idle(1);
        // The level first starts a waiting room for a result with request code 10002. Bob
        // auto-matches before that result is delivered, so the room already holds both players
        // when the level goes on.
        ShadowActivity.IntentForResult waitingRoom = shadowOf(ann).getNextStartedActivityForResult();
        assertEquals(10002, waitingRoom.requestCode);
        bob.autoMatch(variant);
        shadowOf(ann).receiveResult(waitingRoom.intent, Activity.RESULT_OK, null);
        idle(1);
        return ann;
    }

    /** The card whose text no other card shows: the one to find in level 1. */
    private static CardView oddCard(View root) {
        List<CardView> cards = new ArrayList<>();
        collectCards(root, cards);
        for (CardView card : cards) {
            String text = ((TextView) card.getChildAt(0)).getText().toString();
            int same = 0;
            for (CardView other : cards)
                if (text.equals(((TextView) other.getChildAt(0)).getText().toString())) same++;
            if (same == 1) return card;
        }
        return null;
    }

    private static void collectCards(View view, List<CardView> cards) {
        // A card holding a TextView is taken whole and not searched further; other groups are
        // walked in child order.
        if (view instanceof CardView && ((CardView) view).getChildAt(0) instanceof TextView) cards.add((CardView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectCards(((ViewGroup) view).getChildAt(i), cards);
    }

    /** The faces still to be found in level 20: they carry the "winner" tag. */
    private static void collectWinners(View view, List<View> winners) {
        // A tagged view ends the descent, so the children of a tagged group are not checked.
        if ("winner".equals(view.getTag())) winners.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectWinners(((ViewGroup) view).getChildAt(i), winners);
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Each TextView adds its text and a newline in depth-first order, so two chat lines read
        // "x\ny\n". The chat test compares that string exactly.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void twoPlayersPlayToTheFinalRankingAndSeeEachOthersScore() {
        Bob bob = new Bob("bob@example.com");
        MultiPlayerLevel1Activity ann = openMatch(MultiPlayerLevel1Activity.class,
                new Intent().putExtra("MIN_OPPONENTS", 1).putExtra("MAX_OPPONENTS", 1), bob, 1);
        // Participant ids come from Bob's room and are used to address each message below.
        String annId = bob.id("ann@example.com");
        String bobId = bob.id("bob@example.com");

        // Ann joined first, so she hosts; Bob plays the four rounds and reports his time.
        for (int round = 1; round <= 4; round++) {
            // Each round opens with a type 0 message from Bob that carries the round number as
            // text in field 2.
            bob.send(new MessageBuilder(0, bobId).addField(2, "" + round), annId);
            idle(11); // the round's rules give way to the cards on their own
            // The app's player clicks the one unique card, and two seconds let the app take the
            // click.
            oddCard(ann.findViewById(R.id.frameLayout)).performClick();
            idle(2);
        }
        // Bob's type 2 message carries 987 in field 3. The ranking asserted below shows it as
        // 98.7.
        bob.send(new MessageBuilder(2, bobId).addField(3, "987"), annId);
        idle(2);

        // Both see the ranking: Ann on her final screen, Bob in the host's result message.
        String ranking = texts(ann.findViewById(R.id.frameLayout));
        // Passing the ranking as the failure message prints the whole screen text if the check
        // fails.
        assertTrue(ranking, ranking.contains("bob - " + "98.7"));
        assertTrue(ranking, ranking.contains("1. ann"));
        // The host's type 4 message reaches Bob with one entry per player. The app's player is
        // first, holding 2, and Bob is second, with his 987 echoed, matching the '1. ann' line.
        GameMessage result = bob.last(4);
        assertNotNull(result);
        assertEquals(annId, result.entries.get(0).first);
        assertEquals(2, (int) result.entries.get(0).second.first);
        assertEquals(bobId, result.entries.get(1).first);
        assertEquals("987", result.entries.get(1).second.second);

        // The win is recorded on the wins leaderboard.
        final long[] wins = {0};
        // The account's wins leaderboard reads 1 after this single win; the value is checked after
        // idling.
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(GoogleApiManager.getClient(), "LEADERBOARD_WINS_ID", 2, 0)
                .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult loaded) {
                        wins[0] = loaded.getScore().getRawScore();
                    }
                });
        idle(1);
        assertEquals(1, wins[0]);
    }

    @Test
    public void aPlayerWhoFindsEveryFaceInLevel20IsRankedAsTheWinner() {
        // Ann plays under another account here, so this win does not add to the wins the first match counts.
        GoogleApiManager.accountName = "an5@example.com";
        // The client is rebuilt and connected again for the new account name.
        GoogleApiManager.initClient(null, false);
        idle(1);
        Bob bob = new Bob("bo5@example.com");
        MultiPlayerLevel20Activity ann = openMatch(MultiPlayerLevel20Activity.class,
                new Intent().putExtra("MIN_OPPONENTS", 1).putExtra("MAX_OPPONENTS", 1), bob, 20);
        String annId = bob.id("an5@example.com");
        String bobId = bob.id("bo5@example.com");

        for (int round = 1; round <= 3; round++) {
            bob.send(new MessageBuilder(0, bobId).addField(2, "" + round), annId);
            // Twelve seconds take the round past its opening, until the faces can be clicked.
            idle(12);
            List<View> winners = new ArrayList<>();
            collectWinners(ann.findViewById(R.id.frameLayout), winners);
            // Round 1 shows 3 tagged faces and rounds 2 and 3 show 5 each. Clicking all of them
            // completes the round.
            assertEquals(round == 1 ? 3 : 5, winners.size());
            for (View face : winners) face.performClick();
            idle(2);
        }
        // Bob reports 1100 in field 3. The app's player, having found every face, must still head
        // the result.
        bob.send(new MessageBuilder(2, bobId).addField(3, "1100"), annId);
        idle(2);

        GameMessage result = bob.last(4);
        assertNotNull(result);
        assertEquals(annId, result.entries.get(0).first);
        assertEquals(2, (int) result.entries.get(0).second.first);
    }

    @Test
    public void chatLinesReadNameThenText() {
        Bob bob = new Bob("bo4@example.com");
        MultiPlayerLevel1Activity ann = openMatch(MultiPlayerLevel1Activity.class,
                new Intent().putExtra("MIN_OPPONENTS", 1).putExtra("MAX_OPPONENTS", 1), bob, 1);

        // Bob's line comes as his sendChatMessage builds it; Ann writes hers in her drawer.
        bob.send(new MessageBuilder(12, bob.id("bo4@example.com")).addField(11, "bo4").addField(2, "hi"), bob.id("ann@example.com"));
        ((TextView) ann.findViewById(R.id.chat_message_edit_text)).setText("hello");
        ann.findViewById(R.id.chat_send_button).performClick();
        idle(1);

        // Each line reads name, colon, text. The app's own name is whatever
        // GoogleApiManager.accountUsername holds, not a fixed string.
        assertEquals("bo4: hi\n" + GoogleApiManager.accountUsername + ": hello\n", texts(ann.findViewById(R.id.chat_messages_layout)));
        // The app's line reaches Bob as a type 12 message whose parsed opponent field is 'hello'.
        assertEquals("hello", bob.last(12).opponent);
    }

    @Test
    public void randomMatchPicksALevelEveryParticipantGets() {
        Bob bob = new Bob("bo2@example.com");
        MultiPlayerRandomLevelActivity ann = openMatch(MultiPlayerRandomLevelActivity.class,
                new Intent().putExtra("MIN_OPPONENTS", 1).putExtra("MAX_OPPONENTS", 1).putExtra("IS_RANDOM_ALL_GAME", true), bob, 999);

        // The pick reaches Bob as a type 10 message with the level number in its opponent field.
        // The app must run that same level, and it must be a key of the multiplayer level map.
        GameMessage pick = bob.last(10);
        assertNotNull(pick);
        int level = Integer.parseInt(pick.opponent);
        assertEquals(level, ann.getLevel());
        assertNotNull(LevelActivities.getMultiPlayerLevels().get(level));
    }

    @Test
    public void leavingMidMatchEndsItForTheOther() {
        Bob bob = new Bob("bo3@example.com");
        MultiPlayerLevel1Activity ann = openMatch(MultiPlayerLevel1Activity.class,
                new Intent().putExtra("MIN_OPPONENTS", 1).putExtra("MAX_OPPONENTS", 1), bob, 1);
        idle(11); // Ann is in the level

        // Bob leaves with himself as the room listener, which leaves the app's player alone in the
        // room.
        Games.RealTimeMultiplayer.leave(bob.client, bob, bob.room.getRoomId());
        idle(1);

        // The latest dialog must carry the all-players-left text; nothing else ends the match
        // here.
        Dialog ended = ShadowDialog.getLatestDialog();
        assertEquals(ann.getString(R.string.all_players_left_room_you_receive_brains),
                ((TextView) ended.findViewById(R.id.text_view_content)).getText().toString());
    }
}
