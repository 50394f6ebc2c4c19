/*
 * Runs a four-round card-sorting game in which each card must be swiped toward the side whose
 * legend contains its picture. startRound prepares the round's settings and shows the rule
 * message; nextRound then deals the shuffled cards, starts a tick timer and enables swiping. A
 * wrong swipe or running out of ticks ends the round through showWrongAnimation, and a later tap
 * opens the failed screen. Emptying the stack stores the elapsed ticks as the round score, and
 * after the fourth round those scores decide the star count. The roundEnded and continuePending
 * flags are shared by the timer thread, the swipe callbacks and the click handler to keep these
 * paths from overlapping.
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

import androidx.appcompat.widget.AppCompatImageView;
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
import net.selvovex.mind.skillz.rcomponents.swipecards.SwipeStack;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

public class CardSwipeFragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {


	private SwipeStack swipeStack;
	private List<CardItem> cards;
	private CardAdapter adapter;
	private ImageView leftImage1, leftImage2, leftImage3, leftImage4, leftImage5, leftImage6;
	private CardView leftCard4, leftCard5, leftCard6;
	private ImageView rightImage1, rightImage2, rightImage3, rightImage4, rightImage5, rightImage6;
	private CardView rightCard4, rightCard5, rightCard6;
	private View previousCardView;
	private AppCompatImageView previousImage;
	private int leftCardCount;
	private int rightCardCount;
	private List<Integer> leftIds;
	private List<Integer> rightIds;

	private Timer timer;


	/**
	 * Per-round tick limits, set in the initializer as milliseconds divided by the inherited
	 * tickInterval; the superclass initializers have already run when these are computed.
	 */
	private final int roundOneTime, roundTwoTime, roundThreeTime, roundFourTime;
	private boolean timeUp;
	private boolean continuePending = false;
	/**
	 * Drawable id of the most recently swiped card, shown again after a wrong swipe; -1 means
	 * there is nothing to show.
	 */
	private int lastSwipedImage = -1;

	{
		roundOneTime = 30000 / tickInterval;
		roundTwoTime = 40000 / tickInterval;
		roundThreeTime = 45000 / tickInterval;
		roundFourTime = 58000 / tickInterval;
	}

	public static class CardItem {
		public int imageResource;
		// 0 = belongs to the left group, 1 = belongs to the right group
		public int side;

		public CardItem(int imageResource, int side) {
			this.imageResource = imageResource;
			this.side = side;
		}
	}

	public class CardAdapter extends BaseAdapter {

		private List<CardItem> cards;

		public CardAdapter(List<CardItem> cards) {
			this.cards = cards;
		}

		@Override
		public CardItem getItem(int position) {
			return cards.get(position);
		}

		public void setCards(List<CardItem> cards) {
			this.cards = cards;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// The item layout is inflated only when no recycled view is offered, so a recycled
				// view keeps its tree and only its image is rebound below.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.level80_item, parent, false);
			}
			// A negative position gets the view back without an image bound.
			if (position < 0) {
				return convertView;
			}
			AppCompatImageView imageView = convertView.findViewById(R.id.imageView);

			imageView.setImageResource(cards.get(position).imageResource);

			return convertView;
		}
	}

	/**
	 * Moves to the next round: currentRound is incremented here, so restartRound sets it one lower
	 * than the round it wants.
	 */
	private void prepareRound() {
		lastSwipedImage = -1;
		// Hides the wrong-card preview left over from a failed round.
		previousCardView.setVisibility(View.INVISIBLE);
		swipeStack.resetStack();
		currentRound++;

		ruleText = getString(R.string.level71_rule);
		tapToContinueText = getString(R.string.level71_rule_down);

		cards.clear();

		leftIds.clear();
		rightIds.clear();
		// Each round has a fixed time limit and card count per side; rounds 2 and 3 deal 14 cards
		// in all, round 1 deals 12 and round 4 deals 16.
		if (currentRound == 1) {
			headerText = getLevelTitle();
			maxTime = roundOneTime;
			leftCardCount = 6;
			rightCardCount = 6;

			// Each side gets three drawable ids. generateItems draws the cards from them, and the
			// list size chooses how many legend cards are shown.
			leftIds.add(R.drawable.ic_yellow_square_1);
			leftIds.add(R.drawable.ic_yellow_square_2);
			leftIds.add(R.drawable.ic_yellow_square_5);

			rightIds.add(R.drawable.ic_yellow_square_10);
			rightIds.add(R.drawable.ic_yellow_square_11);
			rightIds.add(R.drawable.ic_yellow_square_3);
		} else if (currentRound == 2) {
			headerText = getString(R.string.success_congrats);
			maxTime = roundTwoTime;
			leftCardCount = 7;
			rightCardCount = 7;

			leftIds.add(R.drawable.ic_yellow_square_6);
			leftIds.add(R.drawable.ic_yellow_square_12);
			leftIds.add(R.drawable.ic_yellow_square_7);

			rightIds.add(R.drawable.ic_yellow_square_3);
			rightIds.add(R.drawable.ic_yellow_square_8);
			rightIds.add(R.drawable.ic_yellow_square_4);
		} else if (currentRound == 3) {
			headerText = getString(R.string.success_congrats);
			maxTime = roundThreeTime;
			leftCardCount = 7;
			rightCardCount = 7;

			leftIds.add(R.drawable.ic_yellow_square_10);
			leftIds.add(R.drawable.ic_yellow_square_1);
			leftIds.add(R.drawable.ic_yellow_square_6);

			rightIds.add(R.drawable.ic_yellow_square_5);
			rightIds.add(R.drawable.ic_yellow_square_2);
			rightIds.add(R.drawable.ic_yellow_square_7);
		} else if (currentRound == 4) {
			headerText = getString(R.string.success_congrats);
			maxTime = roundFourTime;
			leftCardCount = 8;
			rightCardCount = 8;

			leftIds.add(R.drawable.ic_yellow_square_9);
			leftIds.add(R.drawable.ic_yellow_square_8);
			leftIds.add(R.drawable.ic_yellow_square_7);

			rightIds.add(R.drawable.ic_yellow_square_11);
			rightIds.add(R.drawable.ic_yellow_square_2);
			rightIds.add(R.drawable.ic_yellow_square_6);
		}
		roundText = getRoundText();

		tapToContinueView.setText("");

		continuePending = false;
	}

	private void showFailedScreen() {
		try {
			if (!isAdded()) {
				return;
			}

			tapToContinueView.setText("");
			// timeUp is set only by the timer's expiry path and cleared here, so a later failure
			// from a wrong swipe shows the normal failed rule instead.
			if (timeUp) {
				ruleText = getString(R.string.time_is_up);
				timeUp = false;
			} else {
				ruleText = getString(R.string.level71_failed);
			}
			tapToContinueText = "";
			headerText = getString(R.string.you_failed_upper);
			roundText = getRoundText();
			callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
		} catch (Throwable e) {
			Logger.logException(e, "Level80Fragment setFailedScreen");
		}
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// Resumes counting from the saved tick rather than from zero, but not while the
		// tap-to-continue prompt is waiting, because the round is already over then.
		if (timer != null && !continuePending) {
			startTimer(elapsedTicks);
		}
	}

	private void startTimer(int startFrom) {
		elapsedTicks = startFrom;
		progressBar.setMax(maxTime);
		// The running timer is cancelled before a new one is scheduled, so only one task advances
		// elapsedTicks.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The task runs on the Timer thread, with its first run immediately and then one run every
		// tickInterval milliseconds; starting from 0, elapsedTicks reaches 1 on the first run and
		// maxTime after maxTime runs.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (roundEnded || isStopped) {
					cancel();
					return;
				}
				++elapsedTicks;
				progressBar.setProgress(elapsedTicks);
				// On expiry the task stops itself and switches to the UI thread, where roundEnded
				// is checked again because a swipe may have ended the round in between.
				if (elapsedTicks >= maxTime) {
					cancel();
					if (!roundEnded) {
						Activity activity = getActivity();
						if (activity == null) {
							cancel();
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!roundEnded) {
										timeUp = true;
										showWrongAnimation();
									}
								}
							});
						}
					}
				}
			}
		}, 0L, tickInterval);
	}

	@Override
	public void onViewSwipedToRight(int position) {
		try {
			lastSwipedImage = cards.get(position).imageResource;

			if (position < 0 || cards.size() <= position) {
				return;
			}
			// Side 1 is the right group, so any other side counts as a wrong swipe and ends the
			// round; a correct swipe changes nothing here.
			if (cards.get(position).side != 1) {
				animateWrongSwipe();
			}
		} catch (Throwable e) {
			Logger.reportException(e, "onViewSwipedToRight() Level80Fragment", true);
		}
	}

	@Override
	public void onViewSwipedToLeft(int position) {
		try {
			lastSwipedImage = cards.get(position).imageResource;

			if (position < 0 || cards.size() <= position) {
				return;
			}
			// Side 0 is the left group; a card from the other group swiped left ends the round.
			if (cards.get(position).side != 0) {
				animateWrongSwipe();
			}
		} catch (Throwable e) {
			Logger.reportException(e, "onViewSwipedToLeft() Level80Fragment", true);
		}
	}

	private void animateWrongSwipe() {
		try {
			timer.cancel();
			roundEnded = true;

			// The preview card shows the image that was swiped wrongly, with a rotate animation,
			// before the shared failure animation runs.
			if (lastSwipedImage != -1) {
				previousCardView.setVisibility(View.VISIBLE);
				previousImage.setImageResource(lastSwipedImage);
				previousCardView.startAnimation(createRotateAnimation());
			}
			showWrongAnimation();
		} catch (Throwable e) {
			Logger.reportException(e, "animateSwipedWrongDirection() Level80Fragment", true);
		}
	}

	@Override
	public void onStackEmpty() {

		try {
			// The round may already have ended through a wrong swipe or time-out, and in that case
			// emptying the stack records no score.
			if (roundEnded) {
				return;
			}
			roundEnded = true;
			timer.cancel();

			// The score is the number of ticks used, so lower is better.
			roundScores.put(currentRound, elapsedTicks);
			advanceRound();
		} catch (Throwable e) {
			Logger.reportException(e, "onStackEmpty() Level80Fragment", true);
		}
	}

	@Override
	public void calculateStars() {
		int totalTimeElapsed = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime;
		int yourTimeElapsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

		starCount = 1;
		if (yourTimeElapsed < totalTimeElapsed * 0.69) {
			starCount = 5;
		} else if (yourTimeElapsed < totalTimeElapsed * 0.75) {
			starCount = 4;
		} else if (yourTimeElapsed < totalTimeElapsed * 0.85) {
			starCount = 3;
		} else if (yourTimeElapsed < totalTimeElapsed * 0.95) {
			starCount = 2;
		}
	}

	@Override
	public String getExtraMessage() {
		if (starCount == 5) {
			return getString(R.string.your_reflexes_are_awesome);
		} else {
			return getBeFasterMessage();
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// Decrementing lets prepareRound's increment replay the same round; setting zero makes
			// the next round the first one.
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
	 * For each side, fills cards with leftCardCount or rightCardCount items whose images are
	 * picked at random, with repeats, from that side's id list, then shuffles them together. The
	 * list size decides how many legend slots show pictures: cards 1 to 3 always stay visible, and
	 * only slots 4 to 6 are switched between visible and invisible. A size outside 3 to 6 leaves
	 * the legend as it was.
	 */
	private void generateItems() {
		try {
			int i = 0;
			while (i < leftCardCount) {
				cards.add(new CardItem(leftIds.get(randomInRange(0, leftIds.size() - 1)), 0));
				i++;
			}
			for (int j = 0; j < rightCardCount; j++) {
				cards.add(new CardItem(rightIds.get(randomInRange(0, rightIds.size() - 1)), 1));
			}
			Collections.shuffle(cards);
			if (leftIds.size() == 3) {
				leftImage1.setImageResource(leftIds.get(0));
				leftImage2.setImageResource(leftIds.get(1));
				leftImage3.setImageResource(leftIds.get(2));
				leftCard4.setVisibility(View.INVISIBLE);
				leftCard5.setVisibility(View.INVISIBLE);
				leftCard6.setVisibility(View.INVISIBLE);
			} else if (leftIds.size() == 4) {
				leftImage1.setImageResource(leftIds.get(0));
				leftImage2.setImageResource(leftIds.get(1));
				leftImage3.setImageResource(leftIds.get(2));
				leftImage4.setImageResource(leftIds.get(3));
				leftCard4.setVisibility(View.VISIBLE);
				leftCard5.setVisibility(View.INVISIBLE);
				leftCard6.setVisibility(View.INVISIBLE);
			} else if (leftIds.size() == 5) {
				leftImage1.setImageResource(leftIds.get(0));
				leftImage2.setImageResource(leftIds.get(1));
				leftImage3.setImageResource(leftIds.get(2));
				leftImage4.setImageResource(leftIds.get(3));
				leftImage5.setImageResource(leftIds.get(4));

				leftCard4.setVisibility(View.VISIBLE);
				leftCard5.setVisibility(View.VISIBLE);
				leftCard6.setVisibility(View.INVISIBLE);
			} else if (leftIds.size() == 6) {
				leftImage1.setImageResource(leftIds.get(0));
				leftImage2.setImageResource(leftIds.get(1));
				leftImage3.setImageResource(leftIds.get(2));
				leftImage4.setImageResource(leftIds.get(3));
				leftImage5.setImageResource(leftIds.get(4));
				leftImage6.setImageResource(leftIds.get(5));

				leftCard4.setVisibility(View.VISIBLE);
				leftCard5.setVisibility(View.VISIBLE);
				leftCard6.setVisibility(View.VISIBLE);
			}

			if (rightIds.size() == 3) {
				rightImage1.setImageResource(rightIds.get(0));
				rightImage2.setImageResource(rightIds.get(1));
				rightImage3.setImageResource(rightIds.get(2));
				rightCard4.setVisibility(View.INVISIBLE);
				rightCard5.setVisibility(View.INVISIBLE);
				rightCard6.setVisibility(View.INVISIBLE);
			} else if (rightIds.size() == 4) {
				rightImage1.setImageResource(rightIds.get(0));
				rightImage2.setImageResource(rightIds.get(1));
				rightImage3.setImageResource(rightIds.get(2));
				rightImage4.setImageResource(rightIds.get(3));

				rightCard4.setVisibility(View.VISIBLE);
				rightCard5.setVisibility(View.INVISIBLE);
				rightCard6.setVisibility(View.INVISIBLE);
			} else if (rightIds.size() == 5) {
				rightImage1.setImageResource(rightIds.get(0));
				rightImage2.setImageResource(rightIds.get(1));
				rightImage3.setImageResource(rightIds.get(2));
				rightImage4.setImageResource(rightIds.get(3));
				rightImage5.setImageResource(rightIds.get(4));

				rightCard4.setVisibility(View.VISIBLE);
				rightCard5.setVisibility(View.VISIBLE);
				rightCard6.setVisibility(View.INVISIBLE);
			} else if (rightIds.size() == 6) {
				rightImage1.setImageResource(rightIds.get(0));
				rightImage2.setImageResource(rightIds.get(1));
				rightImage3.setImageResource(rightIds.get(2));
				rightImage4.setImageResource(rightIds.get(3));
				rightImage5.setImageResource(rightIds.get(4));
				rightImage6.setImageResource(rightIds.get(5));

				rightCard4.setVisibility(View.VISIBLE);
				rightCard5.setVisibility(View.VISIBLE);
				rightCard6.setVisibility(View.VISIBLE);
			}

			// The stack is reset and the adapter rebound in a posted runnable, so this work runs
			// on the UI thread's queue after the current pass rather than in the middle of it.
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
		} catch (Throwable e) {
			Logger.reportException(e, "generateItems() Level80Fragment", true);
		}
	}

	private void bindViews() {
		try {
			previousCardView = rootView.findViewById(R.id.previous_cardView);
			previousImage = rootView.findViewById(R.id.previous_imageView);

			// The first three legend cards are only looked up locally, because generateItems never
			// hides them.
			CardView leftCard1 = rootView.findViewById(R.id.cardleft_1);
			CardView leftCard2 = rootView.findViewById(R.id.cardleft_2);
			CardView leftCard3 = rootView.findViewById(R.id.cardleft_3);
			leftCard4 = rootView.findViewById(R.id.cardleft_4);
			leftCard5 = rootView.findViewById(R.id.cardleft_5);
			leftCard6 = rootView.findViewById(R.id.cardleft_6);

			CardView rightCard1 = rootView.findViewById(R.id.cardright_1);
			CardView rightCard2 = rootView.findViewById(R.id.cardright_2);
			CardView rightCard3 = rootView.findViewById(R.id.cardright_3);
			rightCard4 = rootView.findViewById(R.id.cardright_4);
			rightCard5 = rootView.findViewById(R.id.cardright_5);
			rightCard6 = rootView.findViewById(R.id.cardright_6);

			leftImage1 = rootView.findViewById(R.id.imageleft_1);
			leftImage2 = rootView.findViewById(R.id.imageleft_2);
			leftImage3 = rootView.findViewById(R.id.imageleft_3);
			leftImage4 = rootView.findViewById(R.id.imageleft_4);
			leftImage5 = rootView.findViewById(R.id.imageleft_5);
			leftImage6 = rootView.findViewById(R.id.imageleft_6);

			rightImage1 = rootView.findViewById(R.id.imageright_1);
			rightImage2 = rootView.findViewById(R.id.imageright_2);
			rightImage3 = rootView.findViewById(R.id.imageright_3);
			rightImage4 = rootView.findViewById(R.id.imageright_4);
			rightImage5 = rootView.findViewById(R.id.imageright_5);
			rightImage6 = rootView.findViewById(R.id.imageright_6);

			leftIds = new ArrayList<>();
			rightIds = new ArrayList<>();

			// Round scores are keyed by round number 1 to 4.
			roundScores = new SparseArray<>(5);
			progressBar = rootView.findViewById(R.id.timeProgressBar);
			wrongView = rootView.findViewById(R.id.viewWrong);
			tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
			tapToContinueView.setTypeface(AppPreferences.font);

			totalRounds = 4;
			// Passed as the delay argument of showMessage in startRound.
			delay = 10000;

			random = new Random();

			// The root layout takes clicks so that a tap anywhere can dismiss the failure prompt;
			// while a round is running, a tap there does nothing.
			rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

			cards = new ArrayList<>();
			adapter = new CardAdapter(cards);
			swipeStack = rootView.findViewById(R.id.swipeStack);
			swipeStack.setAdapter(adapter);
			swipeStack.setListener(this);

			rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
			rootView.findViewById(R.id.right_arrow).setOnClickListener(this);
		} catch (Throwable e) {
			Logger.reportException(e, "nextRules() Level80Fragment", true);
		}
	}

	private void advanceRound() {
		// After the last round the stars are computed from the stored scores; otherwise the next
		// round's rule message is shown.
		if (currentRound == totalRounds) {
			calculateStars();
			this.callback.showSuccessScreen(getExtraMessage(), starCount);
		} else {
			startRound();
		}
	}

	@Override
	public void passRoundWithMaximum() {
		try {
			if (this.roundScores != null) {
				if (currentRound == 1) {
					this.roundScores.put(1, (int) (roundOneTime * 0.35));
				} else if (currentRound == 2) {
					this.roundScores.put(2, (int) (roundTwoTime * 0.35));
				} else if (currentRound == 3) {
					this.roundScores.put(3, (int) (roundThreeTime * 0.35));
				} else if (currentRound == 4) {
					this.roundScores.put(4, (int) (roundFourTime * 0.35));
				}
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
		}
	}

	@Override
	public void onRelease() {

		releaseViews();
		this.callback = null;

		// Setting roundEnded makes a timer task that is still scheduled cancel itself on its next
		// run.
		roundEnded = true;

		wrongView = null;
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
		if (this.timer != null) {
			this.timer.cancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept across view recreation, so scores, layout and bindings are set up
		// only on the first call, while the progress bar is reset on every call.
		if (rootView == null) {
			initScores();
			levelNumber = 350;
			totalRounds = 4;

			rootView = inflater.inflate(R.layout.fragment_level163, container, false);
			bindViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return rootView;
	}

	@Override
	public void startRound() {
		prepareRound();
		this.callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	@Override
	public void nextRound() {
		generateItems();
		roundEnded = false;
		startTimer(0);
		swipeStack.setCanSwipe(true);
	}

	@Override
	public void onClick(View v) {
		try {
			// Taps that come too soon after the previous one are dropped.
			if (!ClickThrottle.isIntervalElapsed()) {
				return;
			}
			if (roundEnded) {
				// After a failure, the first tap once the prompt is pending opens the failed
				// screen; continuePending is cleared first so a second tap cannot open it again.
				if (continuePending) {
					continuePending = false;
					showFailedScreen();
				}
			} else {
				// The arrow buttons swipe the top card programmatically, so the same
				// onViewSwipedToLeft or onViewSwipedToRight checks apply as for a finger swipe.
				if (v.getId() == R.id.left_arrow) {
					swipeStack.swipeTopViewToLeft();
				} else if (v.getId() == R.id.right_arrow) {
					swipeStack.swipeTopViewToRight();
				}
			}
		} catch (Throwable e) {
			Logger.reportException(e, "init() Level80Fragment", true);
		}
	}

	/**
	 * Returns a value between min and max, both included; for example, (0, 2) calls nextInt(3) and
	 * gives 0, 1 or 2.
	 */
	public int randomInRange(int min, int max) {
		return random.nextInt((max - min) + 1) + min;
	}

	public void showWrongAnimation() {
		try {
			if (!isAdded()) {
				return;
			}
			// Swiping is disabled and roundEnded is set before the bounce animation, so neither a
			// swipe nor the timer can end the round a second time while it plays.
			swipeStack.setCanSwipe(false);

			roundEnded = true;
			wrongView.bringToFront();
			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded()) {
							return;
						}
						// continuePending is set only once the animation has finished, so taps
						// made during the animation do not open the failed screen.
						continuePending = true;

						tapToContinueView.setVisibility(View.VISIBLE);
						tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
						AnimationHelper.AnimationBuilder listener = AnimationHelper.with(AnimationType.DropDown);
						listener.duration(1500L);
						listener.playOn(tapToContinueView);

					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable e) {
			Logger.logException(e, "Exception animating Wrong in Level80Fragment");

		}
	}
}
