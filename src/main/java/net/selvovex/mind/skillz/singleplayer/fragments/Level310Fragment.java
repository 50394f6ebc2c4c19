/*
 * Runs a six-round level where two of six card images are shown with different margins, and the
 * player must tap the one tagged "1" before a tick-counted timer runs out. startRound sets the
 * round texts and hides every card. nextRound then relies on the round number this raised: it
 * shows cards 2 and 3, sizes them for that round and starts a java.util.Timer whose ticks fill the
 * progress bar. A correct tap stores the elapsed ticks as the round score and either starts the
 * next round or, after the last, turns the scores into stars. A wrong tap or a timeout marks the
 * correct card green, and the next tap reports failure; the flags roundActive, roundEnded and
 * readyToContinue, shared by the click handler, the timer thread and animation callbacks, decide
 * what a tap does.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Listens for clicks on each card's parent layout rather than on the card itself, so onClick reads
 * the card as that layout's first child.
 */
public class Level310Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The six card views in layout order; only indices 2 and 3 are ever made visible by nextRound.
     */
    private ArrayList<SquareImageView> cards;
    private TextView tapToContinueTextView;

    private Timer timer;
    /**
     * Set by the timer just before it reveals the answer, so failRound can tell a timeout from a
     * wrong tap.
     */
    private boolean timedOut;
    private boolean roundActive;
    /**
     * True once the reveal animation has finished; while it holds, any tap ends the round as
     * failed.
     */
    private boolean readyToContinue;

    /**
     * Number of timer ticks in seven seconds, since tickInterval is the timer period in
     * milliseconds; with a 50 ms tick this is 140. It is computed at construction, so tickInterval
     * must already be set and nonzero then.
     */
    private int roundTimeLimit = 7000 / tickInterval;

    private void hideCard(final SquareImageView card){
        // Shrinks the card to nothing around its centre.
        Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillBefore(false);
        animation.setDuration(120);
        // With fill-after off the card would snap back to full size, so the end listener makes it
        // invisible to keep it gone.
        animation.setFillAfter(false);
        animation.setFillEnabled(false);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                card.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        card.startAnimation(animation);
    }

    private void revealCorrectCard() {
        try {
            // Clearing roundActive and setting roundEnded first stops the timer task and further
            // card taps from acting on this round.
            roundActive = false;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The animation can end after the fragment is detached, in which case
                        // nothing more is done.
                        if(!isAdded()){
                            return;
                        }
                        postTapToContinue(0);

                        if (getActivity() == null) {
                            readyToContinue = false;
                            return;
                        }

                        // Only from here on does a tap lead to failRound instead of being checked
                        // as a card choice.
                        readyToContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

            for(SquareImageView view: cards){
                // The correct card is the one whose tag parses to 1; the loop stops at the first
                // such card and tints it green.
                if(view.getTag() != null && !view.getTag().toString().isEmpty() && Integer.parseInt(view.getTag().toString()) == 1){
                    view.setColorFilter(AppUtils.ColorUtils.greenBg);
                    return;
                }
            }
        }catch (Throwable t){}
    }

    private void bindViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3f, 3f, 3f, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Per-round scores keyed by round number, starting at 1.
        roundScores = new SparseArray<>(2);
        cards = new ArrayList<>(24);
        random = new Random();

        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add((SquareImageView) rootView.findViewById(R.id.card3));
        cards.add((SquareImageView) rootView.findViewById(R.id.card4));
        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add((SquareImageView) rootView.findViewById(R.id.card6));

        for(SquareImageView view: cards){
            // Each card must sit directly inside a PercentRelativeLayout, since the cast here and
            // getChildAt(0) in onClick depend on it.
            PercentRelativeLayout percentRelativeLayout = (PercentRelativeLayout) view.getParent();
            percentRelativeLayout.setOnClickListener(this);
        }

        progressBar = rootView.findViewById(R.id.timeProgressBar);
    }

    private void setupNextRound() {
        timedOut = false;
        roundActive = true;
        // Moves to the next round; restartRound lowers currentRound beforehand when a round is
        // being replayed.
        currentRound++;
        progressBar.setProgress(0);

        wrongView.setVisibility(View.INVISIBLE);
        maxTime = roundTimeLimit;

        // Odd rounds show the first rule and even rounds the second, matching nextRound, where the
        // tagged card gets smaller margins than the other card in odd rounds and larger ones in
        // even rounds.
        if (currentRound % 2 != 0) {
            if (currentRound == 1) {
                // Only the very first round shows the level title; later odd rounds open with the
                // success text.
                headerText = getLevelTitle();
            } else {
                headerText = getString(R.string.success_congrats);
            }
            ruleText = getString(R.string.level281_rule1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            for(SquareImageView view: cards){
                view.setVisibility(View.INVISIBLE);
                view.setImageResource(R.drawable.brain);
                view.clearColorFilter();
            }
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level281_rule2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            for(SquareImageView view: cards){
                view.setVisibility(View.INVISIBLE);
                view.setImageResource(R.drawable.brain);
                view.clearColorFilter();
            }
        }

        tapToContinueTextView.setText("");
        // Clears a leftover ready state so the first tap of the new round is treated as a card
        // choice.
        readyToContinue = false;
    }

    private void refreshCards(){
        // Forces every card to be measured and drawn again after a click changed tags, visibility
        // or tint.
        for(int i=0;i<cards.size();i++){
            SquareImageView view = cards.get(i);
            view.requestLayout();
            view.invalidate();
        }
    }

    private void startTimer(int startTick) {
        timedOut = false;
        // A nonzero start lets onPauseBlocked resume the progress where it stopped instead of
        // restarting at zero.
        elapsedTicks = startTick;
        progressBar.setMax(maxTime);

        // A new Timer is created on every call, so the previous one is cancelled first.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's own thread, so it checks the shared flags on each
                // tick and stops itself once the round is over or the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // The timeout fires on the first tick past maxTime; with maxTime 140 that is tick
                // 141.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because a correct tap may have
                                // ended the round between the tick and this runnable.
                                if (!roundEnded) {
                                    timedOut = true;
                                    revealCorrectCard();
                                }
                            }
                        });
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    private void failRound() {
        roundEnded = true;
        readyToContinue = false;
        int errorText = R.string.you_tapped_wrong_image;
        // A timeout overrides the wrong-image message, since revealCorrectCard runs in both cases.
        if (timedOut) {
            errorText = R.string.time_is_up;
        }

        callback.showFailed(getString(R.string.you_failed_upper), getString(errorText), "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Only an unfinished round resumes its timer, continuing from the ticks already counted.
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // The worst total is the full limit in every one of the six rounds; with a 140-tick limit
        // that is 840.
        int sum = roundTimeLimit * 6;
        // Lower tick totals mean faster answers; with a sum of 840, totals below 646.8 give five
        // stars, below 705.6 four, below 756 three, below 798 two, and anything else one.
        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5) + roundScores.get(6);

        starCount = 1;
        if (totalTicks < sum * 0.77) {
            starCount = 5;
        } else if (totalTicks < sum * 0.84) {
            starCount = 4;
        } else if (totalTicks < sum * 0.90) {
            starCount = 3;
        } else if (totalTicks < sum * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Lowering the round here makes setupNextRound's increment land on the same round
                // again, while a fresh start begins again at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            if (readyToContinue) {
                readyToContinue = false;
            }
            startRound();
        } catch (Throwable throwable) {
            Log.w("me2", "button_back_clicked :\n" + throwable.getMessage());
        }
    }

    @Override
    public void startRound() {
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText,delay);
    }

    @Override
    public void nextRound() {
        // Resets all six cards to hidden, plain and untagged as wrong before the two cards for
        // this round are set up.
        for(int i=0;i<cards.size();i++){
            SquareImageView view = cards.get(i);
            view.setVisibility(View.INVISIBLE);
            view.clearColorFilter();
            view.setImageResource(R.drawable.brain);
            view.setTag("0");
        }

        SquareImageView imageView = cards.get(2);
        imageView.setVisibility(View.VISIBLE);
        imageView.clearColorFilter();
        imageView.setTag("0");
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) imageView.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo layoutInfo = layoutParams.getPercentLayoutInfo();

        SquareImageView imageView2 = cards.get(3);
        imageView2.setVisibility(View.VISIBLE);
        imageView2.clearColorFilter();
        imageView2.setTag("1");
        PercentRelativeLayout.LayoutParams layoutParams2 = (PercentRelativeLayout.LayoutParams) imageView2.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo layoutInfo2 = layoutParams2.getPercentLayoutInfo();

        // Margin percentages for the two visible cards by round; the card that gets i is the
        // correct one, and any round past 5 uses the last pair.
        float i = 0;
        float j = 0;
        if(currentRound ==1 ){
            i = 0.1120f;
            j = 0.1255f;
        }else if(currentRound ==2 ){
            i = 0.0680f;
            j = 0.0500f;
        }else if(currentRound ==3 ){
            i = 0.2004f;
            j = 0.2100f;
        }else if(currentRound ==4 ){
            i = 0.1509f;
            j = 0.1400f;
        }else if(currentRound ==5 ){
            i = 0.2205f;
            j = 0.2329f;
        }else{
            i = 0.2550f;
            j = 0.2486f;
        }

        // The card that gets margin i is tagged "1" and is the one to tap
        if(AppUtils.RandomUtils.nextBoolean()){
            // Setting all four margins to the same percentage keeps the card centred in its parent
            // while changing its size; requestLayout is needed for the new percentages to take
            // effect.
            layoutInfo.leftMarginPercent = layoutInfo.rightMarginPercent = layoutInfo.topMarginPercent = layoutInfo.bottomMarginPercent = i;
            imageView.setTag("1");
            imageView.requestLayout();
            imageView.invalidate();

            layoutInfo2.leftMarginPercent = layoutInfo2.rightMarginPercent = layoutInfo2.topMarginPercent = layoutInfo2.bottomMarginPercent = j;
            imageView2.requestLayout();
            imageView2.invalidate();
            imageView2.setTag("0");
        }else{
            layoutInfo.leftMarginPercent = layoutInfo.rightMarginPercent = layoutInfo.topMarginPercent = layoutInfo.bottomMarginPercent = j;
            imageView.setTag("0");
            imageView.requestLayout();
            imageView.invalidate();

            layoutInfo2.leftMarginPercent = layoutInfo2.rightMarginPercent = layoutInfo2.topMarginPercent = layoutInfo2.bottomMarginPercent = i;
            imageView2.requestLayout();
            imageView2.invalidate();
            imageView2.setTag("1");
        }


        // Reopens the round only after the tags are in place, so an early tap cannot read stale
        // tags.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Stores 76% of the limit, just under the 77% five-star threshold; with a 140-tick
                // limit each such round scores 106, and six of them total 636, below 646.8.
                roundScores.put(currentRound, (int)(roundTimeLimit * 0.76));
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops references to views, callback and cards, and cancels the timer so no tick runs
        // against the released fragment.
        releaseViews();
        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards != null) {
            cards.clear();
        }
        cards = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancels the running timer; onPauseBlocked starts a new one from elapsedTicks if the
        // round is still active.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        try{
            // After a reveal, any tap, even on the correct card, moves on to the failure screen.
            if (readyToContinue) {
                failRound();
            }else if (roundActive) {
                // Ignores taps that arrive after the round was decided but before roundActive was
                // cleared.
                if(roundEnded){
                    return;
                }
                if (v instanceof PercentRelativeLayout) {
                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout percentRelativeLayout = (PercentRelativeLayout) v;
                    SquareImageView imageView = (SquareImageView) percentRelativeLayout.getChildAt(0);
                    try {
                        // A null tag marks a card that was already tapped correctly, which stops
                        // the same card being counted twice.
                        if(imageView.getTag() == null){
                            return;
                        }
                        int numberClicked = Integer.parseInt(imageView.getTag().toString());
                        Logger.logTrace("numberClicked: " + numberClicked);
                        if (numberClicked == 1) {
                            hideCard(imageView);
                            percentRelativeLayout.invalidate();
                            imageView.setTag(null);
                            roundActive = false;
                            roundEnded = true;
                            timer.cancel();
                            // The score is the number of ticks elapsed when the correct card was
                            // tapped, so faster rounds score lower.
                            roundScores.put(currentRound, elapsedTicks);
                            if (currentRound >= totalRounds) {
                                calculateStars();

                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                // Starts the next round's message; the cards for it are laid out
                                // later by nextRound.
                                startRound();
                            }
                        } else {
                            timer.cancel();
                            // Tints the wrongly tapped card black before the correct one is tinted
                            // green.
                            imageView.setColorFilter(AppUtils.ColorUtils.black);
                            revealCorrectCard();
                        }
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception1 in onClick in Level62Fragment");
                    }
                }
            }
            refreshCards();
        }catch (Throwable t){
            Logger.logException(t, "Exception2 in onClick in Level62Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and bound only once, so a reused fragment keeps its cards and
        // scores while the progress bar is still reset below.
        if (rootView == null) {
            initScores();
            levelNumber = 310;
            totalRounds=6;
            rootView = inflater.inflate(R.layout.fragment_level310, container, false);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
