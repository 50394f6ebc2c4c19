/*
 * Runs the real-time multiplayer side of a level on Google Play Games. It builds a room config
 * from the start intent, waits in the waiting room UI, and then exchanges GameMessage payloads
 * between participants. Every client works out the host as the lowest active participant id.
 * Non-hosts send only to the host, and the host handles each message and relays it to the others.
 * Messages drive swaps of the shared waiting, level and final fragments in frameLayout. Flags such
 * as rulesStarted, isErrorShown and hasDisconnected are only ever set to true here, and they gate
 * later callbacks.
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.chat.FriendlyMessage;
import net.selvovex.mind.skillz.chat.IChatView;
import net.selvovex.mind.skillz.chat.firebase.FirebaseChatDrawer;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.multiplayer.model.GameMessage;
import net.selvovex.mind.skillz.multiplayer.model.MessageBuilder;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerFinalFragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevelFragment;
import net.selvovex.mind.skillz.multiplayer.levels.WaitingFragment;
import net.selvovex.mind.skillz.singleplayer.AbstractLevelActivity;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment.FragmentAction;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.LevelActivities;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public abstract class MultiPlayerLevelActivity extends AbstractLevelActivity
        implements RealTimeMessageReceivedListener,
        RoomStatusUpdateListener,
        RoomUpdateListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        IChatView {

    /**
     * Ends the activity; showGameError hands it to the error dialog as the close action.
     */
    private View.OnClickListener exitListener;

    /**
     * One instance of each fragment is reused, and each show method swaps it into frameLayout with
     * fresh arguments. levelFragment is not created in this class except through initRandomLevel,
     * which asks MultiPlayerRandomLevelActivity to build it.
     */
    protected WaitingFragment waitingFragment;
    protected MultiplayerLevelFragment levelFragment;
    protected MultiplayerFinalFragment finalFragment;

    /**
     * Builder for the room being created or joined. It is replaced on each create or join, and
     * clearRoomConfig detaches this activity's listeners from the old builder first.
     */
    private RoomConfig.Builder roomConfigBuilder;

    /**
     * Invitation being accepted; onRoomConnected reads its inviter to record the accepted
     * challenge.
     */
    private Invitation pendingInvitation;

    /**
     * Participant id of the current host as computed by getHostId; in sendMessage a non-host
     * addresses every outgoing message to it.
     */
    protected String hostId;
    protected String roomId = null;
    /**
     * Room participant list from the latest updateRoom or onConnectedToRoom; getHostId and
     * sendToAll iterate it.
     */
    protected List<Participant> participants = null;
    /**
     * This device's participant id in the room, set in onConnectedToRoom and compared against
     * hostId and against message senders.
     */
    protected String myId = null;
    protected Room currentRoom;
    /**
     * Room last shown in the waiting room UI, kept so that a reconnect-required result can reopen
     * it.
     */
    protected Room waitingRoom;

    /**
     * isJoiningByInvitation and isInviteSent choose which challenge bookkeeping onRoomConnected
     * does.
     */
    protected boolean isJoiningByInvitation;
    private boolean isInviteSent;
    /**
     * Set by the first showGameError; after that, further errors and every incoming real-time
     * message are ignored.
     */
    private boolean isErrorShown;
    /**
     * Allows one automatic reopening of the waiting room after a reconnect-required result; the
     * second such result shows a settings hint instead.
     */
    private boolean reconnectAttempted;
    /**
     * Latch that makes handleDisconnect run its body at most once.
     */
    protected boolean hasDisconnected;
    protected boolean isHost;
    /**
     * When true, the level is only known once the host broadcasts it as a type-10 message, and
     * handleMessage waits for that broadcast while levelFragment is null.
     */
    protected boolean isRandomLevel;
    /**
     * Set by showMakeRules and never cleared in this class. Once it is set, joins, waiting room
     * results, host level picks and the fallback in checkStartIntent stop re-entering the rules
     * screen.
     */
    private boolean rulesStarted;

    protected ViewGroup backgroundLayout;

    /**
     * Created lazily on the first pickRandomLevel call.
     */
    private Random randomGenerator;

    private FirebaseChatDrawer chatDrawer;

    /**
     * Must run before any show method or message handling, because those dereference the
     * fragments, exitListener and chatDrawer created here. The waiting fragment receives this
     * activity for multiplayer events, and the final fragment receives it as its listener.
     */
    protected void initViews() {

        Logger.logInfo("Android", "_init");

        backgroundLayout = (ViewGroup) findViewById(R.id.background_layout);

        waitingFragment = new WaitingFragment();
        waitingFragment.onMultiPlayerEvent(this);
        finalFragment = new MultiplayerFinalFragment();
        finalFragment.setListener(this);

        exitListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
		        finish();
	        }
        };

	    // Incoming type-12 messages are appended to this drawer, and a back press closes it before
	    // anything else happens.
	    chatDrawer = new FirebaseChatDrawer(this, (DrawerLayout) findViewById(R.id.drawer_layout), this);
    }

    /**
     * Synchronized together with handleMessage, so network messages and local sends are processed
     * one at a time. Any exception while parsing or handling a message is logged and ends the
     * activity.
     */
    @Override
    public synchronized void onRealTimeMessageReceived(RealTimeMessage message) {
        try {

            // Once an error dialog is up, incoming traffic is dropped so it cannot change the
            // screen behind the dialog.
            if(isErrorShown)
                return;

            if (levelFragment != null)
                levelFragment.resetScoreSentCount();

            Logger.logInfo("Android", "onRealTimeMessageReceived1: " + new String(message.getMessageData()) + " from: " + message.getSenderParticipantId());
            GameMessage gameMessage = GameMessage.parse(message.getMessageData());

            // The parsed count must be exactly 1, or the sender is treated as running a different
            // version. A count below 1 shows the lower-version string and a count above 1 the
            // higher-version string, and the room is left. For example, a count of 2 shows
            // higher_version_multiplayer and stops processing.
            if(gameMessage.count != 1) {
                showErrorMessage(getString(gameMessage.count < 1 ? R.string.lower_version_multiplayer : R.string.higher_version_multiplayer));
                leaveRoom();
                return;
            }

            // Passing true lets a host relay the peer's message on to the other participants.
            handleMessage(gameMessage, true);

        }
        catch (Throwable e) {
            Logger.logException(e, "Exception in onRealTimeMessageReceived");
            finish();
        }
    }

    /**
     * Launches the Play Games waiting room for the given room. Integer.MAX_VALUE is passed as the
     * minimum-players argument. The result returns to onActivityResult under request code 10002,
     * where the game is started or abandoned. Failures to build the intent are logged only.
     */
    void showWaitingRoom(Room room) {

        try {
            final int MIN_PLAYERS = Integer.MAX_VALUE;
            Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(GoogleApiManager.getClient(), room, MIN_PLAYERS);
            // Saved before launching so the reconnect-required branch can reopen the same room.
            waitingRoom = room;
            startActivityForResult(i, 10002);
        }
        catch (Throwable e) {
            Logger.logException(e, "showWaitingRoom");
        }
    }

    @Override
    public void onP2PConnected(String roomId) {

    }

    @Override
    public void onP2PDisconnected(String roomId) {

        Logger.logTrace("onP2PDisconnected: " + roomId);
        onPeerDisconnected(roomId);
    }

    @Override
    public void onPeersConnected(Room room, List<String> participantIds) {
        if (participantIds != null) {
            String peers = "";
            for (String peer : participantIds) {
                peers += peer + " ";
            }
        }
    }

    /**
     * Declines, invites, joins and departures all resync the room, the participant list and the
     * host through updateRoom.
     */
    @Override
    public void onPeerDeclined(Room room, List<String> participantIds) {
        updateRoom(room);
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
        updateRoom(room);
    }

    @Override
    public void onPeerJoined(Room room, List<String> participantIds) {
        updateRoom(room);
    }

    @Override
    public void onPeerLeft(Room room, List<String> peers) {
        updateRoom(room);
    }

    /**
     * Each disconnected id is processed separately, so the host is recomputed and the level
     * fragment is told once per participant.
     */
    @Override
    public void onPeersDisconnected(Room room, List<String> participantIds) {
        if (participantIds != null) {
            for (String id : participantIds) {
                onPeerDisconnected(id);
            }
        }

    }

	/**
	 * The host is recomputed first, so if the old host dropped out, the lowest remaining id takes
	 * over before the level fragment hears of the loss. The fragment is then asked to re-run its
	 * finish check with a null message. Any exception, including one from a levelFragment that
	 * does not exist yet, is logged and swallowed.
	 */
	private void onPeerDisconnected(String participantId) {
        try {

            Logger.logTrace("peerDisconnected: " + participantId);
            updateHost();

            levelFragment.onPlayerDisconnected(participantId);
            levelFragment.onSomebodyFinished(null);

        } catch (Throwable e) {
            Logger.logException(e, "peerDisconnected");
        }

	}

	/**
	 * Result of the invitation inbox, request 10001. Any result other than RESULT_OK ends the
	 * activity. Otherwise the Invitation from the "invitation" extra is kept in pendingInvitation
	 * for onRoomConnected and then accepted.
	 */
	private void onInvitationResult(int resultCode, Intent data) {
	        if (resultCode != Activity.RESULT_OK) {
	            finish();
	            return;
	        }

		     // user made a selection...
	        Logger.logInfo("Android", "Invitation inbox UI succeeded.");
	        Invitation inv = data.getExtras().getParcelable("invitation");
	        this.pendingInvitation = inv;

	        // accept invitation
	        acceptInvitation(inv);
		}

	/**
	 * Result of the player picker, request 10000; cancelling ends the activity. Auto-match
	 * criteria are added only when either bound is positive. For example, min 1 and max 3 asks for
	 * one to three random opponents, while both 0 means invitees only. No variant is set on this
	 * path, unlike createRoomFromIntent.
	 */
	private void onSelectPlayersResult(int resultCode, Intent data) {
	        if (resultCode != Activity.RESULT_OK) {
	            finish();
	            return;
	        }

        ArrayList<String> invitees = data.getStringArrayListExtra("players");

	        int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
	        int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

	        Bundle autoMatchCriteria = null;

	        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
	            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
	        }

        roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.addPlayersToInvite(invitees);
	        roomConfigBuilder.setRoomStatusUpdateListener(this);
	        roomConfigBuilder.setMessageReceivedListener(this);
	        if (autoMatchCriteria != null) {
	            roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
	        }
	        // The waiting screen replaces the current fragment before the create request is
	        // issued; the result then arrives in onRoomCreated.
	        showWaitingFragment(getString(R.string.please_wait));
	        Games.RealTimeMultiplayer.create(GoogleApiManager.getClient(), roomConfigBuilder.build());
	}

	/**
	 * Passes the text to the shared waitingFragment under MESSAGE_TEXT, slides it in from the left
	 * and records it as the current fragment. commitAllowingStateLoss lets the swap happen even
	 * after the activity state was saved, in which case the swap is not part of the restored
	 * state.
	 */
	public void showWaitingFragment(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE_TEXT", message);
        waitingFragment.setArguments(bundle);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	         fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter, 0);
	        fragmentTransaction.replace(R.id.frameLayout, waitingFragment, "waitingFragment");
        fragmentTransaction.commitAllowingStateLoss();

        setCurrentFragment(waitingFragment);
	}

    /**
     * Gives null to the status and message listeners of the old builder, which had been handed this
     * activity, before the builder is dropped and a new one is made.
     */
    private void clearRoomConfig() {
        // Only the listeners are cleared; the builder itself is simply dropped.
        if (roomConfigBuilder != null) {
            roomConfigBuilder.setRoomStatusUpdateListener(null);
            roomConfigBuilder.setMessageReceivedListener(null);
        }
        roomConfigBuilder = null;
    }

	/**
	 * Joins instead of creating: the builder carries only the invitation id and this activity as
	 * listeners, and the join result comes back in onJoinedRoom. isJoiningByInvitation tells
	 * onRoomConnected to record the inviter's challenge and open the rules screen.
	 */
	void acceptInvitation(Invitation inv) {
			Logger.logInfo("Android", "Accepting invitation: " + inv);
			clearRoomConfig();
			roomConfigBuilder = RoomConfig.builder(this);
	        roomConfigBuilder.setInvitationIdToAccept(inv.getInvitationId());
			roomConfigBuilder.setRoomStatusUpdateListener(this);
			roomConfigBuilder.setMessageReceivedListener(this);
			showWaitingFragment(getString(R.string.please_wait));
			isJoiningByInvitation = true;
			Games.RealTimeMultiplayer.join(GoogleApiManager.getClient(), roomConfigBuilder.build());
		}

    /**
     * Reads an Invitation from the INVITATION extra and, if one is present, starts joining its
     * room and reports true. A null intent or a missing invitation reports false, so
     * checkStartIntent moves on to the next start path.
     */
    protected boolean checkInvitationIntent(Intent intent) {
        Logger.logInfo("Android", "checkForInvitationFromIntent");

        if (intent == null)
            return false;

        Logger.logInfo("Android", "checkForInvitationFromIntent intent not null");

        // get the invitation from the intent
        pendingInvitation = intent.getParcelableExtra("INVITATION");

        if (pendingInvitation != null) {
            Logger.logInfo("Android", "checkForInvitationFromIntent invitation not null");
            acceptInvitation(pendingInvitation);
            return true;
        }

        return false;
    }

	/**
	 * Builds a room from a player picker result carried in the start intent. The "players" list is
	 * required, and a null list reports false. Auto-match criteria follow the same positive-bound
	 * rule as onSelectPlayersResult, and the current level becomes the room variant. isInviteSent
	 * makes onRoomConnected record each opponent's accepted challenge.
	 */
	public boolean createRoomFromIntent(Intent data) {
        Logger.logInfo("Android", "Select players UI succeeded.");

        ArrayList<String> invitees = data.getStringArrayListExtra("players");
        if (invitees == null)
            return false;

		showWaitingFragment(getString(R.string.please_wait));
		
		Logger.logInfo("Android", "Invitee count: " + invitees.size());

		    // get automatch criteria
        Bundle autoMatchCriteria = null;
	        int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
	        int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

	        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
				autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
				Logger.logInfo("Android", "Automatch criteria: " + autoMatchCriteria);
		}

		Logger.logInfo("Android", "Creating room...");

		// Detaches this activity from any earlier builder before that builder is replaced.
		clearRoomConfig();

		    // create the room, using the level as variant
        roomConfigBuilder = RoomConfig.builder(this);
	        roomConfigBuilder.setVariant(level);
	        roomConfigBuilder.addPlayersToInvite(invitees);
			roomConfigBuilder.setRoomStatusUpdateListener(this);
			roomConfigBuilder.setMessageReceivedListener(this);
	        if (autoMatchCriteria != null) {
				roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
	        }

	        Games.RealTimeMultiplayer.create(GoogleApiManager.getClient(), roomConfigBuilder.build());
		Logger.logInfo("Android", "Room created, waiting for it to be ready...");

        isInviteSent = true;
        return true;
	}

	/**
	 * Pure auto-match using the current level as the variant. Both MIN_OPPONENTS and MAX_OPPONENTS
	 * must be present, with -1 marking a missing value, so if either is absent the method reports
	 * false. For example, MIN 1 and MAX 1 asks for exactly one random opponent.
	 */
	protected boolean startRoomFromOpponents(Intent intent) {
		if(intent == null)
			return false;
		
		int minOpponents = intent.getIntExtra("MIN_OPPONENTS", -1);
		int maxOpponents = intent.getIntExtra("MAX_OPPONENTS", -1);
		
		if(minOpponents == -1 || maxOpponents == -1)
			return false;
		
			Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minOpponents, maxOpponents, 0);

        clearRoomConfig();

			roomConfigBuilder = RoomConfig.builder(this);
			roomConfigBuilder.setRoomStatusUpdateListener(this);
			roomConfigBuilder.setMessageReceivedListener(this);
			roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			roomConfigBuilder.setVariant(level);
			showWaitingFragment(getString(R.string.please_wait));
			Games.RealTimeMultiplayer.create(GoogleApiManager.getClient(), roomConfigBuilder.build());

			return true;
	}
	
	/**
	 * Same auto-match as startRoomFromOpponents, but only for intents flagged IS_RANDOM_ALL_GAME,
	 * and with the fixed variant 999 instead of the level.
	 */
	protected boolean startRandomAllGame(Intent intent) {
		if(intent == null)
			return false;
		
		boolean isRandomAll = intent.getBooleanExtra("IS_RANDOM_ALL_GAME", false);
		if(!isRandomAll)
			return false;
		
		int minOpponents = intent.getIntExtra("MIN_OPPONENTS", -1);
		int maxOpponents = intent.getIntExtra("MAX_OPPONENTS", -1);
		
		if(minOpponents == -1 || maxOpponents == -1)
			return false;
		
			Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minOpponents, maxOpponents, 0);

        clearRoomConfig();

			roomConfigBuilder = RoomConfig.builder(this);
			roomConfigBuilder.setRoomStatusUpdateListener(this);
			roomConfigBuilder.setMessageReceivedListener(this);
			roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			// Passes 999 as the variant, where startRoomFromOpponents passes level.
			roomConfigBuilder.setVariant(999);
			showWaitingFragment(getString(R.string.please_wait));
			Games.RealTimeMultiplayer.create(GoogleApiManager.getClient(), roomConfigBuilder.build());

			return true;
	}

    /**
     * Tries the start paths in a fixed order and stops at the first one that starts something:
     * invitation, random-all auto-match, level auto-match, then a player picker result. The
     * random-all check must come before startRoomFromOpponents. That method reads the same
     * MIN/MAX_OPPONENTS extras without looking at IS_RANDOM_ALL_GAME, so it would otherwise claim
     * those intents with the level variant. If no path applies and rules have not started, the
     * rules screen opens directly.
     */
    protected void checkStartIntent(Intent data) {

        try {
            if(checkInvitationIntent(data))
                return;

            if(startRandomAllGame(data))
                return;

            if(startRoomFromOpponents(data))
                return;

            if(createRoomFromIntent(data))
                return;

            if (!rulesStarted)
                showMakeRules();

        }
        catch (Throwable e) {
            // Any exception from these paths is logged with the level and reported with a short
            // toast.
            Logger.logException(e,"Exception in: checkFromOnCreate: " + level);
            Toast.makeText(this,"RPopupHelper went wrong..",Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Reloads the shared levelFragment with the RETRY_LEVEL action; handleMessage reaches this on
	 * a type-6 rematch message. One catch covers both the swap and the tracker event, so a tracker
	 * failure is logged after the swap has already been committed.
	 */
	@Override
	public void retryLevel() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("actionextra", FragmentAction.RETRY_LEVEL.getId());
            levelFragment.setArguments(bundle);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frameLayout, levelFragment, "levelFragment");
            fragmentTransaction.commitAllowingStateLoss();

            setCurrentFragment(levelFragment);

            Tracker tracker = AppPreferences.getTracker();
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory("MultiPlayer");
            eventBuilder.setAction("Rematching Level " + level);
            tracker.send(eventBuilder.build());

        } catch (Throwable e) {
            Logger.logException(e, "Exception sending to Tracker");
        }
    }

    public void openChat() {
        chatDrawer.openDrawer();
    }

    /**
     * Same swap with the NEXT_ROUND action; the in and out animations apply only when
     * animateNextRound is set.
     */
    @Override
    public void showNextRound() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("actionextra", FragmentAction.NEXT_ROUND.getId());
            levelFragment.setArguments(bundle);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


            if(animateNextRound)
                fragmentTransaction.setCustomAnimations(R.animator.gla_there_come, R.animator.gla_there_gone);

            fragmentTransaction.replace(R.id.frameLayout, levelFragment, "levelFragment");
            fragmentTransaction.commitAllowingStateLoss();

            setCurrentFragment(levelFragment);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in callNextRound in LevelActivity");
        }
    }

    /**
     * rulesStarted is set before the swap, so later paths treat the rules screen as started even
     * if the transaction throws.
     */
    @Override
    public void showMakeRules() {
        try {
            rulesStarted = true;
            Logger.logInfo("Android", "callMakeRules called: ");
            Bundle bundle = new Bundle();
            bundle.putInt("actionextra", FragmentAction.MAKE_RULES.getId());
            levelFragment.setArguments(bundle);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frameLayout, levelFragment, "levelFragment");
            fragmentTransaction.commitAllowingStateLoss();

            setCurrentFragment(levelFragment);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in callMakeRules in LevelActivity");
        }
    }

    /**
     * Shows finalFragment with the caller's bundle, which showNoWinner and showFinalScores build.
     */
    public void showFinalFragment(Bundle bundle) {
        try {
            finalFragment.setArguments(bundle);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frameLayout, finalFragment, "finalFragment");
            fragmentTransaction.commitAllowingStateLoss();

            setCurrentFragment(finalFragment);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFinalFragment in LevelActivity");
        }
    }


    /**
     * Spends the small brains amount first. Only if that succeeds are the achievement unlocked,
     * the brains total submitted, the current state sent and the fragment's own saveMe run.
     * Otherwise a not-enough-brains dialog appears, with an OK button and no cancel action.
     */
    @Override
    public void saveMe() {
        try {
            if (BrainsWallet.trySpendSmall()) {
                GoogleApiManager.unlockPlayAchievement();
                GoogleApiManager.submitBrains();
                levelFragment.sendCurrentState();
                levelFragment.saveMe();
            } else
                Dialogs.showOkCancelDialog(this, "", getString(R.string.not_enough_brains), getString(R.string.ok), null);

        } catch (Throwable e) {
            Logger.logException(e, "saveMeClicked: " + level);
        }
    }

    /**
     * Fills firstScreenFragment with the texts, the delay and the level. When firstScreenShown is
     * set, this call clears the flag and skips the animation; any other call slides the fragment
     * in from the right.
     */
    @Override
    public void showErrorScreen(String textUp, String textMiddle, String textDown, String textRound, int delay, String onPauseError) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("textup", textUp);
            bundle.putString("textmiddle", textMiddle);
            bundle.putString("textdown", textDown);
            bundle.putString("textround", textRound);
            bundle.putString("onpauseerror", onPauseError);
            bundle.putInt("delay", delay);
            bundle.putInt("level", level);
            firstScreenFragment.setArguments(bundle);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if(firstScreenShown)
                firstScreenShown = false;
            else
                fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_right_enter, 0);

            fragmentTransaction.replace(R.id.frameLayout, firstScreenFragment, "firstScreenFragment");
            fragmentTransaction.commitAllowingStateLoss();

            setCurrentFragment(firstScreenFragment);

        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFirstScreen in LevelActivity");
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * Draws a number from 1 to size - 1 with nextInt(size - 1) + 1 and looks it up as a
     * SparseArray key, not as an index. For example, with 5 entries the candidates are keys 1 to
     * 4. If the drawn key has no class, the method draws again recursively. The map needs at least
     * two entries, because nextInt(0) throws IllegalArgumentException.
     */
    public int pickRandomLevel() {
		if(randomGenerator == null)
			randomGenerator = new Random();
	
    	SparseArray<Class> levels = LevelActivities.getMultiPlayerLevels();

    	int random = randomGenerator.nextInt(levels.size() - 1) + 1;
    	Class activity = levels.get(random);
    	if(activity == null)
    		return pickRandomLevel();
    	
    	return random;
    }
    
	/**
	 * Finishing also leaves the room. Because leaveRoom clears roomId, a leave request that
	 * already ran makes this call send nothing more.
	 */
	@Override
	public void finish() {
	    super.finish();
	    leaveRoom();
	}
    
    // The host is the lowest participant id among those that have not left the room
    public String getHostId() {

        // Every client sorts the same ids in String order, so clients that see the same statuses
        // agree on the host without exchanging messages. The sort is lexicographic: given "p_10"
        // and "p_2", "p_10" becomes host. Participants with STATUS_LEFT are skipped. null is
        // returned when there is no current room or nobody remains.
        if (currentRoom != null) {
            Logger.logInfo("Android", "getHostID() mRoomCurrent is NOT null");

            List<String> activeParticipantIds = new ArrayList<String>();

            for (Participant p : participants) {
                if (currentRoom.getParticipantStatus(p.getParticipantId()) == Participant.STATUS_LEFT)
                    continue;

                activeParticipantIds.add(p.getParticipantId());
            }

            Logger.logInfo("Android", "getHostID() newList size(): " + activeParticipantIds.size());

            if (activeParticipantIds.size() >= 1) {

                Collections.sort(activeParticipantIds);
                return activeParticipantIds.get(0);
            }
        }

        return null;
    }

    /**
     * Runs on every room update and peer disconnect, so host duty moves when the host leaves. A
     * host in a random-level game that has not yet reached the rules screen picks a level and
     * broadcasts it. Peers load the level from the first type-10 message that reaches them while
     * their levelFragment is still null.
     */
    public void updateHost() {
        hostId = getHostId();

        isHost = hostId != null && hostId.equals(myId);

        if (isHost && isRandomLevel && !rulesStarted) {
            level = pickRandomLevel();
            sendRandomLevel();
            Logger.logInfo("Android", "updateHost() level: " + level);
        }

        Logger.logInfo("Android", "isRandomLevel: " + isRandomLevel + " isHost: " + isHost + " hostID: " + hostId + " myID: " + myId);
    }

    // Leave the room.
    public void leaveRoom() {

        try {
            // roomId is cleared after the leave request, so repeated calls from finish, the pause
            // dialog and handleDisconnect send only one leave.
            if (roomId != null) {
                Games.RealTimeMultiplayer.leave(GoogleApiManager.getClient(), this, roomId);
                roomId = null;
            }
        } catch (Throwable e) {
            Logger.logException(e, "LeaveRoom in MultiplayerLevelActivity: " + level);
        }
    }

    @Override
    public void onLeftRoom(int statusCode, String leftRoomId) {
    }

    /**
     * resumeInProgress stops a second back press from stacking another dialog, and any button
     * clears it. Confirming the exit while the level fragment is showing costs 10 brains. Pending
     * UI tasks are then cancelled and the room is left before the activity finishes.
     */
    protected void showPauseDialog() {

        if (resumeInProgress)
            return;

        resumeInProgress = true;

		Dialogs.showAskExitMultiplayerDialog(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.yes_card_view) {

					if(currentFragment == levelFragment)
						BrainsWallet.trySpendAmount(10);

					UiHandler.cancelAll();
					leaveRoom();
					finish();
				}

				resumeInProgress = false;
			}
		});
    }

    public abstract void startGame();

    /**
     * Back first closes an open chat drawer; only when the drawer is closed does it open the exit
     * dialog.
     */
    @Override
    public void onBackPressed() {
        try {
            if(chatDrawer.isDrawerOpen())
                chatDrawer.closeDrawer();
            else
                showPauseDialog();

        } catch (Throwable ex) {
            Logger.reportException(ex, "onBackPressed MultiPlayerLevelActivity", true);
        }
    }

    /**
     * The back key is consumed here and routed through onBackPressed, so it never reaches the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chat drawer events are forwarded to the level fragment, which has to exist by the time the
     * drawer is used.
     */
    @Override
    public void onNewMessageRead() {
        Logger.logTrace("onNewMessageRead");
        levelFragment.onNewMessageRead();
    }

    @Override
    public void onChatShown() {
        levelFragment.onChatShown();
    }

        /**
         * Request codes: 10000 is the player picker, 10001 the invitation inbox and 10002 the
         * waiting room opened by showWaitingRoom. For any other request, a reconnect-required
         * result shows the reconnect error.
         */
        @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        try {
            Logger.logInfo("Android", "onActivityResult MPlayerLActivity: " + requestCode + " result: " + resultCode);

            switch (requestCode) {

                case 10000:
                    onSelectPlayersResult(resultCode, data);
                    break;
                case 10001:
                    onInvitationResult(resultCode, data);
                    break;
                case 10002:

                    // The waiting room finished. The game starts unless rules already began or the
                    // level is random. Separately, and regardless of isRandomLevel, a non-host
                    // without a level fragment asks the host for the level with a type-11 message.
                    if (resultCode == Activity.RESULT_OK) {
                        // (start game)
                        Logger.logInfo("Android", "Starting game (waiting room returned OK).");

                        if (!rulesStarted && !isRandomLevel)
                            startGame();

                        if(!isHost && levelFragment == null)
                            requestRandomLevel();
                    }
                    else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                        // player indicated that they want to leave the room
                        finish();
                    }
                    else if (resultCode == Activity.RESULT_CANCELED) {
                        // Dialog was cancelled (user pressed back key, for instance). In our game,
                        // this means leaving the room too.
                        finish();
                    } else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                        // the games client has to reconnect
                        Logger.logInfo("Android", "Reconnecting to GoogleAPI");

                        // Reconnect is requested before either branch, so it happens on every
                        // reconnect-required result.
                        GoogleApiManager.reconnect();

                        // The first reconnect-required result reopens the saved waitingRoom. A
                        // second one shows the settings hint instead of looping. reconnect is
                        // called both times.
                        if(reconnectAttempted) {
                            showErrorMessage("You have open Google Play Games and go to \"Settings\" and then check \"Sign in to games automatically\"");
                        } else {

                            reconnectAttempted = true;
                            showWaitingRoom(waitingRoom);
                        }
                    }
                    break;
                default:
                    if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
						showGameError(getString(R.string.reconnect_required_error_title), getString(R.string.reconnect_required_error_content));
                    }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onActivityResult MultiPlayerLevelActivity");
        }
    }

    /**
     * Dispatcher for both received and locally sent messages, keyed on the numeric type.
     * sendToOthers is true for network messages and false for local echoes. Cases where the host
     * concludes a round or phase clear it, so the host does not forward those messages.
     */
    public synchronized void handleMessage(GameMessage message, boolean sendToOthers) {

        // In a random-level game with no level fragment yet, only a type-10 announcement is acted
        // on: its opponent field is parsed as the level number and loaded. Any other message whose
        // title is not this device's id triggers a request for the level. Nothing is relayed in
        // this phase.
        if(levelFragment == null && isRandomLevel) {

            if(message.type == 10) {
                initRandomLevel(Integer.parseInt(message.opponent));
                levelFragment.sendCurrentState();
            } else if (!message.title.equals(myId)) {
                Logger.logTrace("Requesting receiving random level");
                requestRandomLevel();
            }

            return;
        }

        switch (message.type) {
            // Score updates (0), player score rows (7), error texts (8) and save-me events (9) are
            // applied and then relayed by the host.
            case 0:
                levelFragment.updateScore(message);
                break;

            // Types 1 and 2 report a player failing or succeeding. On the host they also run the
            // finish check, and the report is not relayed.
            case 1:

                levelFragment.onPlayerFailed(message);
                if (isHost) {

                    levelFragment.onSomebodyFinished(message);
                    sendToOthers = false;
                }
                break;

            case 2:
                levelFragment.onPlayerSuccess(message);
                if (isHost) {

                    levelFragment.onSomebodyFinished(message);
                    sendToOthers = false;
                }
                break;

            // Types 3 and 4 end the match: the level fragment is told of the disconnect, and then
            // the no-winner or the final score screen is shown.
            case 3:
                levelFragment.onDisconnected();
                showNoWinner();
                sendToOthers = false;
                break;

            case 4:

                levelFragment.onDisconnected();
                showFinalScores(message);
                sendToOthers = false;
                break;
            // Type 5 counts players done on the final screen, and only while that screen is
            // current. While markPlayerDone reports false, the countdown is started if needed.
            // Once it reports true, the countdown stops and the host sends the rematch message,
            // type 6.
            case 5:
                if (currentFragment == finalFragment) {

                    if (!levelFragment.markPlayerDone(message.title))
                    	finalFragment.startCountdownIfNeeded();
                    else {

                        finalFragment.stopCountdown();
                        if(isHost)
							sendRematch();

                        sendToOthers = false;
                    }
                }
                break;
            // Type 6 starts the rematch on each client that handles it, through retryLevel.
            case 6:

				finalFragment.stopCountdown();

                retryLevel();
                sendToOthers = false;
                break;

            case 7:
                levelFragment.updatePlayerScore(message.title, message.startTime, message.endTime, message.duration);
                break;

            case 8:
                showErrorMessage(message.opponent);
                break;

            case 9:
                levelFragment.onPlayerSaveMe(message);
                break;

	        // Type 11 is a level request; only the host answers it, by rebroadcasting the current
	        // level.
	        case 11:
		        if (isHost)
		            sendRandomLevel();
		        break;

            // Type 12 is chat: the opponent field is used as the author and extra as the text.
            case 12:
                FriendlyMessage friendlyMessage = new FriendlyMessage(message.opponent, message.extra);
                chatDrawer.addMessage(friendlyMessage);
                break;

        }

        // if it's a message for broadcast and you are the host, send it to all others
        if (isHost && sendToOthers)
            sendToAll(message, false);
    }

    /**
     * Only a MultiPlayerRandomLevelActivity creates the fragment for the given level. For any
     * other subclass without a fragment, the method stops at the null check. After creation, the
     * fragment gets the match id and the room, and then the rules screen opens.
     */
    private void initRandomLevel(int levelToLoad) {
        try {
            if(this instanceof MultiPlayerRandomLevelActivity)
                ((MultiPlayerRandomLevelActivity) this).initLevelFragment(levelToLoad);

            if(levelFragment == null)
                return;

            levelFragment.setMatchId(myId);
            levelFragment.updateRoom(currentRoom);
            showMakeRules();

        } catch (Throwable e) {
            Logger.logException(e, "initRandomLevel");
        }
    }

	/**
	 * Type-5 done signal carrying this device's id; notifyCaller is true, so on the host it is
	 * also handled locally.
	 */
	public void sendLevelCheck() {
        GameMessage message = new MessageBuilder(5, myId).build();
        sendMessage(message, true);
	}

	/**
	 * Type-11 request asking the host to send the random level.
	 */
	public void requestRandomLevel() {
        try {
            GameMessage message = new MessageBuilder(11, myId).build();
            sendMessage(message, true);
        } catch (Throwable e) {
            Logger.logException(e, "requestSendRandomLevel()");
        }
	}

    /**
     * Broadcasts type 10 with the level as text, with handleLocal set to true. The host's own
     * random-level branch therefore loads the level too, and the following sendCurrentState uses
     * the fragment that handling may have just created.
     */
    private void sendRandomLevel() {
        try {
            Logger.logInfo("Android", "sendRandomLevel() level: " + level);

            MessageBuilder messageBuilder = new MessageBuilder(10, myId);
            messageBuilder.addField(10, String.valueOf(level));

            sendToAll(messageBuilder.build(), true);
            levelFragment.sendCurrentState();

        } catch (Throwable e) {
            Logger.logException(e, "sendRandomLevel");
        }
    }

    /**
     * Type-6 rematch, also handled locally when sent by the host.
     */
    public void sendRematch() {
		GameMessage message = new MessageBuilder(6, myId).build();
        sendMessage(message, true);
	}
	
    /**
     * Sends the account username and the text as a type-12 message. A host shows it locally at
     * once; a non-host shows it when the host relays it back, because the relay reaches every
     * joined participant except the host.
     */
    public void sendChatMessage(String chatMessage) {
        MessageBuilder msgBuilder = new MessageBuilder(12, myId);
        msgBuilder.addField(11, GoogleApiManager.accountUsername);
        msgBuilder.addField(2, chatMessage);
        sendMessage(msgBuilder.build(), true);
    }

    /**
     * Host fan-out. The host's own entry is handled locally only when handleLocal is true, and
     * other participants receive a reliable message only if their status is JOINED. Relays from
     * handleMessage pass false, so the host never handles the same message twice. A null roomId
     * calls handleDisconnect, which acts only once.
     */
    protected void sendToAll(GameMessage message, boolean handleLocal) {
        try {

            byte[] buff = message.raw.getBytes();
            Logger.logInfo("Android", "sendToAll: Participants: " + message.raw);

            for (Participant p : participants) {
                Logger.logInfo("Android", "sendToAll to: " + p.getDisplayName());

				if(roomId == null) {
					Logger.logInfo("Android", "sendToAll mRoomId null");
					handleDisconnect();
				}
					
                // if it's you, then handle it locally (if needed)
                if (p.getParticipantId().equals(myId)) {
                    if (handleLocal)
                        handleMessage(message, false);
                } else {
                    if (p.getStatus() != Participant.STATUS_JOINED)
                        continue;

	                Games.RealTimeMultiplayer.sendReliableMessage(GoogleApiManager.getClient(), null, buff, roomId, p.getParticipantId());
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in sendToAll");
        }
    }

    /**
     * A non-host sends only to hostId, and notifyCaller has no effect on that branch. The sender
     * handles its own message when the host relays it back.
     */
    public void sendMessage(GameMessage message, boolean notifyCaller) {
        try {
            if (isHost)
                sendToAll(message, notifyCaller);
            else {
                Games.RealTimeMultiplayer.sendReliableMessage(GoogleApiManager.getClient(), null, message.raw.getBytes(), roomId, hostId);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in sendToServer");
        }
    }

	/**
	 * Join result for an accepted invitation; it is ignored once rules have started. A
	 * reconnect-required status triggers a reconnect, and because it is not OK, it also shows the
	 * connection error with the status code. On success, roomId is stored before the waiting room
	 * opens, so leaveRoom works from then on.
	 */
	@Override
    public void onJoinedRoom(int statusCode, Room room) {

		if(rulesStarted)
			return;

        if (statusCode == GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED) {
            GoogleApiManager.reconnect();
        }

        if (statusCode != GamesStatusCodes.STATUS_OK) {
			showErrorMessage(String.format(getString(R.string.check_your_internet_conn_error_format), statusCode));
			return;
        }

        // show the waiting room UI
        roomId = room.getRoomId();
        showWaitingRoom(room);
    }

	@Override
    public void onRoomConnecting(Room room) {
		updateRoom(room);
	}

	@Override
    public void onRoomAutoMatching(Room room) {
		updateRoom(room);
	}

	/**
	 * Creator-side counterpart of onJoinedRoom, with the same status handling, except that it also
	 * runs after rules have started.
	 */
	@Override
    public void onRoomCreated(int statusCode, Room room) {
        Logger.logInfo("Android", "onRoomCreated(" + statusCode + ", " + room + ")");

        if (statusCode == GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED) {
            GoogleApiManager.reconnect();
        }

        if (statusCode != GamesStatusCodes.STATUS_OK) {
            showErrorMessage(String.format(getString(R.string.check_your_internet_conn_error_format), statusCode));
            return;
        }

        // show the waiting room UI
        roomId = room.getRoomId();
        showWaitingRoom(room);
    }

    /**
     * Runs once the room is fully connected. Joining by invitation records the inviter's challenge
     * and opens the rules screen. After sending invites, each other participant's acceptance is
     * recorded, and failures there are contained. Random-level games then ask for the level; other
     * games open the rules screen if it is not open yet.
     */
    @Override
    public void onRoomConnected(int statusCode, Room room) {

        try {
            Logger.logInfo("Android", "onRoomConnected(" + statusCode + ", " + room + ")");
            if (statusCode != GamesStatusCodes.STATUS_OK) {
		        showErrorMessage(getString(R.string.game_problem));
                return;
            }

            if (isJoiningByInvitation) {
                GoogleApiManager.addMyAcceptedChallenge(pendingInvitation.getInviter().getPlayer().getPlayerId());
                if (!rulesStarted)
                    showMakeRules();
            } else if (isInviteSent) {
                try {
                    for (Participant p : room.getParticipants()) {
                        if (!p.getParticipantId().equals(myId))
                            GoogleApiManager.addPlayerAcceptedChallenge(p.getPlayer().getPlayerId());
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in onRoomConnected invitationAcceptedByOthers");
                }
            }

            if (isRandomLevel)
                requestRandomLevel();
            else if (!rulesStarted)
                showMakeRules();

        } catch (Throwable e) {
            Logger.reportException(e, "onRoomConnected MultiPlayerLevelActivity: " + level, true);
        }
    }

    /**
     * myId comes from mapping the signed-in player to this room's participant id. roomId is filled
     * only if the create or join callback has not already set it. updateRoom then runs with myId
     * known, so isHost is computed correctly.
     */
    @Override
    public void onConnectedToRoom(Room room) {
        Logger.logInfo("Android", "onConnectedToRoom.");

        participants = room.getParticipants();
        myId = room.getParticipantId(Games.Players.getCurrentPlayerId(GoogleApiManager.getClient()));

        if (levelFragment != null)
            levelFragment.setMatchId(myId);

        if (roomId == null)
            roomId = room.getRoomId();

        Logger.logInfo("Android", "Room ID: " + roomId);
        Logger.logInfo("Android", "My ID " + myId);
        Logger.logInfo("Android", "<< CONNECTED TO ROOM>>");

        updateRoom(room);

        try {
            Tracker tracker = AppPreferences.getTracker();
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setCategory("MultiPlayer");
            builder.setAction("Connected to room Level " + level);
            tracker.send(builder.build());
        } catch (Throwable e) {
            Logger.logException(e, "Exception sending to Tracker");
        }
    }

    /**
     * Counts the participants still JOINED. Fewer than 2 after rules have started ends the match,
     * and before that the callback changes nothing. roomId is cleared first, so handleDisconnect's
     * leaveRoom sends no leave request. The local participants list shadows the field.
     */
    @Override
    public void onDisconnectedFromRoom(Room room) {

        try {

            Logger.logTrace("onDisconnectedFromRoom: ");

            List<Participant> participants = room.getParticipants();

            int playingPlayersCount = 0;
            for (Participant p : participants)
                if (p.getStatus() == Participant.STATUS_JOINED)
                    ++playingPlayersCount;

            if (playingPlayersCount < 2 && rulesStarted) {
                roomId = null;
                handleDisconnect();
            }

        } catch (Throwable e) {
            Logger.logException(e,"onDisconnectedFromRoom()");
        }
    }

    /**
     * currentRoom and participants must be set before updateHost, because getHostId reads both.
     */
    public void updateRoom(Room room) {
        // currentRoom and participants must be set before updateHost, because getHostId reads
        // both.
        try {
            currentRoom = room;

            participants = room.getParticipants();

            updateHost();

            if (levelFragment != null)
                levelFragment.updateRoom(room);
        }
        catch (Throwable e) {
            Logger.logException(e, "Exception in uptadeRoom in MultiPlayerLevelAtivity " + level);
        }
    }

    /**
     * The outcome depends on the current screen. On the final screen the rematch expires; during
     * the level the player gets a tiny brains bonus and a message; elsewhere only a message is
     * shown.
     */
    private void handleDisconnect() {
        Logger.logInfo("Android", "disconnectedFromRoom()");

        if (hasDisconnected)
            return;

        hasDisconnected = true;
        leaveRoom();

        if (currentFragment == finalFragment)
            finalFragment.onRematchExpired();
        else if (currentFragment == levelFragment) {
            BrainsWallet.addTinyBonus();
            showErrorMessage(getString(R.string.all_players_left_room_you_receive_brains));
        } else
            showErrorMessage(getString(R.string.all_players_left_room));
    }

    /**
     * Final screen with textup 0, the no-winner text and no participant list.
     */
    public void showNoWinner() {
        Bundle bundle = new Bundle();
        bundle.putInt("textup", 0);
        bundle.putString("textmiddle", getString(R.string.no_winner));

		showFinalFragment(bundle);
    }

    /**
     * Builds ranked lines for the final screen from the entries, in message order. Each entry is
     * (participant id, (code, time text)). Only entries with code 2 can be winners and receive a
     * place; for this device any other code puts -1 in textup.
     */
    public void showFinalScores(GameMessage message) {

        Bundle bundle = new Bundle();

        List<Pair<String, Pair<Integer, String>>> l = message.entries;

        if (l != null && l.size() > 0) {
            String[] text = new String[message.entries.size()];

            int place = 1;

            for (int i = 0; i < message.entries.size(); i++) {

                Pair<String, Pair<Integer, String>> p = message.entries.get(i);
                // place rises before each entry, and a winner steps it back to 1. For example,
                // A(2, "10"), B(2, "10"), C(2, "12"): A is first, so 2 steps back to 1 and A wins.
                // B reaches 2 with the same time as A, so it also wins and steps back to 1. C
                // reaches 2 with a different time, so it is listed second.
                ++place;

                if (p.second.first == 2) {
                    if (i == 0 || (p.second.second.equals(message.entries.get(i - 1).second.second) && place == 2)) {
                        levelFragment.onPlayerWon(p.first);
                        --place;
                    }

                    // textup gets this device's place, which the final fragment receives through
                    // showFinalFragment.
                    if (p.first.equals(myId))
                        bundle.putInt("textup", place);
                } else {
                    if (p.first.equals(myId))
                        bundle.putInt("textup", -1);
                }

                // Each line reads "place. name - time", for example "1. <name> - <time>", with the
                // name and time text provided by the level fragment.
                text[i] = place + ". " + levelFragment.getPlayerName(p.first) + " - " + levelFragment.getTimeText(p.second.second);
            }
            bundle.putStringArray("PARTICIPANTS_LIST", text);
        }

	    showFinalFragment(bundle);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.logInfo("Android", "onConnected " + connectionHint);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Calls super first, then clears the room identity fields, releases each fragment and sets it
     * to null, and unregisters this activity's connection callbacks. Exceptions are logged.
     */
    @Override
    public void releaseFragments() {

        try {
            super.releaseFragments();

            participants = null;
            pendingInvitation = null;
            hostId = null;
            myId = null;
            currentRoom = null;
            roomId = null;
            exitListener = null;

            if (levelFragment != null) {

                levelFragment.stopSendingScoreAndTimer();
                levelFragment.onRelease();
                levelFragment = null;
            }

            if (participants != null) {
                participants.clear();
                participants = null;
            }

            if (waitingFragment != null) {
                waitingFragment.onRelease();
                waitingFragment = null;
            }

            if(finalFragment != null) {
                finalFragment.onRelease();
                finalFragment = null;
            }

	        GoogleApiManager.removeConnectionCallbacks(this);
	        GoogleApiManager.removeConnectionFailedListener(this);

        } catch (Throwable e) {
            Logger.logException(e, "Exception in _release() in MultiPlayerLevelActivity");
        }
    }

    /**
     * Detaches the builder listeners, unregisters the connection callbacks and stops the level
     * fragment's score sending and timer. The fragments themselves are kept.
     */
    @Override
    public void cleanupLevel() {
	    clearRoomConfig();
	    GoogleApiManager.removeConnectionCallbacks(this);
	    GoogleApiManager.removeConnectionFailedListener(this);

	    try {
		    if(levelFragment != null)
			    levelFragment.stopSendingScoreAndTimer();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in release");
        }

    }

    @Override
    public void pauseLevel() {}

    /**
     * Uses the fixed title "Error".
     */
    public void showErrorMessage(String errorMessage) {
        showGameError("Error", errorMessage);
    }

    /**
     * Only the first call acts: later errors are ignored, and onRealTimeMessageReceived drops all
     * traffic from then on. Score sending and the timer stop, and the dialog's close button runs
     * exitListener, which finishes the activity.
     */
    public void showGameError(String title, String content) {
        try {
            if(isErrorShown)
                return;

            isErrorShown = true;

	        if(levelFragment != null)
		        levelFragment.stopSendingScoreAndTimer();

	        Dialogs.showDialogOnCancelCallback(this, title, content, getString(R.string.close), exitListener);

        } catch (Throwable e) {
            Logger.logException(e, "Exception in showGameError");
        }
    }
}
