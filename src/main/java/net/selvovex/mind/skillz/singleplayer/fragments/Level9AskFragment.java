/*
 * Shows one picture picked by an index argument and a round label, lets the player type a count on
 * a numpad, and sends that count with the elapsed ticks to the host through onFragmentAction. A
 * Timer counts ticks up to a fixed 500 and fills the progress bar as it goes. Reaching 500 sends
 * -1 on the UI thread. The OK card and the timeout both send through submitCount. The shared
 * roundEnded flag makes each path stop once the round has ended. onStart clears the entry and
 * restarts from zero, and onPauseBlocked resumes from the current tick count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Answer screen for the counting level. It collects a number on a numpad and reports it, with the
 * elapsed ticks, through onFragmentAction.
 */
public class Level9AskFragment extends BaseLevelFragment {

    private ImageView drawableImageView;
    private TextView roundTextView;

    /**
     * Replaced on each startTimer call; reset, onLevelStop and onRelease cancel it.
     */
    private Timer countdownTimer;
    private EditText countsEditText;

    private ArrayList<Integer> roundDrawableIds;

    /**
     * A drawable resource id taken from roundDrawableIds, not an index.
     */
    private int selectedDrawableId;

    public Level9AskFragment() {

    }

    /**
     * Handles only CardView children, and reads the TextView at child index 0 for every card,
     * including OK and Del. There is no length cap, so a long entry such as "99999999999"
     * overflows int and is sent as -1.
     */
    private void onNumpadClicked(View button) {
        try {
            if (!(button instanceof CardView)) {
                return;
            }
            String number = "" + ((TextView) ((CardView) button).getChildAt(0)).getText();
            String countsString = "" + countsEditText.getText();
            try {
                if (button.getId() == R.id.cardOK) {
                    if (!roundEnded) {
                        submitCount(countsString);
                    }
                } else if (button.getId() == R.id.cardDel) {
                    if (countsString.length() > 0) {
                        // Drops the last digit, so "42" becomes "4"; an empty entry is left as it
                        // is.
                        countsEditText.setText(countsString.substring(0, countsString.length() - 1));
                    }
                } else {
                    // Any other card appends its label, so "4" followed by "2" gives "42".
                    countsString += number;
                    countsEditText.setText(countsString);
                }
            } catch (Throwable t) {
                Logger.logException(t, "Exception in clickedNum Level9Fragment");
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in clickedNum2 Level9Fragment");
        }
    }

    /**
     * Stars and rounds are not handled here; the answer is only passed on through the callback.
     */
    @Override
    public void calculateStars() {

    }

    @Override
    public void restartRound(boolean tryAgain) {

    }

    @Override
    public void nextRound() {

    }

    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * Stops the countdown, so no answer is sent after the level has moved on.
     */
    public void reset() {
        // This flag also makes the OK card and any still-running timer task ignore further input.
        // The null check allows a call before any timer exists.
        roundEnded = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    private void initViews() {
        roundTextView = (TextView) rootView.findViewById(R.id.text_view_round);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // The index comes from the "drawableid" argument in onCreateView, which must be in 0..4.
        // The order is the game's list (Level9Fragment, MemorySlideFragment), which sends that index.
        roundDrawableIds = new ArrayList<>(5);
        roundDrawableIds.add(R.drawable.dress_round);
        roundDrawableIds.add(R.drawable.plus_round);
        roundDrawableIds.add(R.drawable.tshirt_round);
        roundDrawableIds.add(R.drawable.camera_round);
        roundDrawableIds.add(R.drawable.clock_round);

        drawableImageView = (ImageView) rootView.findViewById(R.id.imageView2);
        drawableImageView.setVisibility(View.VISIBLE);
        countsEditText = (EditText) rootView.findViewById(R.id.counts_edit_text);

        // One listener is shared by every numpad card; the card's id decides the action.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumpadClicked(v);
            }
        };
        LinearLayout numpadLayout = (LinearLayout) rootView.findViewById(R.id.numpad);

        // The numpad is expected to be a LinearLayout of row LinearLayouts, and any other child is
        // skipped. The first button of the fourth row also gets a long press that clears the whole
        // entry.
        for (int i = 0; i < numpadLayout.getChildCount(); ++i) {
            View v = numpadLayout.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) v;
                for (int j = 0; j < rowLayout.getChildCount(); ++j) {
                    View button = rowLayout.getChildAt(j);
                    button.setOnClickListener(onClickListener);
                    if (i == 3 && j == 0) {
                        button.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                countsEditText.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it sends exactly one answer per call
     * and ends the round first.
     */
    private void submitCount(String countsText) {
        try {
            if (!isAdded()) {
                return;
            }
            // Ended and cancelled first, so a timeout cannot submit a second answer after this one.
            reset();

            Bundle bundle = new Bundle();
            int counts;
            try {
                // An empty or non-numeric entry throws here and is sent as -1, the same value the
                // timeout sends; "07" parses to 7.
                counts = Integer.parseInt(countsText);
            } catch (Exception e) {
                counts = -1;
            }
            bundle.putInt("counts", counts);
            // The time is the tick count at the moment of submission, in units of tickInterval.
            bundle.putInt("time", elapsedTicks);
            bundle.putInt("actionextra", FragmentAction.EXTRA_METHOD.getId());
            // If onRelease has already cleared callback, the resulting exception is caught and
            // logged below.
            callback.onFragmentAction(GameCallback.GameEvent.LEVEL9_COUNTS_OK, bundle);
        } catch (Throwable t) {
            Logger.logException(t, "okClicked Level9AskFragment");
        }
    }

    /**
     * Starts counting from the given tick and always uses 500 as the limit, ignoring maxTime. Each
     * call creates a new Timer. The first run has zero delay, so the first tick is counted at
     * once.
     */
    private void startTimer(final int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(500);
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // isStopped comes from the base level; either flag makes the task cancel
                    // itself without counting.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    ++Level9AskFragment.this.elapsedTicks;

                    // Starting from 0, the 500th run reaches 500, so the timeout arrives after 499
                    // tick intervals.
                    if (Level9AskFragment.this.elapsedTicks >= 500) {
                        cancel();
                        progressBar.setProgress(0);
                        // Set before posting, so an OK tap made while the post is pending is
                        // ignored by onNumpadClicked.
                        roundEnded = true;
                        // If the fragment has no activity here, the exception is caught at the
                        // outer handler and no answer is sent.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    submitCount("-1");
                                } catch (Throwable t) {
                                    Logger.logException(t, "runOnUIThread Level9AskFragment");
                                }
                            }
                        });
                    } else {
                        progressBar.setProgress(Level9AskFragment.this.elapsedTicks);
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level9AskFragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Resumes from the saved tick count, but only if a timer was created earlier.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (countdownTimer != null) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void startRound() {
        // Only shows the intro message built from the base-class texts; the timer starts in
        // onStart.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void onRelease() {
        // After release the views and callback are gone, so later clicks or timer runs end in
        // caught exceptions.
        releaseViews();
        callback = null;
        roundEnded = true;
        countsEditText = null;
        drawableImageView = null;
        roundTextView = null;
        if (roundDrawableIds != null) {
            roundDrawableIds.clear();
            roundDrawableIds = null;
        }
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        } catch (Throwable ignored) {

        }
        countdownTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once and reused, while the progress and arguments are
        // refreshed on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 95;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level9_ask, container, false);

            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // The arguments must hold "drawableid" and "round"; without them the lookups below throw.
        Bundle data = getArguments();
        selectedDrawableId = roundDrawableIds.get(data.getInt("drawableid"));
        roundTextView.setText(data.getString("round"));

        Picasso.with(getActivity()).load(selectedDrawableId).into(drawableImageView);

        return rootView;
    }

    /**
     * Every start clears the typed count, reopens the round and restarts the countdown at tick 0.
     */
    @Override
    public void onStart() {
        super.onStart();
        countsEditText.setText(null);
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both attach variants set callback only once, from whichever host implementing
        // GameCallback arrives first.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
