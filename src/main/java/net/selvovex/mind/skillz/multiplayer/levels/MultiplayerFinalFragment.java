/*
 * Shows the result screen after a multiplayer level and runs the rematch offer. onCreateView reads
 * the finishing position and participant names from the fragment arguments, fills the header,
 * reward line and four player rows, and pays rewards. It writes a "rewards_granted" flag back into
 * the same arguments Bundle, so a rebuilt view does not pay twice. A tap on the rematch card sets
 * rematchRequested, greys the card out and calls listener.sendLevelCheck(). The owning activity
 * drives the 15-second countdown through startCountdownIfNeeded, stopCountdown and
 * onRematchExpired. setListener must be called before the win path or the buttons run, because
 * both read the listener.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.multiplayer.activities.MultiPlayerLevelActivity;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelScreenFragment;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.Logger;

public class MultiplayerFinalFragment extends LevelScreenFragment
{
	private View rootView;
	private MultiPlayerLevelActivity listener;
    private TextView[] playerTextViews;
    private TextView textUp, textDown, rematchTextView;
    private View rematchCardView;
    private CountDownTimer countDownTimer;
    private boolean rematchRequested;

    private int disabledColor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// The inflated view is cached across onCreateView calls, so inflating and wiring
			// happen once while every text below is reset on each call.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.multiplayer_fragment_final, container, false);
                initViews(rootView);
			}
            for(int i = 0; i < playerTextViews.length; i++)
            {
                playerTextViews[i].setText("");
            }
            textUp.setText("");
            textDown.setText("");
            // Keys read: "textup" (position, -1 if absent), "textmiddle" (draw text),
            // "rewards_granted" and "PARTICIPANTS_LIST".
            Bundle args = getArguments();
            for(TextView textView : playerTextViews)
            {
                textView.setText("");
            }
            // Position encoding: -1 means failed, 0 a draw, 1 a win, and any other value is a
            // placing. For example, 3 is shown through your_position_format and earns +2.
            int position = args.getInt("textup", -1);
            boolean rewardsGranted = args.getBoolean("rewards_granted", false);
            // The flag is stored before the branch runs, while the value read just above still
            // holds the earlier state. The first call pays the reward and every later call with
            // the same Bundle skips it.
            args.putBoolean("rewards_granted", true);
            if(position == -1)
            {
                textUp.setText(getString(R.string.you_failed_upper));
            }else if(position == 0)
            {
                textUp.setText(getString(R.string.its_a_draw));
                // On a draw the middle text goes into the first player row, but the participant
                // loop below overwrites that row whenever a list is present.
                playerTextViews[0].setText(args.getString("textmiddle", ""));
                playerTextViews[0].requestLayout();
            }else if(position == 1)
            {
                textUp.setText(getString(R.string.you_won));
                // A win grants 5 brains and any other placed position grants 2, each submitted
                // right away, once per result.
                textDown.setText("+5 Brains");
                if(!rewardsGranted)
                {
                BrainsWallet.addBrains(5);
                GoogleApiManager.submitBrains();
                GoogleApiManager.submitNewWon();
                GoogleApiManager.reloadPlayerAccount();
                GoogleApiManager.recordLevelWon(listener.getLevel()+"");
                }
            }else
            {
                textUp.setText(String.format(getString(R.string.your_position_format), position));
                textDown.setText("+2 Brains");
                if(!rewardsGranted)
                {
                BrainsWallet.addBrains(2);
                GoogleApiManager.submitBrains();
                GoogleApiManager.reloadPlayerAccount();
                }

            }
            String[] participants = args.getStringArray("PARTICIPANTS_LIST");
            if (participants != null)
            {
                // The beginner achievement is tied to a win in a four-player match only.
                if(position == 1 && participants.length == 4)
                {
                    GoogleApiManager.unlockBeginnerAchievement();
                }
                // Relies on at most four names, the number of rows created in initViews.
                for (int i = 0; i < participants.length; i++)
                {
                    playerTextViews[i].setText(participants[i]);
                }
            }
            // Each new result screen starts with no pending request and an enabled rematch card.
            rematchRequested = false;

            enableRematch();

		}catch (Throwable t)
		{
			Logger.reportException(t,"onCreateView MultiPlayerFinalFragment", true);
		}
		return rootView;
	}

	@Override
	public void onRelease()
	{
        // Cancelling the timer here stops onTick and onFinish from touching views after release.
        listener = null;
        rootView = null;
        textUp = null;
        textDown = null;
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onPauseBlocked() {

    }

    @Override
    public void onLevelStop() {

    }

    private void initViews(final View v)
    {
        // Read once here and reused by disableRematch to grey out the rematch text.
        disabledColor = ColorUtils.getColor(R.color.grey_border);

        // Exactly four player rows exist. They are looked up by fixed ids and indexed 0 to 3 in
        // on-screen order.
        playerTextViews = new TextView[4];
        TextView textView = (TextView) v.findViewById(R.id.text_view_player_1);
        textView.setVisibility(View.VISIBLE);
        textView.setTypeface(AppPreferences.font);
        playerTextViews[0] = textView;

        textView = (TextView) v.findViewById(R.id.text_view_player_2);
        textView.setVisibility(View.VISIBLE);
        textView.setTypeface(AppPreferences.font);
        playerTextViews[1] = textView;

        textView = (TextView) v.findViewById(R.id.text_view_player_3);
        textView.setVisibility(View.VISIBLE);
        textView.setTypeface(AppPreferences.font);
        playerTextViews[2] = textView;

        textView = (TextView) v.findViewById(R.id.text_view_player_4);
        textView.setVisibility(View.VISIBLE);
        textView.setTypeface(AppPreferences.font);
        playerTextViews[3] = textView;
        textUp = (TextView) v.findViewById(R.id.textViewUp);
        if (textUp != null)
        {
            textUp.setVisibility(View.VISIBLE);
            textUp.setTypeface(AppPreferences.font);
        }
        textDown = (TextView) v.findViewById(R.id.textViewDown);
        if (textDown != null)
        {
            textDown.setVisibility(View.VISIBLE);
            textDown.setTypeface(AppPreferences.font);
        }

        rematchTextView = (TextView) v.findViewById(R.id.rematch_text_view);
        if (rematchTextView != null)
        {
            rematchTextView.setVisibility(View.VISIBLE);
            rematchTextView.setTypeface(AppPreferences.font);
        }
        textView = (TextView) v.findViewById(R.id.main_menu_text_view);
        if (textView != null)
        {
            textView.setVisibility(View.VISIBLE);
            textView.setTypeface(AppPreferences.font);
        }

        rematchCardView = v.findViewById(R.id.rematch_card_view);
        // The main-menu card is not kept as a field, so only the rematch card can be enabled or
        // disabled later.
        v.findViewById(R.id.rematch_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                requestRematch();
            }

        });
        v.findViewById(R.id.main_menu_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                returnToMainMenu();
            }

        });
    }

    /**
     * Leaving goes through the activity's back handling. If the listener has already been
     * released, the tap does nothing.
     */
    private void returnToMainMenu()
    {
        if(listener != null)
        {
            listener.onBackPressed();
        }
    }

    /**
     * The change is posted to the card's message queue and applied later. The isAdded check skips
     * it if the fragment was detached in the meantime. The text goes back to the plain rematch
     * label, replacing any countdown text.
     */
    private void disableRematch()
    {
        rematchCardView.post(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    if(!isAdded()) return;
                    rematchCardView.setEnabled(false);
                    rematchTextView.setText(getString(R.string.rematch));
                    rematchTextView.setEnabled(false);
                    rematchTextView.setTextColor(disabledColor);
                }catch (Throwable t)
                {
                    Logger.logException(t, "disableRematch in MultiPlayerFinalFragment");
                }
            }
        });
    }

    private void enableRematch()
    {
        // Same posting and isAdded guard as disableRematch, restoring white text and a clickable
        // card.
        rematchCardView.post(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    if(!isAdded()) return;
                    rematchCardView.setEnabled(true);
                    rematchTextView.setEnabled(true);
                    rematchTextView.setTextColor(ColorUtils.white);
                    rematchTextView.setText(getString(R.string.rematch));
                }catch (Throwable t)
                {
                    Logger.logException(t, "enableRematch in MultiPlayerFinalFragment");
                }
            }
        });
    }

    /**
     * Setting the flag before the timer's next tick switches its label from the rematch format to
     * the waiting format. It also makes onFinish show the refused dialog.
     */
    private void requestRematch()
    {
        try
        {
            rematchRequested = true;
            disableRematch();

            listener.sendLevelCheck();

        }catch (Throwable t)
        {
            Logger.logException(t, "Exception in retryClicked in MultiPLayerFInalFragment");
        }
    }

    private void showPlayersRefusedDialog()
    {
        try
        {
            // Any failure while showing the dialog is logged and swallowed, for example when the
            // fragment no longer has an activity or resources.
            Dialogs.showMessageDialog(getActivity(), getString(R.string.no_players_to_rematch),
                    getString(R.string.other_players_refused_rematch));
        }catch (Throwable t)
        {
            Logger.logException(t, "Exception in showPlayersRefusedDialog() in MultiplayerFinalFragment");
        }
    }

    private void startRematchCountDown()
    {
        try
        {
            // Counts down 15 s with a tick every 1 s. The shown seconds use integer division, so
            // 14 980 ms remaining displays 14.
            countDownTimer = new CountDownTimer(15000, 1000) {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    try
                    {
                        if (rematchRequested)
                        {
                            rematchTextView.setText(String.format(getString(R.string.waiting_format),
                                    millisUntilFinished / 1000));
                        } else
                        {
                            rematchTextView.setText(String.format(getString(R.string.rematch_format),
                                    millisUntilFinished / 1000));
                        }
                    } catch (Throwable e)
                    {
                        Logger.logException(e, "onTick in startRematchCountDown in MultiPLayerFInalFragment");
                    }
                }

                // When time runs out the card is greyed out either way. The refused dialog appears
                // only if this player had asked for a rematch.
                @Override
                public void onFinish()
                {
                    disableRematch();
                    if(rematchRequested)
                    {
                        showPlayersRefusedDialog();
                    }

                }
            }.start();
        }catch (Throwable t)
        {
            Logger.logException(t, "startRematchCountDown in MultiPlayerFinalFragment");
        }

    }

    /**
     * Starts a timer only while the field is null. stopCountdown and onRelease null it, but a
     * timer that finished or was cancelled by onRematchExpired stays set, so later calls do
     * nothing.
     */
    public void startCountdownIfNeeded()
    {
        if (countDownTimer == null)
        {
            startRematchCountDown();
        }
    }

    public void setListener(MultiPlayerLevelActivity multiPlayerLevelActivity) {
        this.listener = multiPlayerLevelActivity;
    }

    /**
     * Cancels the countdown without changing the rematch card, and nulls the field so a new
     * countdown can be started.
     */
    public void stopCountdown() {
        try
        {
            if(countDownTimer == null) return;
            countDownTimer.cancel();
            countDownTimer = null;
        }catch (Throwable t)
        {
            Logger.logException(t, "error in stopCountdown MultiPLayerFInalFragment");
        }
    }

    /**
     * Ends the offer at once: the timer is cancelled but kept in the field, the card is disabled,
     * and the refused dialog is shown whether or not this player had requested.
     */
    public void onRematchExpired()
    {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        disableRematch();
        showPlayersRefusedDialog();
    }
}
