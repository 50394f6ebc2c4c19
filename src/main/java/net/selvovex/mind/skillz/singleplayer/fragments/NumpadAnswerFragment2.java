/*
 * Shows one figure picked by an index from the arguments and collects a numeric answer typed on an
 * on-screen numpad, under a countdown of 500 ticks. setupViews wires each numpad key to
 * onNumpadClicked, which appends the key's label, deletes the last digit or submits; a long press
 * on one key clears the field. submitAnswer parses the text and passes it, with the elapsed ticks,
 * to the callback as a LEVEL9_COUNTS_OK event. onStart clears the field and starts the countdown,
 * and when the countdown expires an answer of -1 is submitted automatically.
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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Answer screen: the player types a count on the numpad for the shown figure.
 */
public class NumpadAnswerFragment2 extends BaseLevelFragment {

    private TextView roundLabel;

    private ImageView figureView;
    /**
     * The "drawableid" argument indexes this five-element list, so it must be 0 to 4.
     */
    private ArrayList<Integer> figureIds;
    private int figureResId;

    private EditText answerField;
    private Timer countdownTimer;

    /**
     * Only CardView keys are handled. The label comes from the card's first child, which must
     * therefore be a TextView, even for the OK and Del cards.
     */
    private void onNumpadClicked(View view) {
        try {
            if (view instanceof CardView) {
                String viewText = "" + ((TextView) ((CardView) view).getChildAt(0)).getText();
                String enteredText = "" + answerField.getText();
                try {
                    if (view.getId() == R.id.cardOK) {
                        submitAnswer(enteredText);
                    } else if (view.getId() == R.id.cardDel) {
                        // Del on an empty field does nothing.
                        if (enteredText.length() > 0) {
                            enteredText = enteredText.substring(0, enteredText.length() - 1);
                            answerField.setText(enteredText);
                        }
                    } else {
                        answerField.setText(enteredText + viewText);
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in clickedNum Level9Fragment");
                }

            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in clickedNum2 Level9Fragment");
        }
    }

    private void setupViews() {

        roundLabel = (TextView)rootView.findViewById(R.id.text_view_round);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Insertion order defines which figure each argument index maps to.
        figureIds = new ArrayList<>(5);
        figureIds.add(R.drawable.ic_figura_01);
        figureIds.add(R.drawable.ic_figura_03);
        figureIds.add(R.drawable.ic_figura_06);
        figureIds.add(R.drawable.ic_figura_08);
        figureIds.add(R.drawable.ic_figura_10);

        figureView = (ImageView) rootView.findViewById(R.id.imageView2);
        figureView.setVisibility(View.VISIBLE);

        answerField = (EditText) rootView.findViewById(R.id.counts_edit_text);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumpadClicked(view);
            }
        };


        LinearLayout numpad = (LinearLayout) rootView.findViewById(R.id.numpad);
        // Walks two levels: numpad children that are LinearLayouts count as rows, and each of
        // their children as a key; other children are skipped.
        for (int i = 0; i < numpad.getChildCount(); ++i) {
            View nextChild = numpad.getChildAt(i);
            if (nextChild instanceof LinearLayout) {
                LinearLayout innerLayout = (LinearLayout)nextChild;
                for (int j = 0; j < innerLayout.getChildCount(); ++j) {
                    View viewChild = innerLayout.getChildAt(j);
                    viewChild.setOnClickListener(clickListener);
                    // The first key of the fourth row also clears the field on long press;
                    // returning true consumes the press so the normal click does not also fire.
                    if (i == 3 && j == 0) {
                        viewChild.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                answerField.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }


    }

    /**
     * Returns early if the fragment is detached. The countdown is cancelled first so it cannot
     * auto-submit again after a manual answer.
     */
    private void submitAnswer(String enteredText) {
        try {
            if (!isAdded()) return;
            if (countdownTimer != null) countdownTimer.cancel();

            Bundle extra = new Bundle();
            // Empty, non-numeric or out-of-range input stays -1, the same value the timeout
            // submits.
            int counts = -1;
            try {
                counts = Integer.parseInt(enteredText);
            } catch (Exception ex) {
            }
            extra.putInt("counts", counts);
            // The tick count at submission is reported as the answer time.
            extra.putInt("time", elapsedTicks);
            extra.putInt("actionextra", BaseLevelFragment.FragmentAction.EXTRA_METHOD.getId());

            callback.onFragmentAction(GameCallback.GameEvent.LEVEL9_COUNTS_OK, extra);
        } catch (Throwable e) {
            Logger.logException(e, "okClicked Level9AskFragment");
        }
    }

    /**
     * Counts up from startTicks to a fixed 500 ticks, one tick per tickInterval ms, cancelling any
     * previous countdown first.
     */
    private void startTimer(int startTicks) {
        this.elapsedTicks = startTicks;
        progressBar.setMax(500);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    // At 500 ticks the bar resets, roundEnded is set so no further ticks run, and
                    // -1 is submitted on the UI thread.
                    if (elapsedTicks >= 500) {
                        cancel();
                        progressBar.setProgress(0);
                        roundEnded = true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    submitAnswer("-1");
                                } catch (Throwable e) {
                                    Logger.logException(e, "runOnUIThread Level9AskFragment");
                                }
                            }
                        });
                    } else {
                        progressBar.setProgress(elapsedTicks);
                    }
                } catch (Throwable e) {
                    // Catching here keeps an exception from ending the Timer's thread.
                    Logger.logException(e, "startTimer Level9AskFragment");
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (countdownTimer != null) {
            // Restarts the countdown from the ticks already used rather than from zero, so a
            // blocked pause does not grant extra time.
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }


    /** Stops the answer countdown; the level activity calls it when the level is reset. */
    public void reset() {
        roundEnded = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and figure list are built once; later calls only refresh the figure and round
        // label from the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 169;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level169_ask, container, false);
            setupViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        Bundle data = getArguments();
        int drawableId = data.getInt("drawableid");
        figureResId = figureIds.get(drawableId);
        String round = data.getString("round");
        roundLabel.setText(round);
        figureView.setImageResource(figureResId);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        answerField.setText(null);
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void startRound() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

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

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        answerField = null;

        figureView = null;
        roundLabel = null;

        if (figureIds != null) {
            figureIds.clear();
            figureIds = null;
        }

        try{
            if (countdownTimer != null) countdownTimer.cancel();
        } catch (Throwable ex) {

        }
        countdownTimer = null;
    }

    @Override
    public void onLevelStop() {
        // Cancels the countdown; onPauseBlocked can resume it from elapsedTicks.
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }
}
