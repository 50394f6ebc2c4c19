/*
 * Runs the multiplayer menu screen: it signs the player in to Google Play Games through
 * GoogleApiManager, handles incoming and stored match invitations, and starts level activities.
 * Each level is launched with request code 5. onStart and onResume register this activity for
 * connection and invitation events. Each then either treats an existing connection as fresh by
 * calling onConnected(null) or creates the client. onStop and onDestroy undo the registration.
 * Results from launched screens come back through onActivityResult and are routed by request code.
 * pendingInvitation and the three sign-in flags are the state shared between the callbacks, and
 * they decide what the next callback does.
 */
package net.selvovex.mind.skillz.multiplayer;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.selvovex.mind.skillz.GameActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.chat.IChatView;
import net.selvovex.mind.skillz.chat.firebase.FirebaseChatDrawer;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.firebase.FirebaseAuthHelper;
import net.selvovex.mind.skillz.firebase.StarsSyncManager;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerRandomLevelActivity;
import net.selvovex.mind.skillz.multiplayer.googleplay.BaseGameUtils;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.multiplayer.googleplay.SignInResultListener;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.LevelActivities;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Serves as its own listener for Google API connection events, Play Games invitations, room option
 * results, view clicks, chat icon updates and Firebase connection results; registerCallbacks and
 * init hook most of these up.
 */
public class MultiPlayerGameActivity extends GameActivity implements GoogleApiClient.ConnectionCallbacks,
                                                                      GoogleApiClient.OnConnectionFailedListener,
                                                                      OnInvitationReceivedListener, SignInResultListener,
                                                                      View.OnClickListener, View.OnLongClickListener, IChatView,
                                                                      FirebaseAuthHelper.ConnectionListener {


    private Dialog                 waitingDialog;
    private FirebaseChatDrawer     chatDrawer;
    private ImageView              chatButton;
    /**
     * Set from the return value of resolveConnectionFailure and cleared only when the 9001 sign-in
     * result arrives; while true, further connection failures are ignored.
     */
    private boolean                isResolvingConnection          = false;
    private boolean                isSignInRequested              = false;
    /**
     * Starts true so that the first connection failure, usually from an automatic sign-in,
     * launches the resolution flow; after that, resolution needs isSignInRequested.
     */
    private boolean                shouldResolveConnection        = true;
    /**
     * Set by onInvitationReceived and by the inbox result, and cleared only by onInvitationRemoved
     * when the ids match; accepting an invitation does not clear it.
     */
    Invitation pendingInvitation = null;
    /**
     * Nothing in this class resets it, so the inbox opens automatically at most once per activity
     * instance even across restarts of the callbacks.
     */
    private boolean                isInvitationInboxShown         = false;

    private void destroyChatDrawer() {
        try {
            if (chatDrawer != null)
                chatDrawer.destroy();
            // Reached only when destroy() returns normally; if destroy throws, the field keeps the
            // old drawer.
            chatDrawer = null;
        } catch (Throwable ignore) {
            Logger.logException(ignore, "destroyFirebaseChatDrawer MultiPlayerGameActivity");
        }
    }

    /**
     * A non-OK result returns early and leaves pendingInvitation unchanged. On success the chosen
     * invitation runs through the same availability and star checks as the invitation dialog's
     * accept button; the null view is never read.
     */
    private void onInvitationInboxResult(int responseCode, Intent intent) {
        if (responseCode != Activity.RESULT_OK) {
            Log.w("Android multiplayer", "*** invitation inbox UI cancelled, " + responseCode);
            return;
        }

        Logger.logInfo("Android multiplayer","Invitation inbox UI succeeded.");
        pendingInvitation = intent.getExtras().getParcelable("invitation");
        acceptInvitationClicked(null);
    }


    private void onSelectPlayersResult(int responseCode, Intent intent) {
        if (responseCode != Activity.RESULT_OK) {
            Log.w("Android multiplayer", "*** select players UI cancelled, " + responseCode);
            return;
        }

        Log.w("Android multiplayer", "Select players UI succeeded.");

        // The level class is looked up by currentPage, the page inherited from GameActivity, not
        // by anything the picker returned.
        Intent startIntent = new Intent(this,LevelActivities.getMultiPlayerLevels().get(currentPage));
        // get the invitee list
        final ArrayList<String> invitees = intent.getStringArrayListExtra("players");
        // The invitee ids and both auto-match bounds are copied to the level under the same keys;
        // a missing bound becomes 0.
        startIntent.putStringArrayListExtra("players",invitees);
        // get auto-match criteria
        startIntent.putExtra("min_automatch_players",intent.getIntExtra(
                "min_automatch_players", 0));
        startIntent.putExtra("max_automatch_players",intent.getIntExtra(
                "max_automatch_players", 0));
        // Request 5 falls to the default branch of onActivityResult, which only reacts to
        // RESULT_RECONNECT_REQUIRED.
        startActivityForResult(startIntent,5);

    }

    /**
     * Needs drawer_layout from the content view, so it must run after setContentView. A failure is
     * logged and leaves chatDrawer null, which is why later uses either check for null or catch.
     */
    private void initChatDrawer(){
        try {
            chatDrawer = new FirebaseChatDrawer(this, (DrawerLayout) findViewById(R.id.drawer_layout), this);
        } catch (Throwable ignore) {
            Logger.logException(ignore, "initFirebaseChatDrawer MultiPlayerGameActivity");
        }
    }
    /**
     * Cancelling with the back key is routed through dismissWaitingDialog because
     * setCancelable(true) is paired with this listener.
     */
    private void initWaitingDialog() {
        waitingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitingDialog.setCancelable(true);
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissWaitingDialog();
            }
        });
        waitingDialog.setContentView(R.layout.waiting_dialog);
        // The window background is black with alpha 0x90 (144 of 255, about 56% opaque), so the
        // menu stays dimly visible behind the dialog.
        waitingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#90000000")));
    }

    /**
     * Called from both onStart and onResume, so a normal start runs it twice. Any throw, for
     * example from a client that is not created yet, is logged, and the remaining steps in the try
     * are skipped.
     */
    private void registerCallbacks() {
        try {
            GoogleApiManager.addConnectionCallbacks(this);
            GoogleApiManager.addConnectionFailedListener(this);
            Games.Invitations.registerInvitationListener(GoogleApiManager.getClient(), this);
            loadInvitations();
        }
        catch (Throwable ignore){
            Logger.logException(ignore, "Exception in MultiPlayerGameActivity registerCallbacks()");
        }
    }

    /**
     * Undoes registerCallbacks in the same order, again only logging failures.
     */
    private void unregisterCallbacks() {
        try {
            GoogleApiManager.removeConnectionCallbacks(this);
            GoogleApiManager.removeConnectionFailedListener(this);
            Games.Invitations.unregisterInvitationListener(GoogleApiManager.getClient());
        }
        catch (Throwable ignore){
            Logger.logException(ignore, "Exception in MultiPlayerGameActivity unRegisterCallbacks()");
        }
    }

    /**
     * The four toolbar buttons share the click and long-click handlers, which branch on the view
     * id; the chat button gets only a click handler.
     */
    private void init() {
        findViewById(R.id.show_invitations).setOnClickListener(this);
        findViewById(R.id.show_leaderboard).setOnClickListener(this);
        findViewById(R.id.account).setOnClickListener(this);
        findViewById(R.id.show_achievements).setOnClickListener(this);

        findViewById(R.id.show_invitations).setOnLongClickListener(this);
        findViewById(R.id.show_leaderboard).setOnLongClickListener(this);
        findViewById(R.id.account).setOnLongClickListener(this);
        findViewById(R.id.show_achievements).setOnLongClickListener(this);

        chatButton = (ImageView) findViewById(R.id.chat_button);
        Picasso.with(this).load(R.drawable.ic_chat).into(chatButton);
        chatButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.btnStart)).setTypeface(AppPreferences.font);

        initWaitingDialog();
        initChatDrawer();
    }


    /**
     * Unregisters first, while GoogleApiManager still knows this activity, then drops the drawer
     * and views so nothing else refers to them.
     */
    @Override
    public void releaseResources() {
        unregisterCallbacks();
        GoogleApiManager.clearActivity();
        destroyChatDrawer();
        chatButton = null;
        waitingDialog = null;
    }


    /**
     * The inbox opens automatically at most once, and only when at least one invitation is pending. A null result
     * counts as none. The pick returns under request 10001.
     */
    public void loadInvitations(){
        Games.Invitations.loadInvitations(GoogleApiManager.getClient())
                .setResultCallback(new ResultCallback<Invitations.LoadInvitationsResult>() {
                    @Override
                    public void onResult(Invitations.LoadInvitationsResult loadInvitationsResult) {
                        // The count is read before release(), because the result's buffer must not
                        // be touched after it is released.
                        boolean hasInvitations = ( loadInvitationsResult != null && loadInvitationsResult.getInvitations().getCount() > 0 );
                        if ( loadInvitationsResult != null )
                            loadInvitationsResult.release();

                        if ( hasInvitations && !isInvitationInboxShown )
                        {
                            isInvitationInboxShown = true;
                            // Building your intent
                            Intent invitationInboxIntent = Games.Invitations.getInvitationInboxIntent( GoogleApiManager.getClient() );
                            // And finally start activity for a result
                            startActivityForResult(invitationInboxIntent, 10001);
                        }
                    }
                });
    }

    /**
     * Games.Stats.loadPlayerStats with false allows cached stats. The callback only logs: more
     * than 7 days since the last session and more than 1000 sessions each add a log line and
     * change nothing else.
     */
    public void loadPlayerStats() {
        GoogleApiClient client = GoogleApiManager.getClient();

        Games.Stats.loadPlayerStats( client, false )
                .setResultCallback( new ResultCallback<Stats.LoadPlayerStatsResult>() {
                    @Override
                    public void onResult(Stats.LoadPlayerStatsResult playerStatsResult) {
                        Status status = playerStatsResult.getStatus();

                        if ( status.isSuccess() )
                        {
                            final PlayerStats playerStats = playerStatsResult.getPlayerStats();

                            if ( playerStats != null )
                            {
                                Logger.logInfo("Android multiplayer", "Player stats loaded" );
                                Logger.logInfo("Android multiplayer", "getNumberOfSessions: " + playerStats.getNumberOfSessions() + " getDaysSinceLastPlayed: " +
                                        playerStats.getDaysSinceLastPlayed());

                                if ( playerStats.getDaysSinceLastPlayed() > 7 )
                                {
                                    Logger.logInfo("Android multiplayer", "It's been longer than a week" );
                                }

                                if ( playerStats.getNumberOfSessions() > 1000 )
                                {
                                    Logger.logInfo("Android multiplayer", "Veteran player" );
                                }

                            }
                        }
                        else{
                            Logger.logInfo("Android multiplayer", "Failed to fetch Stats Data status: " + status.getStatusMessage());
                        }
                    }
                });
    }



    /**
     * Does nothing once releaseResources has nulled the dialog or while it is hidden.
     */
    public void dismissWaitingDialog(){
        if(waitingDialog!=null && waitingDialog.isShowing())
            waitingDialog.cancel();
    }
    /**
     * Anything thrown by show, for example when the activity window is gone, is logged instead of
     * crashing.
     */
    public void showWaitingDialog(){
        try {
            if(waitingDialog!=null && !waitingDialog.isShowing())
                waitingDialog.show();
        } catch (Throwable ignore){
            Logger.logException(ignore,"showWaitingDialog MultiPlayerGameActivity");
        }

    }

    /**
     * The invitation's variant doubles as the level index. Example: variant 3 with a threshold of
     * 30 stars and 25 total stars shows the locked message and starts nothing. The view argument
     * is never read, so passing null is fine.
     */
    public void acceptInvitationClicked(View view) {
        if (pendingInvitation != null) {
            int multiPlayerVariant = pendingInvitation.getVariant();

            if (LevelActivities.getMultiPlayerLevels().get(multiPlayerVariant) == null) {
                Dialogs.showMessageDialog(MultiPlayerGameActivity.this, getString(R.string.not_available), getString(R.string.not_available_on_multiplayer));
                return;
            } else if (StarsData.getThreshold(multiPlayerVariant) > StarsData.getTotalStars()) {
                Dialogs.showMessageDialog(MultiPlayerGameActivity.this, getString(R.string.level_locked), getString(R.string.dont_have_enough_stars_multiplayer));
                return;
            }

            Logger.logInfo("Android","getVariant() " + pendingInvitation.getVariant());

            // The invitation itself goes to the level under "INVITATION", and the level is
            // expected to join the room from it.
            Intent startIntent = new Intent(MultiPlayerGameActivity.this, LevelActivities.getMultiPlayerLevels().get(pendingInvitation.getVariant()));
            startIntent.putExtra("INVITATION", pendingInvitation);
            startActivityForResult(startIntent, 5);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Dialogs.showMessageDialog(MultiPlayerGameActivity.this,"Connection suspended","Error message type: " + i);
    }

    /**
     * invitationId is dereferenced, so a null id from the Games API would throw here.
     */
    @Override
    public void onInvitationRemoved(String invitationId) {
        if (pendingInvitation != null && invitationId.equals(pendingInvitation.getInvitationId())) {
            pendingInvitation = null;
        }
    }

    /**
     * Trace: the first failure after launch finds shouldResolveConnection true, clears both flags
     * and starts resolution. A second failure before the 9001 result is ignored because
     * isResolvingConnection is true. A later failure with no user click only logs.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try{
            Logger.logInfo("Android multiplayer", "onConnectionFailed() called, result: " + connectionResult);

            if (isResolvingConnection) {
                Logger.logInfo("Android multiplayer", "onConnectionFailed() ignoring connection failure; already resolving.");
                return;
            }

            // Launch the sign-in flow if the button was clicked or if auto sign-in failed
            if (isSignInRequested || shouldResolveConnection) {
                shouldResolveConnection = false;
                isSignInRequested = false;
                // Request 9001 links the resolution screen to the sign-in branch of
                // onActivityResult.
                isResolvingConnection = BaseGameUtils.resolveConnectionFailure(this,
                        GoogleApiManager.getClient(), connectionResult,
                        9001, getString(R.string.signin_other_error));
            }
        }
        catch(Throwable ignore){
            Logger.logException(ignore,"onConnectionFailed MultiPlayerGameActivity");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        try{
            Logger.logInfo("Android multiplayer", "onActivityResult with requestCode == " + requestCode
                    + ", responseCode=" + responseCode + ", intent=" + intent);

            switch (requestCode) {
                case 10002:
                    // Only RESULT_RECONNECT_REQUIRED is acted on for this request code; every
                    // other response is dropped.
                    if ( responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED ){
                        GoogleApiManager.reconnect();
                    }
                    break;
                case 10001: // invitation inbox
                    onInvitationInboxResult(responseCode, intent);
                    break;
                case 10000: // select players
                    onSelectPlayersResult(responseCode, intent);
                    break;
                case 9001: // sign in
                    Logger.logInfo("Android multiplayer", "onActivityResult with requestCode == RC_SIGN_IN, responseCode="
                            + responseCode + ", intent=" + intent);
                    // These flags and GoogleApiManager's are cleared whatever the outcome, so later
                    // failures can be resolved again.
                    isSignInRequested = false;
                    isResolvingConnection = false;
                    GoogleApiManager.resolvingError = false;
                    if (responseCode == Activity.RESULT_OK) {
                        GoogleApiManager.connectIfNeeded();
                    } else {
                        // Bring up an error dialog to alert the user that sign-in failed.
                        try {
                            BaseGameUtils.showFailureDialog(this, requestCode, responseCode,
                                    R.string.signin_other_error);
                        } catch (Throwable ignore) {

                        }
                    }
                    break;
                // Reached after GoogleApiManager.showAccountPicker from start(). The client is
                // rebuilt with the chosen account before connecting, so the new name takes effect.
                case 9988: // account picker
                    if (responseCode == Activity.RESULT_OK) {
                        Logger.logInfo("Android multiplayer", "Account Name=" + intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                        GoogleApiManager.accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        GoogleApiManager.saveGooglePlusAccountName();
                        GoogleApiManager.initClient(this,false);
                        GoogleApiManager.connectIfNeeded();
                    }
                    else{
                        // A cancelled picker leaves the player signed out and only hides the
                        // waiting dialog.
                        dismissWaitingDialog();
                    }
                break;
                // Covers request 5 from level launches. A reconnect-required result signs the
                // player out before explaining why.
                default:
                    if(responseCode==GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
                        GoogleApiManager.signOut();
                        Dialogs.showMessageDialog(this, getString(R.string.reconnect_required_error_title), getString(R.string.reconnect_required_error_content));
                    }
                    break;
            }
            // The superclass sees every result, including ones already handled above.
            super.onActivityResult(requestCode, responseCode, intent);
        }
        catch(Throwable ignore){
            Logger.reportException(ignore, "onActivityResult MultiPlayerGameActivity",true);
        }
    }


    @Override
    public void onBackPressed() {
        // The back key closes an open chat drawer first and leaves the activity only when no
        // drawer is open.
        if (chatDrawer != null && chatDrawer.isDrawerOpen())
            chatDrawer.closeDrawer();
        else
            super.onBackPressed();
    }

    /**
     * Routes by view id. Any id not listed here is treated as an explicit sign-in request, which
     * lets a later connection failure run the resolution flow.
     */
    @Override
    public void onClick(View view) {

        try{
            if(view.getId() == R.id.show_invitations){
                // The inbox needs a connected client, so a signed-out player gets a message
                // instead.
                if(!GoogleApiManager.isConnected())
                    Dialogs.showMessageDialog(MultiPlayerGameActivity.this,getString(R.string.not_sign_in),getString(R.string.sign_in_google_first));
                else{
                    Intent intent = Games.Invitations.getInvitationInboxIntent( GoogleApiManager.getClient() );

                    startActivityForResult(intent, 10001);
                }
            }
            else if(view.getId() == R.id.show_leaderboard){
                Dialogs.showLeaderboardChooser(this);
            }
            else if(view.getId() == R.id.account){
                Dialogs.showPlayerInfoDialogWithDisconnect(this,GoogleApiManager.getStats(),true);
            }
            else if(view.getId() == R.id.show_achievements){
                GoogleApiManager.showAchievements(this);
            }
            else if (view.getId() == R.id.chat_button){
                // Opening the drawer also resets the icon, clearing the new-message image set by
                // showNewMessageIcon.
                chatDrawer.openDrawer();
                Picasso.with(this).load(R.drawable.ic_chat).into(chatButton);

            }
            else{
                isSignInRequested = true;
                GoogleApiManager.connectIfNeeded();
            }
        }
        catch (Throwable ignore){
            Logger.logException(ignore,"onClick MultiPlayerGameActivity");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logTrace("onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and init, because both look up views from it.
        setContentView(R.layout.multiplayer_activity_game);

        // Set before initViews, so the inherited view setup already sees random mode.
        randomMode = true;

        initViews();

        init();
    }

    @Override
    public void onDestroy() {
        // releaseResources runs after the superclass teardown and also clears GoogleApiManager's
        // activity.
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onLongClick(View view) {
        // Each toolbar button shows its label as a toast. Any other view gets an empty toast, and
        // returning true consumes the long press.
        Toast.makeText(this, view.getId() == R.id.show_leaderboard ? getString(R.string.show_leaderboard) :
                view.getId() == R.id.show_invitations ? getString(R.string.show_invitations) :
                        view.getId() == R.id.account    ? getString(R.string.show_profile_info) :
                                view.getId() == R.id.show_achievements ? getString(R.string.show_achievements) :
                                        "",Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // chatDrawer may be null after a failed init; the resulting exception is swallowed
            // without logging.
            chatDrawer.onPause();
        } catch (Throwable ignore){}
    }

    @Override
    protected void onResume() {
        Logger.logTrace("onResume");
        super.onResume();
        try{
            // Repeats onStart's registration and connection check, so returning from another
            // screen refreshes the callbacks and invitations.
            registerCallbacks();
            if (GoogleApiManager.isConnected()){
                GoogleApiManager.submitStarsAndBrainsIfNeeded();
                // A null hint skips the invitation branch of onConnected and goes straight to the
                // stats load and the star sync.
                onConnected(null);
            } else if (! GoogleApiManager.isClientCreated()) {
                GoogleApiManager.initClient(this, false);
            }

            // Placed last inside the try, so it is skipped when anything above throws.
            chatDrawer.onResume();
        }
        catch (Throwable ignore){
            Logger.logException(ignore,"onResume MultiPlayerGameActivity");
        }
    }

    @Override
    public void onStart() {
        Logger.logTrace("onStart");
        try{
            super.onStart();

            // When the client already exists but is not connected, neither branch runs and
            // connection is left to GoogleApiManager.
            registerCallbacks();
            if (GoogleApiManager.isConnected()){
                GoogleApiManager.submitStarsAndBrainsIfNeeded();
                onConnected(null);
            } else if (! GoogleApiManager.isClientCreated()) {
                GoogleApiManager.initClient(this, false);
            }
        }
        catch (Throwable ignore){
            Logger.logException(ignore,"onStart MultiPlayerGameActivity");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Callbacks stay registered while not connected, so the pending connection or failure can
        // still reach this activity; releaseResources removes them on destroy.
        if (GoogleApiManager.isConnected()){
            unregisterCallbacks();
        }
    }

    @Override
    public void start(View view) {

        // When signed out, the dialog's positive button marks the sign-in as user-requested and
        // opens the account picker, whose result returns as 9988.
        if(!GoogleApiManager.isConnected()){
            View.OnClickListener positiveClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSignInRequested = true;
                    GoogleApiManager.showAccountPicker(MultiPlayerGameActivity.this);
                }
            };
            Dialogs.showOkCancelDialog(this,getString(R.string.error),getString(R.string.you_need_sign_in_before_playing),getString(R.string.sign_in),positiveClick);
        }
        else{

            int level = currentPage;

            // Bonus levels are blocked in color-blind mode before any other check, including level
            // 0.
            if(AppPreferences.isColorBlind() && StarsData.isBonusLevel(level)){
                Dialogs.showMessageDialog(MultiPlayerGameActivity.this,getString(R.string.color_blind_activated), getString(R.string.color_blind_cannot_start_game));

            }
            else{
                Logger.logTrace("start() level: " + level);

                // Page 0 is a random game over all levels, fixed to exactly one opponent.
                if(level == 0){
                    Intent startIntent = new Intent(MultiPlayerGameActivity.this,MultiPlayerRandomLevelActivity.class);
                    startIntent.putExtra("MIN_OPPONENTS",1);
                    startIntent.putExtra("MAX_OPPONENTS",1);
                    startIntent.putExtra("IS_RANDOM_ALL_GAME",true);
                    startActivityForResult(startIntent,5);
                    // Set right after launching the random game; its effect is defined in
                    // GameActivity.
                    suppressNextSelection = true;

                    try {
                        // Analytics failures are logged so they never block the game start.
                        Tracker tracker = AppPreferences.getTracker();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("MultiPlayer")
                                .setAction("Random level")
                                .build());
                    } catch (Throwable ignored) {
                        Logger.logException(ignored, "Exception sending to Tracker");
                    }

                    if (chatDrawer != null)
                        chatDrawer.onGameStarted(GoogleApiManager.accountUsername,0);
                }
                else if(LevelActivities.getMultiPlayerLevels().get(level) == null) {
                    Dialogs.showMessageDialog(MultiPlayerGameActivity.this,getString(R.string.not_available), getString(R.string.not_available_on_multiplayer));
                } else if(StarsData.getThreshold(level) > StarsData.getTotalStars())
                {
                    Dialogs.showMessageDialog(MultiPlayerGameActivity.this,getString(R.string.level_locked), getString(R.string.dont_have_enough_stars_multiplayer));

                }
                else{
                    // This activity is passed both as the context and as the second argument.
                    Dialogs.showRoomOptionsDialog(this,this,level);
                }
            }
        }

    }

    @Override
    public void showChatIcon() {
        // Called through IChatView when there are no unread messages.
        Picasso.with(this).load(R.drawable.ic_chat).into(chatButton);
    }

    @Override
    public void showNewMessageIcon() {
        Picasso.with(this).load(R.drawable.ic_chat_new_message).into(chatButton);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try{
            Logger.logInfo("Android multiplayer", "onConnected() called. Sign in successful!");

            // Starts the Firebase sign-in that reports back through onConnectionResult.
            FirebaseAuthHelper.initConnectionWithStars(MultiPlayerGameActivity.this, this);

            if (connectionHint != null) {
                Logger.logInfo("Android multiplayer", "onConnected: connection hint provided. Checking for invite.");
                // An invitation accepted from outside the app arrives in the connection hint under
                // "invitation".
                Invitation inv = connectionHint.getParcelable("invitation");
                if (inv != null) {
                    onInvitationReceived(inv);
                    if (inv.getInvitationId() != null) {
                        Logger.logInfo("Android multiplayer", "onConnected: connection hint has a room invite!");
                        // An invitation with an id ends the method early, so the stats load and
                        // star sync are skipped for this connection.
                        return;
                    }
                }
            }

            loadPlayerStats();
            // Runs only when no room invitation came in the hint.
            StarsSyncManager.getInstance().checkForStars(MultiPlayerGameActivity.this);

        }
        catch(Throwable ignore){
            Logger.logException(ignore,"Exception in onConnected");
        }
    }

    @Override
    public void onInvitationReceived(final Invitation invitation) {
        try{
            Logger.logInfo("Android","Invitation received");
            // Stored before the dialog is shown so the accept button can read it. Declining passes
            // a null listener, so the invitation stays pending.
            pendingInvitation = invitation;
            View.OnClickListener positiveClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        acceptInvitationClicked(view);
                }
            };

            // The message is filled with the inviter's display name and the variant number; any
            // failure, such as the activity not running, is logged.
            Dialogs.showOkCancelDialogWithOption(this, getString(R.string.invitation_received), String.format(getString(R.string.is_challenging_you), invitation.getInviter().getDisplayName(),invitation.getVariant()), getString(R.string.accept_invitation), positiveClick, getString(R.string.decline), null);
        }
        catch (Throwable ignored){
            Logger.logException(ignored,"onInvitationReceived Possible the Activity was not running");
        }

    }

    @Override
    public void onConnectionResult(boolean hasConnection) {
        // A false result is ignored, and the chat stays without Firebase.
        if(hasConnection)
        {
            try{
                chatDrawer.onFirebaseConnected();
            }
            catch(Throwable ignore){
                Logger.logException(ignore, "onFirebaseConnectionResult()");
            }
        }
    }

    /**
     * Left empty on this screen.
     */
    @Override
    public void updateLevelState() {

    }

    /**
     * With isInvite true the level starts directly with the opponent bounds under request 5, and
     * the chat is told which level began; a missing level class does nothing. Otherwise the player
     * picker opens under request 10000, and onSelectPlayersResult then launches the level.
     */
    @Override
    public void onSignInResult(int level, int minOpponents, int maxOpponents, boolean isInvite) {
        Logger.logInfo("Android multiplayer","onOptionsRoomSuccess: level: " + level + " min: " + minOpponents + " max:" + maxOpponents );
        if(isInvite){
            Class<?> levelClass = LevelActivities.getMultiPlayerLevels().get(level);
            if(levelClass!= null){
                Intent startIntent = new Intent(this, levelClass);
                startIntent.putExtra("MIN_OPPONENTS",minOpponents);
                startIntent.putExtra("MAX_OPPONENTS",maxOpponents);
                startActivityForResult(startIntent, 5);

                if (chatDrawer != null)
                    chatDrawer.onGameStarted(GoogleApiManager.accountUsername, level);
            }
        }
        else{
            // show list of invitees to let user select a real opponent
            startActivityForResult(Games.RealTimeMultiplayer.getSelectOpponentsIntent( GoogleApiManager.getClient(), minOpponents, maxOpponents), 10000);
        }
    }
}
