/*
 * Keeps one process-wide Google API client for the Games and Plus APIs, together with the current
 * player's leaderboard-backed stats, behind static helpers that the game screens call. initClient
 * builds a new client for the remembered account name and connects only when an account is known;
 * otherwise the account picker or connectIfNeeded supplies the account. On connection the
 * builder's callbacks mark the player signed in, start loading the brain, star and wins scores,
 * and forward the event to listeners registered through addConnectionCallbacks. Connection
 * failures go to the failed-listeners and then to BaseGameUtils for resolution. The load callbacks
 * set flags that the submit methods check before sending scores. All state is static, and the lock
 * guards the listener lists and the connect paths.
 */
package net.selvovex.mind.skillz.multiplayer.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.multiplayer.MultiPlayerGameActivity;
import net.selvovex.mind.skillz.multiplayer.model.PlayerScore;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.Logger;

public class GoogleApiManager {

    /**
     * Screen used for the waiting dialog and the account picker; it is set by initClient and
     * nulled by clearActivity, so every use here checks it for null first.
     */
    private static MultiPlayerGameActivity activity;

    /**
     * Guards both listener lists, the connect calls in reconnect and connectIfNeeded, and the
     * connection callbacks.
     */
    private static final Object lock = new Object();
    private static GoogleApiClient client;
    /**
     * Holds the return value of BaseGameUtils.resolveConnectionFailure; while it is true, later
     * connection failures are still forwarded to the listeners but are not resolved again.
     */
    public static boolean resolvingError;
    /**
     * Null until the first initClient and replaced by a fresh object on each call; time mirrors
     * brains, steps mirrors stars, and score counts wins.
     */
    private static PlayerScore playerStats;
    /**
     * Set only in onConnected and cleared on suspension, on failure and on sign-out, so isSignedIn
     * also needs the client to report itself connected.
     */
    private static boolean signedIn;
    /**
     * The add methods remove a listener before adding it, so no listener appears twice and
     * re-adding one moves it to the end of the dispatch order.
     */
    private static final ArrayList<GoogleApiClient.ConnectionCallbacks> connectionCallbacks = new ArrayList<GoogleApiClient.ConnectionCallbacks>();
    private static final ArrayList<GoogleApiClient.OnConnectionFailedListener> connectionFailedListeners = new ArrayList<GoogleApiClient.OnConnectionFailedListener>();
    /**
     * Each of the three flags is set by its leaderboard load callback and gates the matching
     * submit, so a local total is not pushed before that load has answered.
     */
    private static boolean starsLoaded;
    private static boolean brainsLoaded;
    private static boolean winsLoaded;
    /**
     * Comes from preferences or the picker; null means no account is chosen yet, which sends
     * initClient and connectIfNeeded to the account picker.
     */
    public static String accountName;
    /**
     * Filled by reloadPlayerAccount with the player's display name, falling back to accountName
     * and then to "anonymous".
     */
    public static String accountUsername;


    public static boolean isConnected() {
        return client != null && client.isConnected();
    }

    public static boolean isSignedIn() {
        return isConnected() && signedIn;
    }

    /**
     * Counts as valid only with status code 0 and a non-null getScore(); a null result is treated as
     * invalid.
     */
    private static boolean hasValidScore(final Leaderboards.LoadPlayerScoreResult result) {
        return result != null && result.getStatus().getStatusCode() == 0 && result.getScore() != null;
    }

    private static boolean isRetryStatus(final Leaderboards.LoadPlayerScoreResult result) {
        // Status code 2 is the only status that triggers reconnect from the load callbacks.
        return result != null && 2 == result.getStatus().getStatusCode();
    }

    /**
     * Records each challenger id once; for example, with {a} stored, adding a changes nothing,
     * while adding b saves {a, b} and increments the achievement by 1.
     */
    public static void addPlayerAcceptedChallenge(final String playerId) {
        Set<String> playersIds = AppPreferences.getStringSet("PLAYERS_ACCEPTED_CHALLENGE");
        boolean save = false;
        if (playersIds == null) {
            playersIds = new HashSet<String>();
            playersIds.add(playerId);
            save = true;
        } else {//set already stored
            if (playersIds.size() > 0) {
                if (!playersIds.contains(playerId)) {
                    playersIds.add(playerId);
                    save = true;
                }
            } else {
                playersIds.add(playerId);
                save = true;
            }
        }

        // save is true exactly when the id was not yet in the set, so the achievement counts
        // distinct players, not repeated calls.
        if (save) {
            AppPreferences.saveStringSetAsync("PLAYERS_ACCEPTED_CHALLENGE", playersIds);
            //unlock achievements
            Games.Achievements.increment(client, "ACHIEVEMENT_CHALLENGE_ACCEPTED_FROM_PLAYER_ID", 1);
        }

    }

    /**
     * Stores the current time as the last winning day together with the streak length, which
     * updateDaysWon reads back on the next win.
     */
    private static void saveDaysWonConsecutive(int days) {
        AppPreferences.saveLongAsync("LAST_DAY_WON", System.currentTimeMillis());
        AppPreferences.saveInt("DAYS_WON_CONSECUTIVE", days);
    }

    /**
     * Starts three asynchronous leaderboard loads whose callbacks run later, so the submitStars
     * call below only sends when starsLoaded was already true from an earlier load.
     */
    public static void reloadPlayerAccount() {
        try {
            Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client, "LEADERBOARD_BRAIN_POINTS_ID", 2, 0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                @Override
                public void onResult(final Leaderboards.LoadPlayerScoreResult result) {
                    // The server's brain score itself is never read; a valid answer, or no answer
                    // but a positive local wallet, marks brains loaded and pushes the local total.
                    if (hasValidScore(result)) {
                        brainsLoaded = true;
                        submitBrains();
                    } else if (isRetryStatus(result)) {
                        reconnect();
                    } else if (BrainsWallet.getBrains() > 0) {
                        brainsLoaded = true;
                        submitBrains();
                    }
                }
            });
            Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client, "LEADERBOARD_STARS_ID", 2, 0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                @Override
                public void onResult(final Leaderboards.LoadPlayerScoreResult result) {
                    try {
                        // starsLoaded turns true on status 0 even when getScore() is null, and in
                        // that case steps keeps its previous value.
                        starsLoaded = (result.getStatus().getStatusCode() == 0);
                        if (hasValidScore(result)) {
                            long stars = result.getScore().getRawScore();
                            // Server stars become the baseline that submitStars must exceed before
                            // it sends a new total.
                            playerStats.setSteps(stars);
                        } else if (isRetryStatus(result)) {
                            reconnect();
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "onResult getting stars");
                    }
                }
            });
            Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client, "LEADERBOARD_WINS_ID", 2, 0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                @Override
                public void onResult(final Leaderboards.LoadPlayerScoreResult result) {
                    try {
                        winsLoaded = (result.getStatus().getStatusCode() == 0);
                        if (hasValidScore(result)) {
                            long wins = result.getScore().getRawScore();
                            playerStats.updateBestScore(wins);
                            Logger.logTrace("wins: " + wins);
                        } else if (isRetryStatus(result)) {
                            reconnect();
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "onResult getting wins");
                    }
                }
            });

            submitStars();

            playerStats.setName(Plus.PeopleApi.getCurrentPerson(client).getDisplayName());

        } catch (Throwable e) {
            Logger.logException(e, "Error in reLoadPlayerAccount in RGoogleAPI");
        }

        //load player account name and photo
        try {
            // Runs in its own try block so that a failure while loading the scores does not skip
            // filling accountUsername.
            accountUsername = Games.Players.getCurrentPlayer(getClient()).getDisplayName();

            Uri photoUri = Games.Players.getCurrentPlayer(getClient()).getIconImageUri();
            String accountPhotoUri = null;
            // An empty display name falls back to accountName, and to "anonymous" when that is
            // empty too.
            if (TextUtils.isEmpty(accountUsername))
                accountUsername = TextUtils.isEmpty(accountName) ? "anonymous" : accountName;
            if (photoUri != null)
                accountPhotoUri = photoUri.toString();
        } catch (Throwable e) {
            Logger.logException(e, "getting accountUsername and accountPhotoUri in RGoogleAPI");
        }
    }


    /** Attempt to connect the client if needed */
    public static void reconnect() {
        try {
            synchronized (lock) {
                // Acts only when a client exists and client.isConnected() is false; any exception is logged,
                // never rethrown.
                if (client != null && !client.isConnected()) {
                    client.reconnect();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "RGoogleAPI reconnect()");
        }
    }

    /**
     * Registered callbacks are invoked from onConnected while the lock is held, after the player
     * stats have started loading.
     */
    public static void addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        synchronized (lock) {
            connectionCallbacks.remove(listener);
            connectionCallbacks.add(listener);
        }
    }

    public static void addConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        synchronized (lock) {
            connectionFailedListeners.remove(listener);
            connectionFailedListeners.add(listener);
        }
    }

    /**
     * Saved under the same key that initClient reads back and signOut clears.
     */
    public static void saveGooglePlusAccountName() {
        AppPreferences.saveString("GOOGLE_PLUS_ACCOUNT_NAME", accountName);
    }

    /**
     * Opens the system chooser for accounts of type "com.google"; the chosen account arrives in
     * the activity's onActivityResult under request code 9988.
     */
    public static void showAccountPicker(MultiPlayerGameActivity activity) {
        try {
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            activity.startActivityForResult(intent, 9988);
        } catch (Throwable e) {
            Logger.reportException(e, "showAccountPicker in RGoogleAPI", true);

            // On failure the parameter is replaced by the stored screen, and the client is rebuilt
            // with the picker disallowed, so it connects only if preferences still hold an account
            // name.
            activity = GoogleApiManager.activity;
            try {
                if (activity != null) {
                    activity.showWaitingDialog();
                    accountName = null;
                    initClient(GoogleApiManager.activity, false);
                }
            } catch (Throwable e2) {
                Logger.reportException(e2, "showAccountPicker 2 in RGoogleAPI", true);
            }
        }
    }

    /**
     * Each show method opens the library's screen only while connected; otherwise it explains that
     * sign-in is needed.
     */
    public static void showAchievements(Activity activity) {
        if (!isConnected()) {
            showNotSignedInDialog(activity);
        } else {
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(client), 9192);
        }
    }

    public static void showNotSignedInDialog(Context context) {
        String titleNotSignSIn = context.getString(R.string.not_sign_in);
        String msgSignInFirst = context.getString(R.string.sign_in_google_first);
        Dialogs.showMessageDialog(context, titleNotSignSIn, msgSignInFirst);
    }

    public static GoogleApiClient getClient() {
        return client;
    }

    /**
     * All three leaderboard screens share request code 112, so their results cannot be told apart
     * by that code.
     */
    public static void showStarsLeaderboard(Activity activity) {
        if (!isConnected()) {
            showNotSignedInDialog(activity);
        } else {
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client, "LEADERBOARD_STARS_ID"), 112);
        }
    }

    public static void showBrainsLeaderboard(Activity activity) {
        if (!isConnected()) {
            showNotSignedInDialog(activity);
        } else {
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client, "LEADERBOARD_BRAIN_POINTS_ID"), 112);
        }
    }

    public static void showWinsLeaderboard(Activity activity) {
        if (!isConnected()) {
            showNotSignedInDialog(activity);
        } else {
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(client, "LEADERBOARD_WINS_ID"), 112);
        }
    }

    /**
     * Copies the wallet into the stats' time field before submitting, so
     * submitStarsAndBrainsIfNeeded sees no difference until the wallet changes.
     */
    public static void submitBrains() {
        try {
            if (brainsLoaded) {
                playerStats.setTime(BrainsWallet.getBrains());
                Games.Leaderboards.submitScore(client, "LEADERBOARD_BRAIN_POINTS_ID", BrainsWallet.getBrains());
            }
        } catch (Throwable e) {
            Logger.logException(e, "SubmitBrains in RGoogleAPI");
        }
    }

    /**
     * Counts the win locally first; for example, a score of 4 becomes 5 and is submitted once wins
     * are loaded, while the competitor achievement and the day streak update on every call.
     */
    public static void submitNewWon() {
        try {
            playerStats.incrementScore();
            Logger.logTrace("submitNewWon: " + playerStats.getScore());
            if (playerStats.getScore() > 0 && winsLoaded) {
                Games.Leaderboards.submitScore(client, "LEADERBOARD_WINS_ID", playerStats.getScore());
            }
            Games.Achievements.increment(client, "ACHIEVEMENT_COMPETITOR_ID", 1);

            updateDaysWon();
        } catch (Throwable e) {
            Logger.reportException(e, "submitNewWon", true);
        }
    }

    /**
     * Only ever raises the stored total; with 12 local stars, 10 in steps and stars loaded, 12 is
     * submitted, while 8 local stars sends nothing. Exceptions are not caught here.
     */
    public static void submitStars() {
        if ((StarsData.getTotalStars() > playerStats.getSteps()) && (StarsData.getTotalStars() > 0) && starsLoaded) {
            playerStats.setSteps(StarsData.getTotalStars());
            Games.Leaderboards.submitScore(client, "LEADERBOARD_STARS_ID", playerStats.getSteps());
        }
    }

    /**
     * Acts only when connected and the stats exist; submitBrains still waits for brainsLoaded on
     * top of the difference checks here.
     */
    public static void submitStarsAndBrainsIfNeeded() {
        try {
            if (playerStats != null && isConnected()) {
                if ((playerStats.getTime() != BrainsWallet.getBrains()) && (BrainsWallet.getBrains() > 0))
                    submitBrains();
                if ((playerStats.getSteps() != StarsData.getTotalStars()) && (StarsData.getTotalStars() > 0))
                    submitStars();
            }
        } catch (Throwable e) {
            Logger.logException(e, "submitStarsAndBrainsIfNeeded in RGoogleAPI");
        }
    }

    public static void removeConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        synchronized (lock) {
            connectionCallbacks.remove(listener);
        }
    }


    public static void removeConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        synchronized (lock) {
            connectionFailedListeners.remove(listener);
        }
    }

    public static boolean isClientCreated() {
        return client != null;
    }

    /**
     * Extends the streak only for a win on the next calendar day within the same month; for
     * example, a last win on the 14th, a win on the 15th and a stored count of 3 save 4.
     */
    public static void updateDaysWon() {
        //get last won and current date in ms comparison and days won
        long lastTimeWon = AppPreferences.getLong("LAST_DAY_WON", 0);
        // A stored value of 0 means no win was recorded yet, so the streak starts at 1.
        if(lastTimeWon == 0) {
            saveDaysWonConsecutive(1);
        } else {
            Calendar lastWon = Calendar.getInstance();
            lastWon.setTimeInMillis(lastTimeWon);


            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            //if different year or month, start counting again
            if(lastWon.get(Calendar.YEAR) != now.get(Calendar.YEAR) || lastWon.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
                saveDaysWonConsecutive(1);
            } else {
                int lastDayMonth = lastWon.get(Calendar.DAY_OF_MONTH);
                int todayDayMonth = now.get(Calendar.DAY_OF_MONTH);
                if(lastDayMonth + 1 == todayDayMonth) {//if yesterday
                    int daysWonConsecutive = AppPreferences.getInt("DAYS_WON_CONSECUTIVE");

                    daysWonConsecutive++;
                    // From a stored 29, the next consecutive day reaches 30, which unlocks the
                    // achievement; the count and the last winning day then keep their previous
                    // values.
                    if(daysWonConsecutive > 29) {
                        //unlock achievement and don't save days
                        Games.Achievements.unlock(client, "ACHIEVEMENT_SMARTEST_HUMAN_ID");
                    } else {
                        saveDaysWonConsecutive(daysWonConsecutive);
                    }
                } else if(todayDayMonth > lastDayMonth) {//if different day
                    saveDaysWonConsecutive(1);
                }
            }
        }
    }

    /**
     * Each call adds one step to the beginner achievement, with no check against repeats.
     */
    public static void unlockBeginnerAchievement() {
        Games.Achievements.increment(client, "ACHIEVEMENT_BEGINNER_ID", 1);
    }

    /**
     * Same bookkeeping as addPlayerAcceptedChallenge, but under its own preference key and
     * achievement, so a player id can count once in each set.
     */
    public static void addMyAcceptedChallenge(String playerId) {
        Set<String> playersIds = AppPreferences.getStringSet("MY_ACCEPTED_CHALLENGES");
        boolean save = false;
        if (playersIds == null) {
            playersIds = new HashSet<String>();
            playersIds.add(playerId);
            save = true;
        } else {//set already stored
            if (playersIds.size() > 0) {
                if (!playersIds.contains(playerId)) {
                    playersIds.add(playerId);
                    save = true;
                }
            } else {
                playersIds.add(playerId);
                save = true;
            }
        }

        if (save) {
            AppPreferences.saveStringSetAsync("MY_ACCEPTED_CHALLENGES", playersIds);
            //unlock achievements
            Games.Achievements.increment(client, "ACHIEVEMENT_MY_CHALLENGES_ACCEPTED_ID", 1);
        }
    }

    /**
     * Each distinct level name increments the wanderer achievement once; repeats of a name only
     * read the set.
     */
    public static void recordLevelWon(String levelWonName) {
        try {
            boolean save = false;
            Set<String> levels = AppPreferences.getStringSet("LEVELS_WON");
            if (levels == null) {
                levels = new HashSet<String>();
                levels.add(levelWonName);
                save = true;
            } else {//set already stored
                if (levels.size() > 0) {
                    if (!levels.contains(levelWonName)) {
                        levels.add(levelWonName);
                        save = true;
                    }
                } else {
                    levels.add(levelWonName);
                    save = true;
                }
            }

            if (save) {
                AppPreferences.saveStringSetAsync("LEVELS_WON", levels);
                //unlock achievements
                Games.Achievements.increment(client, "ACHIEVEMENT_WANDERER_ID", 1);
            }
        } catch (Throwable e) {
            Logger.reportException(e, "wonNewLevel RGoogleAPI", true);
        }
    }

    /**
     * Without a screen, dialogs are skipped, and connectIfNeeded connects directly instead of
     * opening the picker.
     */
    public static void clearActivity() {
        activity = null;
    }

    /**
     * Try to connect if possibly already not connected or connecting.
     */
    public static void connectIfNeeded() {
        synchronized (lock) {
            if (client != null && !client.isConnected()) {
                // The waiting dialog is shown only when a connect or the picker is attempted.
                if (activity != null) activity.showWaitingDialog();

                // With no account and a screen, the picker opens and the connect is left to its
                // result; with no screen, the client connects without an account name.
                if(accountName == null){
                    if(activity != null)
                        showAccountPicker(activity);
                    else
                        client.connect();
                }
                else
                    client.connect();
            }
        }
    }

    public static void unlockPlayAchievement() {
        Games.Achievements.increment(client, "ACHIEVEMENT_PLAY_ID", 1);
    }

    /**
     * Has no effect before any client is built.
     */
    public static void signOut() {
        if (client != null){
            // Clears the stored and the static account name so the next initClient asks again.
            AppPreferences.saveString("GOOGLE_PLUS_ACCOUNT_NAME",null);
            accountName = null;
            client.disconnect();
            clearSignedIn();
        }
    }

    private static void clearSignedIn() {
        signedIn = false;
    }

    /**
     * Returns the current object at once, so a reload started here fills it only after its
     * callbacks arrive.
     */
    public static PlayerScore getStats() {
        if(!winsLoaded) reloadPlayerAccount();
        return playerStats;
    }

    public static void initClient(final MultiPlayerGameActivity activity, boolean allowAccountPicker) {
        GoogleApiManager.activity = activity;
        // A name kept in memory takes precedence over the stored one, so a name set by the picker
        // is not replaced here.
        if (accountName == null)
            accountName = AppPreferences.getString("GOOGLE_PLUS_ACCOUNT_NAME");

        // Returns before building any client, so the previous client, if any, stays in place until
        // the picker's result leads to another initClient.
        if (accountName == null && allowAccountPicker) {
            showAccountPicker(activity);
            return;
        }

        // The old client's invitation listener is unregistered and the client is disconnected
        // before it is replaced, so its callbacks do not compete with the new client's.
        try {
            if (client != null)
                Games.Invitations.unregisterInvitationListener(getClient());
        } catch (Throwable e) {
            Logger.logException(e, "UnRegistering invitation listener init");
        }
        if (client != null)
            client.disconnect();

        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(AppPreferences.appContext);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            // After a suspension the flag is cleared and connect is called at once, so isSignedIn
            // stays false until onConnected runs again.
            @Override
            public void onConnectionSuspended(int i) {
                try {
                    if (GoogleApiManager.activity != null)
                        GoogleApiManager.activity.dismissWaitingDialog();
                    clearSignedIn();
                    Logger.logInfo("Android", "onConnectionSuspended() called");
                    client.connect();
                } catch (Throwable e) {
                    Logger.logException(e, "onConnectionSuspended in RGoogleAPI");
                }
            }

            @Override
            public void onConnected(Bundle connectionHint) {
                synchronized (lock) {
                    try {
                        if (GoogleApiManager.activity != null) {
                            GoogleApiManager.activity.dismissWaitingDialog();
                            Toast.makeText(AppPreferences.appContext, "Successfully logged in", Toast.LENGTH_SHORT).show();
                        }
                        // signedIn is set and the loads are started before the registered
                        // listeners run, so listeners already see isSignedIn return true.
                        signedIn = true;
                        reloadPlayerAccount();

                        Logger.logInfo("Android", "onConnected() called");

                        if (connectionCallbacks.size() > 0) {
                            for (GoogleApiClient.ConnectionCallbacks callbacks : connectionCallbacks) {
                                Logger.logInfo("Android", "connectionCallbacks.onConnected() ");
                                callbacks.onConnected(connectionHint);
                            }
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "onConnected in RGoogleAPI");
                    }
                }
            }
        });
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                try {
                    synchronized (lock) {
                        if (GoogleApiManager.activity != null) GoogleApiManager.activity.dismissWaitingDialog();
                        clearSignedIn();

                        if (connectionFailedListeners.size() > 0) {
                            for (GoogleApiClient.OnConnectionFailedListener callback : connectionFailedListeners) {
                                callback.onConnectionFailed(result);
                            }
                        }

                        Logger.logInfo("Android", "onConnectionFailed() called, result: " + result);

                        // A failure during an ongoing resolution is ignored after the listeners
                        // have been told about it.
                        if (resolvingError) {
                            // If already in resolution state, just return.
                            Logger.logInfo("Android", "onConnectionFailed() ignoring connection failure; already resolving.");
                            return;
                        }
                        // Here activity is the initClient parameter captured by this callback, not
                        // the static field; request code 9001 identifies the resolution result.
                        resolvingError = BaseGameUtils.resolveConnectionFailure(activity, client, result, 9001, activity.getString(R.string.signin_other_error));
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in onConnectionFailed");
                }
            }
        });
        builder.addApi(Games.API);
        builder.addScope(Games.SCOPE_GAMES);
        builder.addApi(Plus.API);
        builder.addScope(Plus.SCOPE_PLUS_LOGIN);
        // With the picker disallowed, accountName may still be null here, and the client is then
        // built without an account.
        builder.setAccountName(accountName);
        client = builder.build();
        // The stats are replaced with a new object on each build and are filled again by
        // reloadPlayerAccount after onConnected.
        playerStats = new PlayerScore();


        // Connects immediately only when an account name is known; otherwise the client stays
        // unconnected until connectIfNeeded or reconnect.
        if (accountName != null) {
            if (GoogleApiManager.activity != null) GoogleApiManager.activity.showWaitingDialog();
            connectIfNeeded();
        }
    }
}
