/*
 * Runs a five-round timed game where arithmetic expressions appear on a swipeable card stack, and
 * the player sends each card left for an even result or right for an odd one. startRound sets up
 * the round and shows its message, then nextRound builds and shuffles the cards, refreshes the
 * adapter on the UI thread and starts a fixed-rate Timer that counts ticks into the progress bar.
 * Emptying the stack records the elapsed ticks as the round score, then moves to the next round
 * or, after the last one, to star calculation. A wrong swipe or running out of time ends the round
 * and waits for a tap before the failure screen appears. The roundEnded and canContinue flags are
 * shared by the timer thread, the swipe callbacks and the click handler, and they decide which of
 * these paths still acts.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RAutoResizeTextView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.SwipeStack;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

public class SwipeMathFragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener{

	/**
	 * Only one Timer runs at a time: startTimer and prepareRound cancel the previous one before it
	 * is replaced.
	 */
	private Timer timer;

	/**
	 * Round limits are counted in ticks. The timer fires every tickInterval milliseconds, so 30000
	 * / tickInterval ticks last 30 seconds, and the five limits together make 245 seconds.
	 */
	private final int round1Time = 30000 / tickInterval;
	private final int round2Time = 65000 / tickInterval;
	private final int round3Time = 40000 / tickInterval;
	private final int round4Time = 50000 / tickInterval;
	private final int round5Time = 60000 / tickInterval;

	/**
	 * Becomes true only after the tap-to-continue animation ends. onClick uses it so a tap opens
	 * the failure screen once, and onPauseBlocked uses it so the timer is not restarted while the
	 * game waits for that tap.
	 */
	private boolean canContinue = false;

	/**
	 * Set on the UI thread when the timer reaches maxTime and cleared by showFailedScreen, which
	 * uses it to choose the time-up message over the wrong-answer message.
	 */
	private boolean timeUp;

    private SwipeStack swipeStack;
    private List<SwipeCard> cards;
    private CardAdapter adapter;

    /**
     * Overlay card that shows previousAnswer, the expression of the most recently swiped card,
     * when a wrong swipe ends the round. A null answer means nothing is shown.
     */
    private View previousCardView;
    private RAutoResizeTextView previousTextView;
    private String previousAnswer = null;
    private int cardsPerRound;


	private void showFailedScreen() {
		try {
            if(!isAdded())
                return;

            tapToContinueView.setText("");
			// timeUp is cleared as soon as it is read, so a later wrong-swipe failure does not
			// reuse the time-up message.
			if(timeUp){
				ruleText = getString(R.string.time_is_up);
				timeUp = false;
			}else {
				ruleText = getString(R.string.level80_failed);
			}
            tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);


		} catch (Throwable th) {
			Logger.logException(th, "Level71Fragment setFailedScreen");
		}
	}

	/**
	 * startTicks lets a resumed round continue from its saved count instead of from zero. The
	 * first run comes with no delay, so the count rises by one immediately.
	 */
	private void startTimer(final int startTicks){
		elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                // The task runs on the Timer's own thread and stops itself once the round has
                // ended or the level is stopped.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }

				elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

				if(elapsedTicks >= maxTime){
					cancel();
                    // At the limit the task stops itself and hands the time-up case to the UI
                    // thread. roundEnded is checked again there because a swipe can end the round
                    // in between.
                    if(roundEnded){
                        return;
                    }
                    Activity activity = getActivity();
                    if(activity == null){
                        cancel();
                        return;
                    }
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!roundEnded){
								timeUp = true;
								showTapToContinue();
							}
						}
					});
				}
			}
		}, 0, tickInterval);
	}

	/**
	 * Ends the round after a wrong swipe. It reveals the card just swiped with a rotate animation,
	 * then waits for a tap through showTapToContinue.
	 */
	private void finishRound(){
        timer.cancel();
        roundEnded = true;

        if(previousAnswer != null){
            previousCardView.setVisibility(View.VISIBLE);
            previousTextView.setText(previousAnswer);
            previousCardView.startAnimation(BaseLevelFragment.createRotateAnimation());
        }
        showTapToContinue();
    }

    private void fillAdditionCards(){
        for(int i = 0; i < cardsPerRound; i++){
            // Parity is taken from the sum. For example, 23+18 gives 41, which is odd, so the
            // card's parity is 1.
            int first = randomInt(1, 50);
            int second = randomInt(1, 50);
            cards.add(new SwipeCard(first + "+" + second, (first + second) % 2 == 0 ? 0 : 1));
        }
    }

    private void fillSubtractionCards(){
        for(int i = 0; i < cardsPerRound; i++){
            int first = randomInt(1, 50);
            // second is always larger than first, so the difference is positive. For example,
            // 57-20 gives 37, so the parity is 1.
            int second = randomInt(first + 1, 100);
            cards.add(new SwipeCard(String.valueOf(second + "-" + first), (second - first) % 2 == 0 ? 0 : 1));
        }
    }

    private void fillDivisionCards(){
        for(int i = 0; i < cardsPerRound; i++){
            // The dividend is built as a product, so the quotient is always the whole number
            // second. For example, first 4 and second 7 show "28÷4", and the quotient 7 gives
            // parity 1.
            int first = randomInt(2, 12);
            int second = randomInt(2, 10);
            cards.add(new SwipeCard(second * first + "÷" + first, second % 2 == 0 ? 0 : 1));
        }
    }

    private void bindViews() {
        previousTextView = (RAutoResizeTextView) rootView.findViewById(R.id.previous_textView);
        previousCardView = rootView.findViewById(R.id.previous_cardView);

		// Round scores are keyed by round number 1 to 5, and each value is the ticks used in that
		// round.
		roundScores = new SparseArray<>(5);

		progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);

		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		tapToContinueView = (TextView)rootView.findViewById(R.id.tap_to_continue_textView);
		tapToContinueView.setTypeface(AppPreferences.font);
		// Passed to callback.showMessage by startRound with each round's message.
		delay = 10000;

		random = new Random();
		rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);


        cards = new ArrayList<>();


		// The adapter holds the same list object as cards, so filling cards also changes what the
		// adapter shows.
		adapter = new CardAdapter(cards);
        swipeStack = (SwipeStack)rootView.findViewById(R.id.swipeStack);
        swipeStack.setAdapter(adapter);
        swipeStack.setListener(this);


		rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
		rootView.findViewById(R.id.right_arrow).setOnClickListener(this);
	}

	private void advanceOrFinish(){
		// After the final round, stars are computed from all stored round scores before the
		// success screen is shown.
		if(currentRound == totalRounds){
			calculateStars();
			callback.showSuccessScreen(getExtraMessage(), starCount);
		}else {
            startRound();
        }
	}

	/**
	 * Increments currentRound and picks that round's header, time limit and card count. It cancels
	 * and drops the timer, so nextRound must start a new one.
	 */
	private void prepareRound(){

		previousCardView.setVisibility(View.INVISIBLE);
        previousCardView.clearAnimation();
        previousAnswer = null;

        swipeStack.resetStack();

        currentRound++;
		ruleText = getString(R.string.level80_rule);
		tapToContinueText = getString(R.string.level71_rule_down);
        cards.clear();
        if(currentRound == 1){
            headerText = getLevelTitle();
			maxTime = round1Time;
            cardsPerRound = 14;
		}else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            cardsPerRound = 25;
        }else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            cardsPerRound = 12;
        }else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
            cardsPerRound = 15;
        }else {
            headerText = getString(R.string.success_congrats);
            maxTime = round5Time;
            cardsPerRound = 13;
        }

        roundText = getRoundText();
        tapToContinueView.setText("");
        canContinue = false;
        if(timer != null) {
            timer.cancel();
            timer = null;
        }


    }

	/**
	 * Both bounds are inclusive. For example, randomInt(2, 12) returns nextInt(11) + 2, which is a
	 * value from 2 to 12.
	 */
	public int randomInt(int min, int max) {
		return random.nextInt((max - min) + 1) + min;
	}
	
	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
        // Resumes the count from elapsedTicks after a pause, but only when a timer exists and the
        // round is not already waiting for a tap.
        if(timer != null && !canContinue) {
			startTimer(elapsedTicks);
		}
	}

    @Override
    public void onStackEmpty() {
        Logger.logTrace("stackEmpty");

        // Returns when the round has already ended, for example after a wrong swipe or a time-up,
        // so no score is recorded then.
        if(roundEnded)
            return;
        roundEnded = true;
        timer.cancel();
        roundScores.put(currentRound, elapsedTicks);
        advanceOrFinish();
    }

    @Override
    public void calculateStars() {
		// Fewer total ticks earn more stars. With 245 seconds in total, five stars need under 65%
		// of it, about 159 seconds, and four stars need under 72%, about 176 seconds.
		int totalTime = round1Time + round2Time + round3Time + round4Time + round5Time;
		int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        if(totalScore < totalTime*0.65){
            starCount = 5;
        }else if(totalScore < totalTime*0.72){
            starCount = 4;
        }else if(totalScore < totalTime*0.85){
            starCount = 3;
        }else if(totalScore < totalTime*0.95){
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if(starCount ==  5) {
            return super.getExtraMessage();
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try{

            // prepareRound increments currentRound, so stepping it back once replays the same
            // round. Resetting it to 0 restarts from round 1.
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound(){
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
	public void nextRound(){
        cards.clear();

        // Rounds 1 and 3 use addition, rounds 2 and 4 use subtraction, and any later round uses
        // division.
        if(currentRound == 1){
            fillAdditionCards();
        }else if(currentRound == 2){
            fillSubtractionCards();
        }else if(currentRound == 3){
            fillAdditionCards();
        }else if(currentRound == 4){
            fillSubtractionCards();
        }else {
            fillDivisionCards();
        }



        Collections.shuffle(cards);

        // The adapter refresh runs later on the UI thread, while the timer and swiping start at
        // once.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                swipeStack.resetStack();

                adapter.setCards(cards);

                adapter.notifyDataSetInvalidated();

                adapter.notifyDataSetChanged();

                swipeStack.invalidate();
                swipeStack.requestLayout();
                swipeStack.requestFocus();

                adapter.notifyDataSetChanged();
            }
        });
        // Reopens the round for the swipe callbacks and onStackEmpty.
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);

    }

    @Override
	public void passRoundWithMaximum(){
		try{
			if (roundScores != null) {
				if(currentRound == 1){
					roundScores.put(1, (int) (round1Time * 0.35));
				}else if(currentRound == 2){
					roundScores.put(2, (int) (round2Time * 0.35));
				}else if(currentRound == 3){
					roundScores.put(3, (int) (round3Time * 0.35));
				}else if(currentRound == 4){
					roundScores.put(4, (int) (round4Time * 0.35));
				}else if(currentRound == 5) {
					roundScores.put(5, (int) (round5Time * 0.35));
				}
			}
		}catch (Throwable th) {
			Logger.logException(th, "Exception in passRoundWithMaximum in Level71Fragment");
		}
	}
	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		roundEnded = true;
		wrongView = null;
        if(timer!=null) {
            timer.cancel();
        }
	}
	@Override
	public void onLevelStop() {
		super.onLevelStop();
        if(timer!=null){
            timer.cancel();
        }
	}

    @Override
    public void onViewSwipedToRight(int position) {
        try {
            // The expression is saved before the index check, so a bad position throws here and is
            // logged by the catch block.
            previousAnswer = cards.get(position).expression;
            Logger.logTrace("onViewSwipedToRight mdata.size: " + cards.size() + " position: " + position);
            // Swiping right is correct only for odd results, and any other parity ends the round.
            if(position >= 0 && cards.size() > position && cards.get(position).parity != 1){//non odd
                finishRound();
            }
        } catch (Throwable th) {
            Logger.logException(th, "onViewSwipedToRight Level71Fragment");
        }
    }

    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            previousAnswer = cards.get(position).expression;
            Logger.logTrace("onViewSwipedToLeft mdata.size: " + cards.size() + " position: " + position);
            // Swiping left is correct only for even results.
            if(position >= 0 && cards.size() > position && cards.get(position).parity != 0){//non even
                finishRound();
            }
        } catch (Throwable th) {
            Logger.logException(th, "onViewSwipedToLeft Level71Fragnebt");
        }
    }

    @Override
	public void onClick(View v) {
        if (!ClickThrottle.isIntervalElapsed()) {
            return;
        }
        // Once the round has ended, a tap only opens the failure screen, and only after the
        // tap-to-continue prompt is showing. While the round runs, the arrows swipe the top card.
        if (roundEnded) {
			if (canContinue) {
                canContinue = false;
				showFailedScreen();
			}
		} else {
			if(v.getId()==R.id.left_arrow){
                swipeStack.swipeTopViewToLeft();
            } else if(v.getId()==R.id.right_arrow){
                swipeStack.swipeTopViewToRight();
            }
		}
	}


/**
 * An inner class, because getView uses the fragment's activity to get a layout inflater.
 */
public class CardAdapter extends BaseAdapter {

    private List<SwipeCard> cards;

    public CardAdapter(List<SwipeCard> cards) {
        this.cards = cards;
    }


    @Override
    public SwipeCard getItem(int position) {
        return cards.get(position);
    }


    public void setCards(List<SwipeCard> cards){
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when it is given and inflates a new item view only when none exists.
        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().inflate(R.layout.level71_item, parent, false);
        }
        if(position < 0){
            return convertView;
        }
        ((RAutoResizeTextView) convertView.findViewById(R.id.textView)).setText(""+cards.get(position).expression);

        return convertView;
    }

}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 	Bundle savedInstanceState) {
		// The view tree and its bindings are created once and kept. Later calls only reset the
		// progress bar and handle the arguments again.
		if (rootView == null) {
			initScores();
			levelNumber = 269;
			totalRounds = 5;

			rootView = inflater.inflate(R.layout.fragment_level71, container, false);

            bindViews();

		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		handleExtra(getArguments());
		return rootView;
	}

    public static class SwipeCard {
        public String expression;
        // 0 when the result is even, 1 when it is odd
        public int parity;

        public SwipeCard(String expression, int parity) {
            this.expression = expression;
            this.parity = parity;
        }


    }

    /**
     * Disables swiping and marks the round as ended. It then plays the bounce animation and
     * enables the tap-to-continue path only when that animation finishes with the fragment still
     * attached.
     */
    public void showTapToContinue(){

        try {
            if(!isAdded())
                return;

            swipeStack.setCanSwipe(false);
            roundEnded = true;
            showWithBounce(null, new AnimationHelper.AnimationEndListener(){
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded())
                            return;
                        // With no activity the tap stays disabled, so onClick cannot open the
                        // failure screen.
                        if(getActivity() == null){
                            canContinue = false;
                            return;
                        }
                        canContinue = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropDown);
                        animationBuilder.duration(1500L);
                        animationBuilder.playOn(tapToContinueView);

                    } catch (Throwable th) {
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level71Fragment");
        }


    }


}
