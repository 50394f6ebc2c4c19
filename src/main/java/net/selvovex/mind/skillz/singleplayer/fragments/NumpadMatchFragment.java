/*
 * Runs a timed four-round number quiz in which each round loads a list of images, each paired with
 * an integer answer, and the player types the number for each image on an on-screen numpad.
 * startRound calls setupRules, which advances currentRound, fills items and sets the tick budget,
 * and then asks the callback to show the round message. nextRound shuffles the items, starts the
 * tick timer and shows the first image. Each OK press goes through checkAnswer, which either
 * slides in the next image, finishes the round, or calls showWrongAnswer. The flags roundEnded,
 * animating, waitingForTap and timedOut are shared by the click handlers, the animation listeners
 * and the timer thread, and decide which of these paths a tap or tick may take.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class NumpadMatchFragment extends BaseLevelFragment implements View.OnClickListener {

	private EditText answerEdit;
	/**
	 * Answer pool for the current round, refilled by setupRules and shuffled by nextRound; only
	 * indices 0 through lastIndex are ever shown.
	 */
	private final List<QuizItem> items = new ArrayList<QuizItem>();
    /**
     * Per-round time limits in timer ticks, so the millisecond budget is divided by the tick
     * length; a 100 ms tick, for example, gives 280 ticks for rounds 1 and 2 and 350 for rounds 3
     * and 4. They also serve as the per-round maximum in scoring.
     */
    private final int maxScoreRound1 = 28000/tickInterval;
    private final int maxScoreRound2 = 28000/tickInterval;
    private final int maxScoreRound3 = 35000/tickInterval;
    private final int maxScoreRound4 = 35000/tickInterval;
	/**
	 * Replaced on every startTimer call; its task runs off the UI thread and stops itself once
	 * roundEnded or isStopped is set.
	 */
	private Timer timer;

	private TextView askTextView;

    private TextView correctAnswerText;
    private TextView tapToContinueTextView;
    private TextView currentItemText;
    private View symbolLayout;
    private Level68View symbolView;
    /**
     * Index of the last item the player must answer this round, so a round shows lastIndex + 1
     * images: 5 in round 1 and 6 in rounds 2 to 4.
     */
    private int lastIndex;
    /**
     * Starts at -1 after setupRules so that the first nextItem call moves it to 0.
     */
    private int currentIndex;

    /**
     * True while an item swap is sliding, which makes checkAnswer ignore OK presses until the new
     * image has fully entered.
     */
    private boolean animating;
    /**
     * Set by the timer when the budget runs out, so the failed screen reports the timeout instead
     * of the typed answer; showFailedScreen clears it again.
     */
    private boolean timedOut;
    /**
     * Set once the wrong-answer animation has finished; from then on any tap, on the root view or
     * on the numpad, opens the failed screen.
     */
    private boolean waitingForTap;

    /**
     * Pairs the drawable shown to the player with the integer that must be typed for it.
     */
    class QuizItem {
        public int imageRes;
        public int answer;

        public QuizItem(int imageRes, int answer) {
            this.imageRes = imageRes;
            this.answer = answer;
        }
    }

    /**
     * Numpad handler: after a wrong answer the first tap goes to the failed screen, and while the
     * round is over every other key is ignored.
     */
    private void onNumpadClick(View view) {

        if (waitingForTap) {
            showFailedScreen();
            return;
        }

        if (roundEnded) return;

        // Only keys wrapped in a CardView count, and each one is expected to hold its label
        // TextView as its first child.
        if (!(view instanceof CardView)) return;

        CardView card = (CardView)view;
        TextView childTextView = (TextView)card.getChildAt(0);
        String numPadBtnText;
        numPadBtnText = childTextView.getText()+"";
        String editTextCur;
        editTextCur = ""+answerEdit.getText();


        // The OK key submits, the delete key drops the last character (nothing happens on empty
        // input), and every other key appends its label, so "4" then "2" builds "42".
        try {
            if (view.getId() == R.id.cardOK) {
                checkAnswer();
            } else if (view.getId() == R.id.cardDel) {
                if (editTextCur.length() > 0)
                    answerEdit.setText(editTextCur
                            .substring(0, editTextCur.length() - 1));
            } else {
                answerEdit.setText(editTextCur + numPadBtnText);
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in clickedNum Level57Fragment");
        }
    }

    /**
     * Slides the image in from one parent width to the right over 250 ms, slowing down, and
     * fillAfter keeps it in its final place.
     */
    private Animation createEnterAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }



    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and its setup are built only once; when the fragment view is recreated, the
		// cached rootView is reused and only the progress bar is reset.
		if (rootView == null) {
            initScores();
			levelNumber = 253;
			totalRounds = 4;
			
			rootView = inflater.inflate(R.layout.fragment_level122, container, false);
			// Taps on the bare root view reach onClick, which only acts after a wrong answer.
			rootView.setOnClickListener(this);
            initViews();
		}
		
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		
		handleExtra(getArguments());
		
		return rootView;
	}

	/**
	 * Finds the views the level needs and wires every key in each row-layout child of the numpad
	 * to onNumpadClick.
	 */
	private void initViews() {
        TextView questionTextView = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(questionTextView);
        currentItemText = questionTextView;
        answerEdit = rootView.findViewById(R.id.editText);
        wrongView = rootView.findViewById(R.id.viewWrong);
        symbolView = rootView.findViewById(R.id.symbolItem);
        symbolLayout = rootView.findViewById(R.id.symbolLayout);

		// Assigns the inherited progressBar and random fields, which the timer and other shared
		// code read.
		random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
		askTextView = (TextView) rootView.findViewById(R.id.textViewAsk);
		if (askTextView != null) askTextView.setTypeface(AppPreferences.font);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        correctAnswerText = rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerText.setTypeface(AppPreferences.font);
        
        LinearLayout numpad = (LinearLayout) rootView.findViewById(R.id.numpad);
        View.OnClickListener numpadClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                onNumpadClick(view);
            }
        };
		
		for (int i = 0; i < numpad.getChildCount(); i++) {
			View child = numpad.getChildAt(i);
			if (child instanceof LinearLayout) {
				
				LinearLayout rowLayout = (LinearLayout) child;
				for (int j = 0; j < rowLayout.getChildCount(); j++) {
					View keyView = rowLayout.getChildAt(j);
					keyView.setOnClickListener(numpadClickListener);
					// long press on the first key of the fourth row clears the input
					if (i == 3 && j == 0) {
						keyView.setOnLongClickListener(new View.OnLongClickListener() {
							public boolean onLongClick(View view) {
								answerEdit.setText("");
								return true;
							}
						});
					}
				}
			}
		}
	}

	
	@Override
	public void startRound() {
		setupRules();
		
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			if (tryAgain) {
				currentRound--;
			} else {
				currentRound = 0;
			}
			roundEnded = false;
			startRound();
		} catch (Throwable e) {
			Logger.logException(e, "Exception in initForTryAgain:");
		}

	}

    /**
     * Clears the typed input and then shows the image at the next index. The counter reads as
     * current over total, so currentIndex 0 with lastIndex 4 shows "1 \ 5".
     */
    private void nextItem() {
        try {
            answerEdit.setText("");
			answerEdit.clearComposingText();
			if (!isAdded()) return;
			currentIndex++;
			if (getActivity() == null) return;
			symbolView.clearAnimation();
            symbolView.setImageResource(items.get(currentIndex).imageRes);
			currentItemText.setText(currentIndex + 1 + " \\ " + (lastIndex+1));
        } catch (Throwable t) {
            Logger.logException(t, "Level122Fragment nextItem");
        }
	}
	
	/**
	 * Resets the per-round flags, moves to the next round and loads its items, item count and tick
	 * budget; the header is the level title only in round 1.
	 */
	private void setupRules() {
		try {
			roundEnded = false;
            waitingForTap = false;
            animating = false;
			currentRound++;

            currentIndex = -1;
			tapToContinueTextView.setVisibility(View.INVISIBLE);
            tapToContinueTextView.setText("");
            wrongView.setVisibility(View.INVISIBLE);
			correctAnswerText.setVisibility(View.INVISIBLE);

            tapToContinueText = getString(R.string.level33_tap_to_continue);
			ruleText = getString(R.string.level68_rule);
			askTextView.setText(getString(R.string.level68_rule));
			// Each list holds at least six entries (20, 18, 20 and 13 for rounds 1 to 4), which is
			// enough for lastIndex 4 or 5, so nextItem stays inside the list.
			items.clear();

            if (currentRound == 1) {
                this.lastIndex = 4;
				headerText = getLevelTitle();
				maxTime = maxScoreRound1;
                items.add(new QuizItem(R.drawable.ic_l122_36_orange, 36));
                items.add(new QuizItem(R.drawable.ic_l122_36_dark_green, 36));
                items.add(new QuizItem(R.drawable.ic_l122_39_orange, 39));
                items.add(new QuizItem(R.drawable.ic_l122_39_dark_green, 39));
                items.add(new QuizItem(R.drawable.ic_l122_55_orange, 55));
                items.add(new QuizItem(R.drawable.ic_l122_55_dark_green, 55));
                items.add(new QuizItem(R.drawable.ic_l122_65_orange, 65));
                items.add(new QuizItem(R.drawable.ic_l122_65_dark_green, 65));
                items.add(new QuizItem(R.drawable.ic_l122_66_orange, 66));
                items.add(new QuizItem(R.drawable.ic_l122_66_dark_green, 66));
                items.add(new QuizItem(R.drawable.ic_l122_78_orange, 78));
                items.add(new QuizItem(R.drawable.ic_l122_78_dark_green, 78));
                items.add(new QuizItem(R.drawable.ic_l122_83_orange, 83));
                items.add(new QuizItem(R.drawable.ic_l122_83_dark_green, 83));
                items.add(new QuizItem(R.drawable.ic_l122_87_orange, 87));
                items.add(new QuizItem(R.drawable.ic_l122_87_dark_green, 87));
                items.add(new QuizItem(R.drawable.ic_l122_93_orange, 93));
                items.add(new QuizItem(R.drawable.ic_l122_93_dark_green, 93));
                items.add(new QuizItem(R.drawable.ic_l122_96_orange, 96));
                items.add(new QuizItem(R.drawable.ic_l122_96_dark_green, 96));
            } else if (currentRound == 2) {
				lastIndex = 5;
				headerText = getString(R.string.success_congrats);
				maxTime = maxScoreRound2;
                items.add(new QuizItem(R.drawable.ic_l122_36_blue, 36));
                items.add(new QuizItem(R.drawable.ic_l122_39_blue, 39));
                items.add(new QuizItem(R.drawable.ic_l122_39_brown, 39));
                items.add(new QuizItem(R.drawable.ic_l122_55_blue, 55));
                items.add(new QuizItem(R.drawable.ic_l122_55_brown, 55));
                items.add(new QuizItem(R.drawable.ic_l122_65_blue, 65));
                items.add(new QuizItem(R.drawable.ic_l122_65_brown, 65));
                items.add(new QuizItem(R.drawable.ic_l122_66_blue, 66));
                items.add(new QuizItem(R.drawable.ic_l122_66_brown, 66));
                items.add(new QuizItem(R.drawable.ic_l122_78_blue, 78));
                items.add(new QuizItem(R.drawable.ic_l122_78_brown, 78));
                items.add(new QuizItem(R.drawable.ic_l122_83_blue, 83));
                items.add(new QuizItem(R.drawable.ic_l122_83_brown, 83));
                items.add(new QuizItem(R.drawable.ic_l122_87_blue, 87));
                items.add(new QuizItem(R.drawable.ic_l122_87_brown, 87));
                items.add(new QuizItem(R.drawable.ic_l122_93_blue, 93));
                items.add(new QuizItem(R.drawable.ic_l122_93_brown, 93));
                items.add(new QuizItem(R.drawable.ic_l122_96_blue, 96));
                items.add(new QuizItem(R.drawable.ic_l122_96_brown, 96));
            } else if (currentRound == 3) {
				lastIndex = 5;
				headerText = getString(R.string.success_congrats);
				maxTime = maxScoreRound3;
                items.add(new QuizItem(R.drawable.ic_l122_36_orange_light, 36));
                items.add(new QuizItem(R.drawable.ic_l122_36_green, 36));
                items.add(new QuizItem(R.drawable.ic_l122_39_orange_light, 39));
                items.add(new QuizItem(R.drawable.ic_l122_39_green, 39));
                items.add(new QuizItem(R.drawable.ic_l122_55_orange_light, 55));
                items.add(new QuizItem(R.drawable.ic_l122_55_green, 55));
                items.add(new QuizItem(R.drawable.ic_l122_65_orange_light, 65));
                items.add(new QuizItem(R.drawable.ic_l122_65_green, 65));
                items.add(new QuizItem(R.drawable.ic_l122_66_orange_light, 66));
                items.add(new QuizItem(R.drawable.ic_l122_66_green, 66));
                items.add(new QuizItem(R.drawable.ic_l122_78_orange_light, 78));
                items.add(new QuizItem(R.drawable.ic_l122_78_green, 78));
                items.add(new QuizItem(R.drawable.ic_l122_83_orange_light, 83));
                items.add(new QuizItem(R.drawable.ic_l122_83_green, 83));
                items.add(new QuizItem(R.drawable.ic_l122_87_orange_light, 87));
                items.add(new QuizItem(R.drawable.ic_l122_87_green, 87));
                items.add(new QuizItem(R.drawable.ic_l122_93_orange_light, 93));
                items.add(new QuizItem(R.drawable.ic_l122_93_green, 93));
                items.add(new QuizItem(R.drawable.ic_l122_96_orange_light, 96));
                items.add(new QuizItem(R.drawable.ic_l122_96_green, 96));
            } else if (currentRound == 4) {
				lastIndex = 5;
				headerText = getString(R.string.success_congrats);
				maxTime = maxScoreRound4;
                items.add(new QuizItem(R.drawable.ic_l122_36_grey, 36));
                items.add(new QuizItem(R.drawable.ic_l122_39_grey, 39));
                items.add(new QuizItem(R.drawable.ic_l122_55_grey, 55));
                items.add(new QuizItem(R.drawable.ic_l122_65_grey, 65));
                items.add(new QuizItem(R.drawable.ic_l122_66_grey, 66));
                items.add(new QuizItem(R.drawable.ic_l122_78_grey, 78));
                items.add(new QuizItem(R.drawable.ic_l122_83_grey, 83));
                items.add(new QuizItem(R.drawable.ic_l122_87_orange_light, 87));
                items.add(new QuizItem(R.drawable.ic_l122_87_grey, 87));
                items.add(new QuizItem(R.drawable.ic_l122_93_orange_light, 93));
                items.add(new QuizItem(R.drawable.ic_l122_93_grey, 93));
                items.add(new QuizItem(R.drawable.ic_l122_96_orange_light, 96));
                items.add(new QuizItem(R.drawable.ic_l122_96_grey, 96));
            }
			
			
			roundText = getRoundText();
			wrongView.setVisibility(View.INVISIBLE);
            waitingForTap = false;
		} catch (Throwable t) {
			Logger.logException(t, "Level122Fragment nextRules()");
		}
	}

    /**
     * Input that cannot be parsed, such as an empty field, becomes -1. No item has that answer, so
     * a blank submit counts as wrong.
     */
    private void checkAnswer() {
		if (roundEnded || animating) return;
        int curAnswer = -1;
        try {
            curAnswer = Integer.parseInt(answerEdit.getText().toString());
        } catch (Throwable ignored) {}
		if (items.get(currentIndex).answer == curAnswer) {
			// Answering the last shown item ends the round. The score is the number of ticks used,
			// so a faster round gives a lower score.
			if (currentIndex == lastIndex) {
				roundEnded = true;
				timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
				if (currentRound == totalRounds) {
					calculateStars();
					callback.showSuccessScreen(getBeFasterMessage(), starCount);
				} else {
					// startRound loads the next round because setupRules increments currentRound.
					startRound();
				}
			} else {
                animateItemChange();
			}
		} else {
            showWrongAnswer();
		}
	}

    /**
     * Moves the image one parent width to the left over 200 ms, speeding up, and keeps it
     * off-screen until the swap.
     */
    private Animation createSlideOutAnimation() {
        int duration = 200;

        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;

    }
	
	/**
	 * Reports the failure through the callback. After a timeout it names the expected answer;
	 * otherwise it shows both the expected and the typed answer, using 0 when the input is not a
	 * number.
	 */
	private void showFailedScreen() {
		try {
			if (!isAdded()) return;
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        String.format(getString(R.string.correct_answer_was), items.get(currentIndex).answer),
                        getRoundText());
            } else {
                int curAnswer;
                try {
                    curAnswer = Integer.parseInt(answerEdit.getText().toString());
                } catch (Throwable ignored) {
                    curAnswer = 0;
                }
                callback.showFailed(getString(R.string.you_failed_upper),
                        String.format(getString(R.string.correct_answer_your_answer_format), items.get(currentIndex).answer, curAnswer),
                        "", getRoundText());
            }
            timedOut = false;
		} catch (Throwable t) {
			Logger.logException(t, "Level122Fragment setFailedScreen");
		}
	}

    /**
     * Slides the current image out, swaps in the next one while it is off-screen, then slides it
     * back in. The animating flag blocks OK presses from start to end, so one item cannot be
     * answered twice.
     */
    private void animateItemChange() {
        Logger.logTrace("startAnimation");
        animating = true;
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logTrace("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd");
                nextItem();
                symbolLayout.startAnimation(createEnterAnimation());
                Animation slideIn = createEnterAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // This is the slide-in that carries the listener, so animating is cleared only
                // when it finishes.
                symbolLayout.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        symbolLayout.startAnimation(slideOut);
    }

    @Override
	public void onLevelStop() {
		super.onLevelStop();
    }

	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		roundEnded = true;
		try {
			if (timer != null) timer.cancel();
            timer = null;
		} catch (Throwable ignored) {}
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores == null) return;
			if (currentRound == 1) {
				roundScores.put(1, (int) (maxScoreRound1 * 0.65));
			} else if (currentRound == 2) {
				roundScores.put(2, (int) (maxScoreRound2 * 0.65));
			} else if (currentRound == 3) {
				roundScores.put(3, (int) (maxScoreRound3 * 0.65));
			} else if (currentRound == 4) {
				roundScores.put(4, (int) (maxScoreRound4 * 0.65));
			}
		} catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level122Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level122Fragment");
            }
		}

	}

	@Override
	public void nextRound() {
        try {
            Logger.logTrace("nextRound");
            Collections.shuffle(items);
            waitingForTap = false;
            roundEnded = false;
            startTimer(0);
            nextItem();
            if (currentRound == 1) {
                symbolView.setAlpha(0.65f);
            } else if (currentRound == 3) {
                symbolView.setAlpha(0.55f);
            } else if (currentRound == 4) {
                symbolView.setAlpha(0.5f);
            } else {
                symbolView.setAlpha(0.45f);

            }
        }  catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level122Fragment", true);

        }
	}

    /**
     * Counts ticks from startTick on a background Timer and moves the progress bar with each tick.
     * When the count reaches maxTime it empties the bar and, on the UI thread, ends the round as
     * wrong.
     */
    private void startTimer(int startTick) {
        roundEnded = false;
        elapsedTicks = startTick;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        // Captured so that a timeout posted late cannot fail a round that has already been
        // replaced by the next one.
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);
                // At this point the player has used the whole budget, for example 280 ticks in
                // round 1 with a 100 ms tick.
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded && round == currentRound) {
                                        showWrongAnswer();
                                        // The flag is set before any tap can reach
                                        // showFailedScreen, because waitingForTap only becomes
                                        // true after the wrong-answer animation ends.
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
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
	
	@Override
	public void onStart() {
		super.onStart();
		// Clears any leftover input whenever the fragment becomes visible again.
		if (answerEdit != null) {
            answerEdit.setText("");
        }
	}

	@Override
	public void onClick(View v) {
		try {
			if (!isAdded()) return;
			if (roundEnded) {
				if (waitingForTap) {
					showFailedScreen();
				}
			}
		} catch (Throwable e) {
			Logger.logException(e, "onClick Level57Fragment");
		}
		
	}

    /**
     * Marks the round as ended, which blocks further answers and stops the timer task, then plays
     * the wrong-answer bounce. One listener reveals the correct answer with a 1.5 s drop-out
     * animation; the other shows the tap prompt and arms waitingForTap.
     */
    private void showWrongAnswer() {
        try {
			if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();

            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
					if (!isAdded()) return;
                    correctAnswerText.setText(String.format(getString(R.string.correct_answer_was), items.get(currentIndex).answer));
                    correctAnswerText.setVisibility(View.VISIBLE);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                    builder.duration(1500L);
                    builder.playOn(correctAnswerText);
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
						if (!isAdded()) return;
                        postTapToContinue(0);
                        // Without an activity there is nothing to tap on, so the flag stays off.
                        if (getActivity() == null) {
                            waitingForTap = false;
                        } else {
                            waitingForTap = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    @Override
	public void calculateStars() {
		int levelMax = maxScoreRound1+maxScoreRound2+maxScoreRound3+maxScoreRound4;
		int pointsEarned = roundScores.get(1)+roundScores.get(2)+roundScores.get(3)+roundScores.get(4);
        starCount = 1;
		if (pointsEarned < levelMax*0.65) {
			starCount = 5;
		} else if (pointsEarned < levelMax*0.75) {
			starCount = 4;
		} else if (pointsEarned < levelMax*0.85) {
			starCount = 3;
		} else if (pointsEarned < levelMax*0.9) {
			starCount = 2;
		}
	}
}
