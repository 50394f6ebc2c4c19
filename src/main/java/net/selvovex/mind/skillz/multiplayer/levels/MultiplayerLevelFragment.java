/*
 * Abstract base for multiplayer levels: it builds one player row per room participant, runs a 100
 * ms tick timer up to a 99-second limit, and resends the local state to the other players every
 * few seconds through the hosting activity. Incoming messages from the activity update each row's
 * status, time, wins and stats. Once no row has status 1, the round result is sent. The activity
 * and match id must be set before play, initScores must run before startRound, and releaseViews
 * stops the timer and periodic sends and drops every view and row.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.chat.IChatView;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.multiplayer.PlayerRow;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevelActivity;
import net.selvovex.mind.skillz.multiplayer.model.GameMessage;
import net.selvovex.mind.skillz.multiplayer.model.MessageBuilder;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.StringUtils;

/**
 * Subclasses supply the level play itself and call finishRound or finishRoundAndSend when the
 * local player is done; this class handles the room, the waiting screen and the message traffic.
 */
public abstract class MultiplayerLevelFragment extends BaseLevelFragment implements IChatView {

    /**
     * Every outgoing message goes through this activity. It is nulled in releaseViews, which is
     * why the send methods check it for null.
     */
    protected MultiPlayerLevelActivity activity;

    /**
     * Used as the sender id in every outgoing MessageBuilder. In updatePlayerScore it is compared
     * with participant ids to find the local player's row.
     */
    protected String matchId;
    protected ImageView chatButton;

    /**
     * Kept so that initScores can build the player rows when the room arrives before the views
     * exist.
     */
    protected Room room;
    protected View waitingView;
    protected ViewGroup backgroundLayout;
    private View saveMeCardView;
    protected List<Participant> participants;
    protected ViewGroup playersLayout;
    protected TextView messageTextView;
    /**
     * Rows keyed by participant id. playerList holds the same rows in join order; updateRoom adds
     * each new row to both collections.
     */
    protected HashMap<String, PlayerRow> playerLayouts;
    /**
     * Sorted in place by onSomebodyFinished, so its order after a finished round is not join
     * order.
     */
    protected ArrayList<PlayerRow> playerList;
    protected Timer timer;
    protected boolean scoreSendingStopped = false;
    /**
     * Counts periodic sends since the last resetScoreSentCount. At 2 the activity is asked to
     * update the host; above 3 the game stops with a lost-connection message.
     */
    protected int scoreSentWithoutResponseCount;
    /**
     * Milliseconds between periodic state sends.
     */
    protected int sendScoreDelay = 8000;
    protected Runnable sendScoreRunnable;
    /**
     * A nonzero value makes sendCurrentState send the save-me count. In this class it is reset to
     * 0 only by resetRound.
     */
    protected int saveMeCount = 0;
    /**
     * Takes priority in sendCurrentState, so once it is set every periodic send carries the
     * finished message.
     */
    protected boolean waitingForResults = false;
    protected Runnable timeUpRunnable;
    /**
     * Cleared by onDisconnected so that timeUpRunnable does not show a connection error after a
     * deliberate disconnect.
     */
    protected boolean stillPlaying = true;
    /**
     * Lets startRound start the timer and the periodic sends only once until resetRound clears it.
     */
    protected boolean timerStarted;
    protected boolean isLocal;
    /**
     * Makes onSomebodyFinished send the round result once per round; resetRound clears it.
     */
    private boolean roundFinished;

    /**
     * Utility method that toggles visibility of the relevant pieces
     */
    private void setChildrenVisibility(int visibility) {
        // Skips the waiting view, the players bar and the progress bar so they stay visible. Any
        // running animation on the other children is cleared before their visibility is changed.
        int childCount = backgroundLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
                View child = backgroundLayout.getChildAt(i);
                //do not change visibility of these children
                if (child.getId() != R.id.fragment_waiting
                        && child.getId() != R.id.multiplayer_players_layout
                    && child.getId() != R.id.timeProgressBar
                    ) {
                    child.clearAnimation();
                    child.setVisibility(visibility);
                }
            }
            // Requests a redraw both directly and through the view's message queue.
            backgroundLayout.invalidate();
            backgroundLayout.postInvalidate();
    }

    // status 1 means the player is still playing the round
    private boolean noPlayerEliminated() {
        for (PlayerRow playerLayout : playerList) {
            if (playerLayout.getStatus() == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every row is marked done; an empty list is true.
     */
    private boolean allPlayersDone() {
        for (PlayerRow playerLayout : playerList) {
            if (!playerLayout.isDone()) {
                return false;
            }
        }
        return true;
    }



    /**
     * Returns null for an unknown id, and also before initScores or after releaseViews when the
     * map is null; callers treat null as a player to ignore.
     */
    private PlayerRow getPlayerLayout(String playerID) {
        Logger.logInfo("Android", "getPlayerLayout");
        if(playerLayouts == null) return null;
        return playerLayouts.get(playerID);
    }

    /**
     * Puts every row back to status 1, not done, time 0, labelled with round 1 of totalRounds. The
     * timer is not touched here, so the caller must start it again through startRound.
     */
    private void resetRound() {
        roundFinished = false;
        stillPlaying = true;
        waitingForResults = false;
        saveMeCount = 0;
        scoreSentWithoutResponseCount = 0;
        scoreSendingStopped = false;
        timerStarted = false;

        String roundText = String.format(getString(R.string.round_of_format), 1, totalRounds);
        for (PlayerRow playerLayout : playerList) {
            playerLayout.showStatus(roundText);
            playerLayout.setDone(false);
            playerLayout.setTime(0);
            playerLayout.setStatus(1);
        }
    }

    private void sortPlayers() {
        // Uses PlayerRow's own ordering; onSomebodyFinished then reads index 0 as the row that
        // decides the result.
        Collections.sort(playerList);
    }

    private void stopSendingScore() {
        // The flag alone stops both the periodic runnable and the timer task, since both check it
        // on their next run. The counter is reset only when a runnable exists.
        scoreSendingStopped = true;
        if(sendScoreRunnable != null){
            UiHandler.cancel(sendScoreRunnable);
            scoreSentWithoutResponseCount = 0;
        }
    }

    /**
     * Runs on the UI thread when the timer reaches maxTime. If no save-me is pending, the finished
     * message is sent. After 5 s timeUpRunnable reports a lost connection, unless stillPlaying was
     * cleared or stopSendingScoreAndTimer cancelled it first.
     */
    private void onRoundEnded() {
        showWaitingWon();
        roundEnded = true;
        if (saveMeCount == 0) {
            waitingForResults = true;
        }
        sendCurrentState();
        UiHandler.postDelayed(timeUpRunnable, 5000);
    }

    /**
     * Adds a new player row to the list of views representing players.
     *
     * @param participant The participant that we're adding
     */
    protected PlayerRow addPlayerLayout(Participant participant) {
        final PlayerRow playerLayout;
        View playerView;
        if (playerLayouts.size() == 0) {
            playerView = playersLayout.findViewById(R.id.player_1);
        } else if (playerLayouts.size() == 1) {
            playerView = playersLayout.findViewById(R.id.player_2);
        } else if (playerLayouts.size() == 2) {
            playerView = playersLayout.findViewById(R.id.player_3);
        } else {
            playerView = playersLayout.findViewById(R.id.player_4);
        }
        playerView.setVisibility(View.VISIBLE);
        playerLayout = new PlayerRow(isLocal, participant.getParticipantId(), playerView);

        playerLayout.setNickname(participant.getDisplayName());

        String statusLabel = String.format(getString(R.string.round_of_format), 1, totalRounds);
        playerLayout.showStatus(statusLabel);

        View.OnClickListener showPlayerInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialogs.showPlayerInfoDialog(activity, playerLayout.getStats());
            }
        };
        // The click listener goes on the players layout's child at the slot's index, not on the
        // view found by id above.
        playersLayout.getChildAt(playerLayouts.size()).setOnClickListener(showPlayerInfoListener);
        return playerLayout;
    }

    /**
     * Clearing stillPlaying first keeps a pending timeUpRunnable from showing the connection
     * error.
     */
    public void onDisconnected() {
        stillPlaying = false;
        stopSendingScoreAndTimer();
    }

    protected void finishRoundAndSend() {
        finishRound(true);
    }

    /**
     * Setting waitingForResults means every later periodic send carries the finished message.
     * Passing false lets the caller mark the round finished without sending now. Any exception is
     * only logged.
     */
    protected void finishRound(boolean sendMessage) {
        try{
            roundEnded = true;

            waitingForResults = true;

            if (sendMessage){
                sendCurrentState();
            }
        }
        catch (Throwable e){
            Logger.logException(e, "failed(" + sendMessage + ")");
        }
    }

    /**
     * Returns an empty string if formatting fails, so callers always get text to show.
     */
    public String getTimeText(String timeString) {
        try{
            return StringUtils.formatDecimal(timeString) + getString(R.string.seconds);
        }
        catch (Throwable e){}
        return "";
    }

    /**
     * Parses the round number from the message; for example "3" with totalRounds 5 formats the
     * string with 3 and 5. A string that is not a number throws NumberFormatException, which the
     * callers catch.
     */
    public String getRoundText(String roundNumberString) {
        return String.format(AppPreferences.appContext.getString(R.string.round_of_format), Integer.parseInt(roundNumberString), totalRounds);
    }

    @Override
    public void initScores() {
        super.initScores();
        // Shown only if the round's 5-second wait after time-up is not cancelled; it treats the
        // silence as a lost connection.
        timeUpRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logInfo("Android", "runnableAfterTimeIsUp");
                    if (stillPlaying) {
                        activity.showGameError(getString(R.string.connection_lost), getString(R.string.there_might_be_problem_internet_connection));
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in runnableAfterTimeIsUp");
                }
            }
        };

        sendScoreRunnable = new Runnable() {
            @Override
            public void run() {
                try{
                    Logger.logInfo("Android", "sendProgrammaticallyScoreRunnable");
                    if(scoreSendingStopped) {
                        return;
                    }
                    // Rescheduling before the send keeps the 8-second cycle going even if the send
                    // throws.
                    UiHandler.postDelayed(sendScoreRunnable, sendScoreDelay);
                    scoreSentWithoutResponseCount++;
                    sendCurrentState();

                    // With the 8000 ms delay, the 2nd unanswered send comes about 16 s after
                    // startSendingScore, and the 4th, at about 32 s, is the first one above 3.
                    if (scoreSentWithoutResponseCount == 2) {
                        activity.updateHost();
                    }
                    else if(scoreSentWithoutResponseCount > 3){
                        try{
                            Logger.logInfo("Android", "scoreSentWithoutResponseCount > 3 sendProgramaticallyScore");
                            // The check on isAdded keeps getString from running on a fragment that
                            // has been detached.
                            if(isAdded()){
                                stopSendingScoreAndTimer();
                                activity.showErrorMessage(getString(R.string.connection_with_opponent_lost));
                            }
                        }
                        catch (Throwable e){
                            Logger.logException(e, "Exception in sendProgrammaticallyScoreRunnable");
                        }
                    }

                } catch (Throwable e) {
                    Logger.reportException(e, "Exception in sendProgrammaticallyScoreRunnable MultiPlayerLevelFragment " + levelNumber, true);
                }
            }

        };
        tickInterval = 100;
        // 99 s of 100 ms ticks: (99 * 1000) / 100 = 990 ticks, which is also the progress bar's
        // maximum.
        maxTime = (99 * 1000)/tickInterval;
        participants = new ArrayList<>();
        playerLayouts = new HashMap<>();
        playerList = new ArrayList<>();
        // These views must be looked up before hideWaiting and updateRoom below, which use them.
        playersLayout = (ViewGroup) rootView.findViewById(R.id.players_layout);
        waitingView = rootView.findViewById(R.id.fragment_waiting);
        messageTextView = (TextView) rootView.findViewById(R.id.message_text_view);
        backgroundLayout = (ViewGroup) rootView.findViewById(R.id.background_layout);
        saveMeCardView = rootView.findViewById(R.id.save_me_card_view);

        hideWaiting();
        // Builds the rows for a room that was delivered before the views existed.
        if (room != null) {
            updateRoom(room);
        }

        // The save-me card on the waiting screen passes the request to the activity.
        waitingView.findViewById(R.id.save_me_card_view).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.saveMe();
                    }
                }
        );

        ((TextView)waitingView.findViewById(R.id.save_me_text)).setTypeface(AppPreferences.font);
        ((TextView)waitingView.findViewById(R.id.save_me_number)).setTypeface(AppPreferences.font);
        ((TextView)waitingView.findViewById(R.id.message_text_view)).setTypeface(AppPreferences.font);

        chatButton = (ImageView) rootView.findViewById(R.id.chat_button);
        // Any failure while opening the chat, such as the fragment being detached, is only logged.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    ((MultiPlayerLevelActivity)getActivity()).openChat();
                }
                catch (Throwable e){
                    Logger.logException(e, "onClicked chat_button MutiplayerLevelFragment " + levelNumber);
                }
            }
        });
    }

    /**
     * Returns the literal N\A for an unknown id, and null only if an exception was thrown.
     */
    public String getPlayerName(String playerID) {
        try {
            PlayerRow playerLayout = getPlayerLayout(playerID);
            if (playerLayout == null) {
                return "N\\A";
            }
            return playerLayout.getNickname();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in getNameFromID in " + levelNumber);
        }
        return null;
    }

    @Override
    public void releaseViews() {
        super.releaseViews();
        // The flags are set first so that a timer task or periodic send already running stops on
        // its next check.
        scoreSendingStopped = true;
        roundEnded = true;
        isStopped = true;

        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        // After this, getPlayerLayout returns null, so the player callbacks do nothing.
        stopSendingScore();
        sendScoreRunnable = null;
        UiHandler.cancel(timeUpRunnable);
        timeUpRunnable = null;
        tapToContinueText = null;
        ruleText = null;
        roundText = null;
        headerText = null;
        messageTextView = null;
        rootView = null;
        callback = null;
        waitingView = null;
        playersLayout = null;
        activity = null;
        backgroundLayout = null;
        waitingView = null;

        if(playerList != null) {
            playerList.clear();
            playerList = null;
        }
        if(playerLayouts != null){
            playerLayouts.clear();
            playerLayouts = null;
        }
    }

    /**
     * The score sent to the others is the current round number.
     */
    public String getScoreString() {
        return "" + currentRound;
    }

    /**
     * Requires the views from initScores. It clears the message and shows the level's children
     * again.
     */
    public void hideWaiting() {
        messageTextView.setText(null);
        waitingView.setVisibility(View.GONE);
        setChildrenVisibility(View.VISIBLE);
    }

    /**
     * Unknown ids are ignored.
     */
    public void onPlayerWon(String playerID) {
        try {
            PlayerRow playerLayout = getPlayerLayout(playerID);
            if (playerLayout != null)
            {
                playerLayout.incrementWonCount();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in newWin in " + levelNumber);
        }
    }

    /**
     * Status -1 is not 1, so noPlayerEliminated lets the round end without waiting for this
     * player. The check on isAdded keeps getString from running while detached.
     */
    public void onPlayerDisconnected(String participantId) {
        try {
            Logger.logInfo("Android", "playerDisconnected: " + participantId + " size: " + playerList + " size2: " + playerLayouts.size());
            if (isAdded()) {
                PlayerRow playerLayout = getPlayerLayout(participantId);
                if (playerLayout != null) {
                    playerLayout.setStatus(-1);
                    playerLayout.showStatus(getString(R.string.disconnected));
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in playerDisconencted", true);
        }
    }

    /**
     * The message title carries the participant id. Status 0 and time 0 mark a failed round.
     */
    public void onPlayerFailed(GameMessage gameMessage) {
        try {
            PlayerRow playerLayout = getPlayerLayout(gameMessage.title);
            if (playerLayout != null) {
                playerLayout.setStatus(0);
                playerLayout.setTime(0);
                playerLayout.showStatus(AppPreferences.appContext.getString(R.string.failed));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in playerFailed ");
        }
    }

    /**
     * Status 1 puts the player back into play, so noPlayerEliminated waits for them again. The
     * opponent field carries the round number to show.
     */
    public void onPlayerSaveMe(GameMessage gameMessage) {
        try {
            PlayerRow playerLayout = getPlayerLayout(gameMessage.title);
            if (playerLayout == null) {
                return;
            }
            playerLayout.showStatus(getRoundText(gameMessage.opponent));
            playerLayout.setStatus(1);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in playerSaveMe in " + levelNumber);
        }
    }

    /**
     * Status 2 marks success. The avatar field carries the time as a long, which is stored and
     * also shown formatted in seconds.
     */
    public void onPlayerSuccess(GameMessage gameMessage) {
        Logger.logInfo("Android", "playerSuccess");
        try {
            PlayerRow playerLayout = getPlayerLayout(gameMessage.title);
            if (playerLayout != null) {
                playerLayout.setStatus(2);
                playerLayout.setTime(java.lang.Long.parseLong(gameMessage.avatar));
                String time = getTimeText(gameMessage.avatar);
                playerLayout.showStatus(time);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in playerSuccess in " + levelNumber);
        }
    }

    /**
     * Returns true only when this call completes the set, that is when every row is now done. It
     * returns false for an unknown id or on an exception.
     */
    public boolean markPlayerDone(String playerID) {
            try {
                PlayerRow playerLayout = getPlayerLayout(playerID);
                if (playerLayout == null) {
                    return false;
                }
                playerLayout.setDone(true);
                return allPlayersDone();
            } catch (Throwable e) {
                Logger.logException(e, "Exception in getNameFromID in " + levelNumber);
            }
            return false;
        }

    /**
     * Called when a response arrives, so that sendScoreRunnable does not escalate to updateHost or
     * to the lost-connection error.
     */
    public void resetScoreSentCount() {
        scoreSentWithoutResponseCount = 0;
    }

    /**
     * Picks exactly one message: finished if waitingForResults is set, else the save-me count if
     * it is nonzero, else the plain score update.
     */
    public void sendCurrentState() {
        if (waitingForResults) {
            sendFinishedMessage();
        } else if (saveMeCount != 0) {
            sendSaveMeCount();
        } else {
            sendScoreUpdate();
        }
    }

    protected void sendFinishedMessage() {
        MessageBuilder gameMessage = new MessageBuilder(1, matchId);
        activity.sendMessage(gameMessage.build(), true);
    }

    /**
     * With save-me, the flag is cleared so that periodic sends go back to score or save-me
     * messages, and the analytics event is sent; an analytics failure is only logged. Without it,
     * the whole round is reset and the state is sent at once. The waiting screen is hidden in both
     * cases.
     */
    @Override
    public void restartRound(boolean saveMe) {
        if (saveMe) {
            waitingForResults = false;

            sendSaveMeMessage();
            try{
                Tracker tracker = AppPreferences.getTracker();
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                eventBuilder.setCategory("MultiPlayer");
                eventBuilder.setAction("Used Save Me in MultiPlayer at level " + levelNumber);
                tracker.send(eventBuilder.build());
            }
            catch (Throwable e){
                Logger.logException(e, "Exception sending to Tracker");
            }
        } else {
            resetRound();
            timerStarted = false;
            scoreSendingStopped = false;
            sendCurrentState();
        }
        hideWaiting();
    }

    /**
     * Sends the local wallet, score and steps. A failure is logged only as an info line.
     */
    public void sendRankingInfo() {
        try {
            MessageBuilder playerMessage = new MessageBuilder(7, matchId);
            playerMessage.addField(7, "" + BrainsWallet.getBrains());
            playerMessage.addField(8, "" + GoogleApiManager.getStats().getScore());
            playerMessage.addField(9, "" + GoogleApiManager.getStats().getSteps());
            activity.sendMessage(playerMessage.build(), true);
        }
        catch (Throwable e){
            Logger.logInfo("Android", "sendRankingInfo");
        }
    }

    /**
     * The timer and periodic sends start only on the first call after a reset; ranking info is
     * sent on every call.
     */
    @Override
    public void startRound() {
        if (!timerStarted) {
            timerStarted = true;
            startSendingScore();
            startTimer(0);
        }
        sendRankingInfo();
    }

    /**
     * The message carries the current round; it is skipped when the activity has already been
     * released.
     */
    public void sendSaveMeMessage() {
        MessageBuilder gameMessage = new MessageBuilder(9, matchId);
        gameMessage.addField(2, getScoreString());
        if (activity != null) {
            activity.sendMessage(gameMessage.build(), true);
        }
    }

    /**
     * Skipped when the activity has already been released.
     */
    public void sendSaveMeCount() {
        MessageBuilder gameMessage = new MessageBuilder(2, matchId);
        gameMessage.addField(3, "" + saveMeCount);
        if (activity != null) {
            activity.sendMessage(gameMessage.build(), true);
        }
    }

    /**
     * Sent periodically through sendCurrentState; skipped when the activity has already been
     * released.
     */
    protected void sendScoreUpdate() {
        MessageBuilder gameMessage = new MessageBuilder(0, matchId);
        gameMessage.addField(2, getScoreString());
        if (activity != null) {
            activity.sendMessage(gameMessage.build(), true);
        }
    }

    public void setActivity(MultiPlayerLevelActivity activity) {
        this.activity = activity;
    }

    /**
     * The value becomes matchId, which is the local sender id used in every message.
     */
    public void setMatchId(String playerId) {
        this.matchId = playerId;
    }

    /**
     * The save-me card is offered here, while showWaitingWon hides it.
     */
    public void showWaitingFailed() {
        try {
            showWaiting(getString(R.string.multi_waiting_for_others_to_finish), true);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in showWaitingFailed()");
        }
    }

    /**
     * Requires the views from initScores; saveMeCardView is one of the waiting view's children.
     */
    public void showWaiting(String message, boolean showSaveMe) {
        waitingView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
        setChildrenVisibility(View.GONE);
        saveMeCardView.setVisibility(showSaveMe ? View.VISIBLE : View.GONE);
    }

    public void showWaitingWon() {
        try {
            showWaiting(getString(R.string.multi_waiting_for_others_to_finish), false);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in showWaitingWon()");
        }
    }

    @Override
    public void retryLevel() {
        restartRound(false);
    }

    /**
     * Synchronized and guarded by roundFinished so that the result is sent at most once per round.
     * While any row still has status 1, the incoming message is only forwarded, with false as the
     * second argument unlike the other sends.
     */
    public synchronized void onSomebodyFinished(GameMessage gameMessage) {
        try {
            if (roundFinished) {
                return;
            }
            if (noPlayerEliminated()) {
                roundFinished = true;
                sortPlayers();
                MessageBuilder finished_message;
                // If the first sorted row has no status 2, a message with no results is sent.
                // Otherwise the message names that row's id and adds one line per row in the form
                // "id status time", for example "p1 2 4300".
                if (playerList.get(0).getStatus() != 2) {
                    finished_message = new MessageBuilder(3, matchId);
                    activity.sendMessage(finished_message.build(), true);
                } else {
                    finished_message = new MessageBuilder(4, matchId);
                    finished_message.addField(5, playerList.get(0).getPlayerId());
                    for (int i = 0; i < playerList.size(); i++)
                    {
                        PlayerRow currentPlayerLayout = playerList.get(i);
                        finished_message.addField(4, currentPlayerLayout.getPlayerId() + " " + currentPlayerLayout.getStatus() + " " + currentPlayerLayout.getTime());
                    }
                    activity.sendMessage(finished_message.build(), true);
                }
            }
            else if(gameMessage != null) {
                activity.sendMessage(gameMessage, false);
            }
        } catch (Throwable e) {
            Logger.logException(e,"somebodyFinished: " + levelNumber);
        }
    }

    public void startSendingScore() {
        // The first send comes after one full delay, not at once.
        UiHandler.postDelayed(sendScoreRunnable, sendScoreDelay);
    }

    protected void startTimer(int elapsedTicks) {
        try {
            // Stored before the task starts, so the task counts on from this value.
            this.elapsedTicks = elapsedTicks;
            progressBar.setProgress(elapsedTicks);
            progressBar.setMax(maxTime);
            // Cancelling an existing timer keeps two timers from ticking the same counter.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread. The counter is incremented before the
                    // stop check, and the progress bar is not updated while the fragment is
                    // stopped.
                    ++MultiplayerLevelFragment.this.elapsedTicks;
                    if(scoreSendingStopped){
                        cancel();
                        return;
                    }
                    if(!isStopped) progressBar.setProgress(MultiplayerLevelFragment.this.elapsedTicks);
                    if (MultiplayerLevelFragment.this.elapsedTicks >= maxTime) {
                        // Stops both the timer and the periodic sends before the round ends, so no
                        // score update follows the finished message.
                        stopSendingScoreAndTimer();
                        // Leaves the bar empty once time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        try {
                            // Moves onRoundEnded to the UI thread, because it changes views.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try{
                                        onRoundEnded();
                                    }
                                    catch (Throwable e){
                                        Logger.reportException(e, "Exception runOnUiThread in startTimer()1 in MultiplayerLevelFragment " + levelNumber, true);
                                    }
                                }
                            });
                        }
                        catch (Throwable e){
                            Logger.reportException(e, "Exception runOnUiThread in startTimer()2 in MultiplayerLevelFragment " + levelNumber, true);
                        }
                    }
                }
            };
            // Fixed rate with zero delay, so the first tick runs at once: startTimer(0) shows 1
            // almost immediately.
            timer.scheduleAtFixedRate(timerTask, 0, tickInterval);
        }
        catch (Throwable e){
            Logger.reportException(e, "startTimer MultiPlayerLevelFragment " + levelNumber, true);
        }
    }

    public void stopSendingScoreAndTimer() {
        try {
            // timeUpRunnable is cancelled by name as well as by cancelAll. The timer is cancelled
            // but not nulled; startTimer cancels again before making a new one.
            UiHandler.cancel(timeUpRunnable);
            UiHandler.cancelAll();
            if(timer != null) {
                timer.cancel();
            }
            stopSendingScore();
        }
        catch (Throwable e){
            Logger.logException(e, "Exception in stopSendingScoreAndTimer() in MultiPlayerLevelFragment: " + levelNumber );
        }
    }

    /**
     * For the local player's row the arguments are ignored and local wallet, score and stars are
     * used. Unknown ids are ignored.
     */
    public void updatePlayerScore(String participantId, long wallet, long won, long totalScore) {
        try {
            PlayerRow playerLayout = getPlayerLayout(participantId);
            if (playerLayout != null) {
                if(participantId.equals(matchId)){
                    playerLayout.updateStats(BrainsWallet.getBrains(), GoogleApiManager.getStats().getScore(), StarsData.getTotalStars());
                }
                else{
                    playerLayout.updateStats(wallet, won, totalScore);
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in getNameFromID in " + levelNumber);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets the timer task update the progress bar again.
        isStopped = false;
    }


    @Override
    public void onStop() {
        super.onStop();
        // The timer keeps counting while stopped; only the progress bar updates are skipped.
        isStopped = true;
    }

    /**
     * The room is stored even when the views are missing, so that initScores can use it later.
     */
    public void updateRoom(Room room) {
        try {
            Logger.logInfo("Android", "updateRoom");
            this.room = room;
            if (room == null || playersLayout == null) {return;}
            // We received the room. Display it on the screen
            participants = room.getParticipants();
            if (participants == null) {return;}
            // Only participants without a row get one, so repeated calls for the same room add
            // nothing. Rows are never removed here.
            for (Participant participant : participants) {
                Logger.logInfo("Android", "updateRoom: " + participant.getDisplayName());
                String playerID = participant.getParticipantId();

                PlayerRow playerLayout = playerLayouts.get(playerID); // Find or create new player layout

                if (playerLayout == null) {
                    Logger.logInfo("Android", "playerLayout is null, so creating a new player");
                    playerLayout = addPlayerLayout(participant);
                    playerList.add(playerLayout);
                    playerLayouts.put(playerID, playerLayout);
                }
            }
            if(isAdded()) {
                // Three players use the _3 sizes, four use _4, and any other count uses _2. Each
                // pixel dimension is divided by screen density before being passed on, so 24 px at
                // density 2.0 becomes 12.
                int playerCount = playerList.size();
                for(PlayerRow playerRow : playerList){
                    if(playerCount == 3){
                        playerRow.setTextSizes((int)(getResources().getDimension(R.dimen.multiplayer_player_score_text_size_3) / getResources().getDisplayMetrics().density),
                                getResources().getDimension(R.dimen.multiplayer_player_text_size_3) / getResources().getDisplayMetrics().density);
                    }
                    else if(playerCount == 4){
                        playerRow.setTextSizes((int)(getResources().getDimension(R.dimen.multiplayer_player_score_text_size_4) / getResources().getDisplayMetrics().density),
                                getResources().getDimension(R.dimen.multiplayer_player_text_size_4) / getResources().getDisplayMetrics().density);
                    }
                    else {
                        playerRow.setTextSizes((int)(getResources().getDimension(R.dimen.multiplayer_player_score_text_size_2) / getResources().getDisplayMetrics().density),
                                getResources().getDimension(R.dimen.multiplayer_player_text_size_2) / getResources().getDisplayMetrics().density);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "updateRoom: level: " + levelNumber);
        }
    }

    /**
     * The title carries the participant id and the opponent field the round number; only the row's
     * label changes.
     */
    public void updateScore(GameMessage gameMessage) {
        Logger.logInfo("Android", "updateScore: " + gameMessage);
        try {
            PlayerRow playerLayout = getPlayerLayout(gameMessage.title);

            if(playerLayout == null){
                return;
            }

            playerLayout.showStatus(getRoundText(gameMessage.opponent));
        } catch (Throwable e) {
            Logger.logException(e, "Exception in getNameFromID in " + levelNumber);
        }
    }

    /**
     * Puts back the plain chat icon once the new messages have been read.
     */
    @Override
    public void onNewMessageRead() {
        try{
            Logger.logTrace("onNewMessageRead fragment");
            if(isAdded()) {
                Picasso.with(getActivity()).load(R.drawable.ic_chat).into(chatButton);
            }
        }
        catch (Throwable e){
            Logger.logException(e, "onNewMessageRead MultiPlayerLevelFragment");
        }
    }

    /**
     * Switches to the new-message icon; the check on isAdded keeps Picasso from running without an
     * activity.
     */
    @Override
    public void onNewMessageReceived() {
        try{
            Logger.logTrace("onNewMessageReceived fragment");
            if(isAdded()){
                Picasso.with(getActivity()).load(R.drawable.ic_chat_new_message).into(chatButton);
            }
        }
        catch (Throwable e){
            Logger.logException(e, "onNewMessageReceived MultiPlayerLevelFragment");
        }
    }
}
