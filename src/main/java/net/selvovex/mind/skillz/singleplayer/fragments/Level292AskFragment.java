/*
 * A timed answer screen: onCreateView shows the card picked by the "drawableid" argument and the
 * round label, and onStart clears the entry field and starts a Timer that raises elapsedTicks once
 * every tickInterval and fills the progress bar toward 500. The player types digits on a numpad
 * made of CardViews. OK parses the entry and sends it with the elapsed ticks to the callback, and
 * reaching 500 ticks submits -1 instead. The roundEnded and isStopped flags are read by the timer
 * thread on each tick to stop ticking; onLevelStop, reset and onRelease cancel the timer, and
 * onPauseBlocked restarts it from the saved tick count.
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
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level 292 step where the player enters a count for the shown card before the timer runs out.
 */
public class Level292AskFragment extends BaseLevelFragment {

    private ImageView cardImage;
    private TextView roundTextView;
    private ArrayList<Integer> cardDrawableIds;
    private EditText countsEdit;
    private int selectedDrawable;
    private Timer timer;

    private void onNumpadClicked(View v) {
        try {
            if(!(v instanceof CardView))
                return;

            // Each numpad key is a CardView whose first child is the TextView with its label; the
            // label is read for OK and Del too but only appended for digit keys.
            TextView keyTextView = (TextView)((CardView)v).getChildAt(0);

            // Concatenating with "" turns the CharSequence into a String, so entry "12" plus key
            // "3" gives "123".
            String clickedNum = "" + keyTextView.getText();
            String countsStr = "" + countsEdit.getText();
            try {
                if(v.getId() == R.id.cardOK) {
                    submitCounts( countsStr);
                } else if(v.getId() == R.id.cardDel) {
                    // Del on an empty entry does nothing; otherwise it drops the last character,
                    // turning "123" into "12".
                    if(countsStr.length() > 0)
                        countsEdit.setText(countsStr.substring(0, countsStr.length() - 1));
                } else {
                    countsEdit.setText(countsStr + clickedNum);
                }

            } catch (Throwable t) {
                Logger.logException(t ,"Exception in clickedNum Level9Fragment");
            }
        } catch (Throwable t) {
            Logger.logException(t ,"Exception in clickedNum2 Level9Fragment");
        }
    }

    private void setupViews() {
        roundTextView = rootView.findViewById(R.id.text_view_round);
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        // The order matters because the "drawableid" argument in onCreateView indexes this list,
        // so indices 0 to 4 pick these five cards.
        cardDrawableIds = new ArrayList<>(5);
        cardDrawableIds.add(R.drawable.ic_level262_card_01);
        cardDrawableIds.add(R.drawable.ic_level262_card_02);
        cardDrawableIds.add(R.drawable.ic_level262_card_03);
        cardDrawableIds.add(R.drawable.ic_level262_card_04);
        cardDrawableIds.add(R.drawable.ic_level262_card_05);

        cardImage = rootView.findViewById(R.id.imageView2);
        cardImage.setVisibility(View.VISIBLE);

        countsEdit = rootView.findViewById(R.id.counts_edit_text);

        View.OnClickListener numpadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumpadClicked(v);
            }
        };

        LinearLayout numpadMainLayout = rootView.findViewById(R.id.numpad);
        // Walks two levels, each row LinearLayout and then every key in it; direct children of the
        // numpad that are not LinearLayouts are skipped.
        for(int row = 0 ; row < numpadMainLayout.getChildCount() ; row++) {
            View numpadRowView = numpadMainLayout.getChildAt(row);
            if (numpadRowView instanceof LinearLayout) {
                LinearLayout numpadRowLayout = ((LinearLayout) numpadRowView);
                for(int col = 0 ; col < numpadRowLayout.getChildCount() ; col++) {
                    View numpadView = numpadRowLayout.getChildAt(col);
                    numpadView.setOnClickListener(numpadClickListener);
                    // The key in the fourth row, first column also clears the whole entry on a
                    // long press; returning true consumes the press, so the ordinary click handler
                    // does not run as well.
                    if(row == 3 && col == 0) {
                        numpadView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                countsEdit.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    private void submitCounts(String countsStr) {
        try {
            // A fragment no longer attached to its activity submits nothing.
            if(!isAdded()){
                return;
            }

            // Cancelling first keeps the timer from later reaching 500 ticks and sending a second
            // timeout submission for the same round.
            if(timer!=null) {
                timer.cancel();
            }

            Bundle bundle = new Bundle();
            // An entry that fails to parse, such as an empty field or a number beyond int range,
            // is sent as -1, the same value a timeout sends.
            int counts  = -1;
            try {
                counts = Integer.parseInt(countsStr);
            } catch (Exception e) {
            }

            bundle.putInt("counts", counts);
            // The elapsed tick count is reported as the answer time, in ticks rather than
            // milliseconds.
            bundle.putInt("time", elapsedTicks);
            bundle.putInt("actionextra", FragmentAction.EXTRA_METHOD.getId());
            callback.onFragmentAction(GameCallback.GameEvent.LEVEL9_COUNTS_OK, bundle);
        } catch (Throwable t) {
            Logger.logException(t, "okClicked Level9AskFragment");
        }
    }

    private void startTimer(int startTicks) {

        this.elapsedTicks = startTicks;

        // The bar is full at 500 ticks, so the whole countdown lasts 500 times tickInterval
        // milliseconds.
        progressBar.setMax(500);

        timer = new Timer();
        // The first tick runs at once, then one every tickInterval milliseconds, on the Timer's
        // own background thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    // Checked on every tick so that ending the round or stopping the level halts
                    // this task even when the timer itself was not cancelled.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    // At 500 the round times out: the task cancels itself, empties the bar and
                    // marks the round ended, so later ticks and manual submission paths see it as
                    // over.
                    if (elapsedTicks >= 500) {
                        cancel();
                        progressBar.setProgress(0);
                        roundEnded = true;
                        // submitCounts touches views and the callback, so the timeout submission
                        // is posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    submitCounts("-1");
                                } catch (Throwable th) {
                                    Logger.logException(th ,"runOnUIThread Level9AskFragment");
                                }
                            }
                        });
                    } else {
                        progressBar.setProgress(elapsedTicks);
                    }

                } catch (Throwable t) {
                    Logger.logException(t ,"startTimer Level9AskFragment");
                }
            }

        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if(timer!=null) {
            // Resumes from the stored count rather than 0; paused at 200 ticks, the player keeps
            // the remaining 300 ticks.
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void startRound() {
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is only taken from the activity when none was set already, and only if the
        // activity implements GameCallback.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback)activity;
        }
    }

    @Override
    public void nextRound() {
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any tick still in flight cancel its task.
        roundEnded = true;
        countsEdit = null;
        cardImage = null;
        roundTextView  = null;

        if(cardDrawableIds!=null) {
            cardDrawableIds.clear();
            cardDrawableIds = null;
        }

        try {
            if(timer!=null) {
                timer.cancel();
            }
        } catch (Throwable t) {
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer!=null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback)context;
        }
    }


    /** Stops the answer countdown; the level activity calls it when the level is reset. */
    public void reset() {
        // Marking the round ended also makes a tick already running stop itself on its next check.
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if(rootView==null){
            // The view is built only once; on later calls the existing rootView is reused and only
            // the progress bar, card and round text are refreshed.
            initScores();

            levelNumber = 292;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level292_ask, container, false);
            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        Bundle bundle = getArguments();
        // A missing "drawableid" falls back to index 0, the first card.
        selectedDrawable = cardDrawableIds.get(bundle.getInt("drawableid", 0));
        roundTextView.setText(bundle.getString("round"));
        cardImage.setImageResource(selectedDrawable);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start clears the previous entry, reopens the round and restarts the countdown from
        // 0.
        countsEdit.setText(null);
        roundEnded = false;

        startTimer(0);

    }

    @Override
    public void restartRound(boolean tryAgain) {

    }
}
