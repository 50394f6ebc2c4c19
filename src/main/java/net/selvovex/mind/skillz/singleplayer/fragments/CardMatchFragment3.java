/*
 * Runs a four-round timed card-matching level: each round deals five cards, each showing two
 * images, and the player taps one card view to say the images match or the other to say they
 * differ. initViews builds three lists of card sets once. prepareRound shuffles them and fills the
 * cards map, startRound hands the prompt texts to the callback, and nextRound starts the tick
 * timer and shows the first card. onClick checks each answer and either slides to the next card or
 * ends the round; a wrong answer or a timeout shows the wrong marker and waits for a tap before
 * the failed screen. Each round's tick count is stored as its score and turned into stars, with
 * fewer ticks earning more.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class CardMatchFragment3 extends BaseLevelFragment implements View.OnClickListener {

	/**
	 * Round time limits in timer ticks, using integer division; with a tickInterval of 100, for
	 * example, round one allows 210 ticks.
	 */
	private final int stageOneLimit = 21000 / tickInterval;
	private final int stageTwoLimit = 18000 / tickInterval;
	private final int stageThreeLimit = 23000 / tickInterval;
	private final int stageFourLimit = 25000 / tickInterval;

	private Timer timer;
	/**
	 * Set by the timer's UI-thread callback when a round runs out of time, so showFailedScreen
	 * picks the time-up message; it is cleared after that screen is shown.
	 */
	private boolean timedOut;

	private TextView roundTextView, tapToContinueTextView;
	private TextView textView;
	private ImageView firstImageView, secondImageView;
	/**
	 * Cards of the current round keyed 1..totalCards, so cardIndex can be used directly as the
	 * key.
	 */
	private SparseArray<Card> cards;
	private int totalCards;
	/**
	 * 1-based position of the card on screen; 0 before the first card of a round is shown.
	 */
	private int cardIndex;

	/**
	 * True while an answer is being processed or cards are sliding; onClick ignores taps while it
	 * is set.
	 */
	private boolean animating;
	/**
	 * Set once the failure prompt has finished appearing; only then does a tap after the round
	 * ends open the failed screen.
	 */
	private boolean tapReady;


	private List<CardSet> stageOneSets;
	private List<CardSet> stageTwoSets;
	private List<CardSet> stageThreeSets;
	private View contentLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views, card sets and score storage are built only on the first call; later calls reuse
		// rootView and only reset the progress bar and reread the arguments.
		if (rootView == null) {
			initScores();

			levelNumber = 388;
			totalRounds = 4;

			rootView = inflater.inflate(R.layout.fragment_level102, container, false);
			rootView.setOnClickListener(this);

			initViews();

			setupDecks();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return rootView;
	}

	private void initViews() {
		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		roundTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
		TextViewUtils.applyAppTypeface(roundTextView);
		contentLayout  = rootView.findViewById(R.id.linearLayout1);

		cards = new SparseArray<Card>();
		random = new Random();
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		textView = (TextView) rootView.findViewById(R.id.text_textView);
		if (textView != null) textView.setTypeface(AppPreferences.font);
		firstImageView = (ImageView) rootView.findViewById(R.id.imageView1);
		secondImageView = (ImageView) rootView.findViewById(R.id.imageView2);

		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);

		rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
		rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

		// Each list holds six sets, and every set holds only matching cards (both images equal) or
		// only differing ones, three of each kind per list; a round draws from five of the six
		// sets, so it has two or three matching cards.
		stageOneSets = new ArrayList<CardSet>();
		CardSet set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r1_i1_1, R.drawable.ic_level364_r1_i1_1));
		set.addCard(new Card(R.drawable.ic_level364_r1_i1_2, R.drawable.ic_level364_r1_i1_2));
		set.addCard(new Card(R.drawable.ic_level364_r1_i1_3, R.drawable.ic_level364_r1_i1_3));
		set.addCard(new Card(R.drawable.ic_level364_r1_i1_4, R.drawable.ic_level364_r1_i1_4));
		stageOneSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r1_i2_1, R.drawable.ic_level364_r1_i2_1));
		set.addCard(new Card(R.drawable.ic_level364_r1_i2_2, R.drawable.ic_level364_r1_i2_2));
		stageOneSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r1_i1_2, R.drawable.ic_level364_r1_i1_3));
		set.addCard(new Card(R.drawable.ic_level364_r1_i1_1, R.drawable.ic_level364_r1_i1_3));
		stageOneSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r1_i2_1, R.drawable.ic_level364_r1_i2_2));
		set.addCard(new Card(R.drawable.ic_level364_r1_i2_1, R.drawable.ic_level364_r1_i2_3));
		set.addCard(new Card(R.drawable.ic_level364_r1_i2_2, R.drawable.ic_level364_r1_i2_3));
		stageOneSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r1_i2_3, R.drawable.ic_level364_r1_i2_3));
		set.addCard(new Card(R.drawable.ic_level364_r1_i2_4, R.drawable.ic_level364_r1_i2_4));
		stageOneSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r1_i1_1, R.drawable.ic_level364_r1_i1_4));
		set.addCard(new Card(R.drawable.ic_level364_r1_i1_2, R.drawable.ic_level364_r1_i1_3));
		stageOneSets.add(set);


		stageTwoSets = new ArrayList<CardSet>();

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r2_i1_1, R.drawable.ic_level364_r2_i1_1));
		set.addCard(new Card(R.drawable.ic_level364_r2_i1_2, R.drawable.ic_level364_r2_i1_2));
		set.addCard(new Card(R.drawable.ic_level364_r2_i1_3, R.drawable.ic_level364_r2_i1_3));
		set.addCard(new Card(R.drawable.ic_level364_r2_i1_4, R.drawable.ic_level364_r2_i1_4));
		stageTwoSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r2_i2_1, R.drawable.ic_level364_r2_i2_1));
		set.addCard(new Card(R.drawable.ic_level364_r2_i2_2, R.drawable.ic_level364_r2_i2_2));
		stageTwoSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r2_i1_1, R.drawable.ic_level364_r2_i1_2));
		set.addCard(new Card(R.drawable.ic_level364_r2_i1_1, R.drawable.ic_level364_r2_i1_3));
		set.addCard(new Card(R.drawable.ic_level364_r2_i1_1, R.drawable.ic_level364_r2_i1_4));
		stageTwoSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r2_i2_2, R.drawable.ic_level364_r2_i2_1));
		set.addCard(new Card(R.drawable.ic_level364_r2_i2_3, R.drawable.ic_level364_r2_i2_1));
		stageTwoSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r2_i2_3, R.drawable.ic_level364_r2_i2_3));
		set.addCard(new Card(R.drawable.ic_level364_r2_i2_4, R.drawable.ic_level364_r2_i2_4));
		stageTwoSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r2_i2_3, R.drawable.ic_level364_r2_i2_1));
		stageTwoSets.add(set);


		stageThreeSets = new ArrayList<CardSet>();

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r3_i1_1, R.drawable.ic_level364_r3_i1_1));
		set.addCard(new Card(R.drawable.ic_level364_r3_i1_2, R.drawable.ic_level364_r3_i1_2));
		set.addCard(new Card(R.drawable.ic_level364_r3_i1_3, R.drawable.ic_level364_r3_i1_3));
		set.addCard(new Card(R.drawable.ic_level364_r3_i1_4, R.drawable.ic_level364_r3_i1_4));
		stageThreeSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r3_i2_1, R.drawable.ic_level364_r3_i2_1));
		set.addCard(new Card(R.drawable.ic_level364_r3_i2_2, R.drawable.ic_level364_r3_i2_2));
		set.addCard(new Card(R.drawable.ic_level364_r3_i2_3, R.drawable.ic_level364_r3_i2_3));
		set.addCard(new Card(R.drawable.ic_level364_r3_i2_4, R.drawable.ic_level364_r3_i2_4));
		stageThreeSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r3_i3_1, R.drawable.ic_level364_r3_i3_1));
		set.addCard(new Card(R.drawable.ic_level364_r3_i3_2, R.drawable.ic_level364_r3_i3_2));
		set.addCard(new Card(R.drawable.ic_level364_r3_i3_3, R.drawable.ic_level364_r3_i3_3));
		stageThreeSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r3_i1_1, R.drawable.ic_level364_r3_i1_2));
		set.addCard(new Card(R.drawable.ic_level364_r3_i1_1, R.drawable.ic_level364_r3_i1_3));
		set.addCard(new Card(R.drawable.ic_level364_r3_i1_1, R.drawable.ic_level364_r3_i1_4));
		stageThreeSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r3_i3_1, R.drawable.ic_level364_r3_i3_2));
		set.addCard(new Card(R.drawable.ic_level364_r3_i3_2, R.drawable.ic_level364_r3_i3_3));
		set.addCard(new Card(R.drawable.ic_level364_r3_i3_3, R.drawable.ic_level364_r3_i3_4));
		stageThreeSets.add(set);

		set = new CardSet();
		set.addCard(new Card(R.drawable.ic_level364_r3_i2_2, R.drawable.ic_level364_r3_i2_1));
		set.addCard(new Card(R.drawable.ic_level364_r3_i2_3, R.drawable.ic_level364_r3_i2_1));
		set.addCard(new Card(R.drawable.ic_level364_r3_i2_4, R.drawable.ic_level364_r1_i2_1));
		stageThreeSets.add(set);


	}

	private void setupDecks() {

	}

	@Override
	public void startRound() {
		// prepareRound must run first so that the header, rule and round texts passed to the
		// callback belong to the new round.
		prepareRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	private void showNextCard() {
		// Advances before reading, so the first call after prepareRound shows key 1 and the label
		// reads "1 \ 5".
		cardIndex++;
		Card card = cards.get(cardIndex);
		firstImageView.setImageResource(card.firstImageRes);
		secondImageView.setImageResource(card.secondImageRes);
		roundTextView.setText(cardIndex + " \\ " + totalCards);
	}

	private void prepareRound() {
		// currentRound goes up here, so restartRound steps it back or sets it to 0 beforehand to
		// replay or restart.
		currentRound++;
		cardIndex = 0;

		cards.clear();
		tapToContinueTextView.setText("");

		// Each stage list is read at indexes 0..totalCards-1, so totalCards must not exceed the
		// six sets per list.
		totalCards = 5;

		if (currentRound == 1) {
			// Shuffling the set list picks which five sets are used and in what order; each draw
			// then takes a random card from its set.
			Collections.shuffle(stageOneSets);
			headerText = getLevelTitle();
			tapToContinueText = getString(R.string.level33_tap_to_continue);

			maxTime = stageOneLimit;
			for (int p = 1; p <= totalCards; p++) {
				cards.put(p, drawStageOneCard(p - 1));
			}
		} else if (currentRound == 2) {
			Collections.shuffle(stageTwoSets);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);

			maxTime = stageTwoLimit;
			for (int p = 1; p <= totalCards; p++) {
				cards.put(p, drawStageTwoCard(p - 1));
			}
		} else if (currentRound == 3) {
			Collections.shuffle(stageThreeSets);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);

			maxTime = stageThreeLimit;
			for (int p = 1; p <= totalCards; p++) {
				cards.put(p, drawStageThreeCard(p - 1));
			}
		} else {
			Collections.shuffle(stageOneSets);
			Collections.shuffle(stageTwoSets);
			Collections.shuffle(stageThreeSets);

			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);

			maxTime = stageFourLimit;
			for (int p = 1; p <= totalCards; p++) {
				// Round four picks a list at random for each card but still uses position p-1 in
				// that list, so no two cards in the round come from the same set of one list.
				int drawSet = random.nextInt(3);
				if (drawSet == 0) {
					cards.put(p, drawStageThreeCard(p - 1));
				} else if (drawSet == 1) {
					cards.put(p, drawStageOneCard(p - 1));
				} else if (drawSet == 2) {
					cards.put(p, drawStageTwoCard(p - 1));
				} else {
					cards.put(p, drawStageThreeCard(p - 1));
				}
			}
		}

		ruleText = getString(R.string.level102_rule);
		roundText = getRoundText();

		// Flags are reset here; roundEnded is cleared later by startTimer.
		animating = false;
		wrongView.setVisibility(View.INVISIBLE);
		tapReady = false;
	}

	/**
	 * Shuffles the set in place and returns its first card, which is a random pick; the set keeps
	 * its new order afterwards.
	 */
	private Card drawStageOneCard(int index) {
		stageOneSets.get(index).shuffle();
		return stageOneSets.get(index).getFirstCard();
	}

	private Card drawStageTwoCard(int index) {
		stageTwoSets.get(index).shuffle();
		return stageTwoSets.get(index).getFirstCard();
	}

	private Card drawStageThreeCard(int index) {
		stageThreeSets.get(index).shuffle();
		return stageThreeSets.get(index).getFirstCard();
	}

	@Override
	public void nextRound() {
		try {
			// The timer starts at 0 ticks with this round's maxTime, and it also clears roundEnded
			// so that answers are accepted.
			startTimer(0);
			showNextCard();

			tapReady = false;
			contentLayout.startAnimation(createEnterAnimation());
			textView.startAnimation(createEnterAnimation());
			firstImageView.startAnimation(createEnterAnimation());
			secondImageView.startAnimation(createEnterAnimation());
			animating = false;
		} catch (Throwable e) {
			Logger.reportException(e, "Exception in nextRound in Level40Fragment", true);
		}
	}

	@Override
	public void calculateStars() {
		// Scores are the ticks spent in each round, so fewer ticks mean more stars. With limits of
		// 210, 180, 230 and 250 ticks the total is 870. A score of 600 ticks is below 609 (70%)
		// and gives 5 stars, while 830 is at least 826.5 (95%) and keeps 1 star.
		int totalTicks = stageOneLimit + stageTwoLimit + stageThreeLimit + stageFourLimit;
		int gainedTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

		starCount = 1;
		if (gainedTicks < totalTicks * 0.70) {
			starCount = 5;
		} else if (gainedTicks < totalTicks * 0.75) {
			starCount = 4;
		} else if (gainedTicks < totalTicks * 0.85) {
			starCount = 3;
		} else if (gainedTicks < totalTicks * 0.95) {
			starCount = 2;
		}
	}

	@Override
	public String getExtraMessage() {
		if (starCount < 5) return getBeFasterMessage();
		return null;
	}

	/**
	 * Records 65% of the current round's limit, truncated, as that round's ticks; with a 210-tick
	 * limit that is 136. Because 65% is under the 70% five-star boundary, a level passed this way
	 * in every round earns five stars. Every round past three writes key 4.
	 */
	@Override
	public void passRoundWithMaximum() {
		try {
			if (roundScores == null) return;
			if (currentRound == 1) {
				roundScores.put(1, (int) (stageOneLimit * 0.65));
			} else if (currentRound == 2) {
				roundScores.put(2, (int) (stageTwoLimit * 0.65));
			} else if (currentRound == 3) {
				roundScores.put(3, (int) (stageThreeLimit * 0.65));
			} else {
				roundScores.put(4, (int) (stageFourLimit * 0.65));
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level4Fragment");
		}
	}

	@Override
	public void onRelease() {
		releaseViews();

		// Clearing callback and setting roundEnded stops further callbacks; a pending timer task
		// also cancels itself when it sees roundEnded.
		callback = null;
		roundEnded = true;

		try {
			if (timer != null) timer.cancel();
			timer = null;
		} catch (Throwable t) {
		}
	}

	@Override
	public void restartRound(boolean tryAgain) {
		try {
			// prepareRound increments currentRound, so stepping it back replays the same round and
			// 0 starts again at round 1.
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

	@Override
	public void onLevelStop() {
		super.onLevelStop();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both onAttach overloads may run on some platform versions; the null check keeps the
		// first host that implements GameCallback.
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (callback == null && context instanceof GameCallback) {
			callback = (GameCallback) context;
		}
	}

	/**
	 * Slides a view in from one parent width to the right to its place over 250 ms, decelerating;
	 * fill-after keeps it at its final position.
	 */
	private Animation createEnterAnimation() {
		Animation slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInAnimation.setDuration(250);
		slideInAnimation.setInterpolator(new DecelerateInterpolator());
		slideInAnimation.setFillAfter(true);

		return slideInAnimation;
	}

	/**
	 * Slides a view from its place to one parent width to the left over 200 ms, accelerating;
	 * fill-after keeps it off screen until the next animation starts.
	 */
	private Animation createSlideOutAnimation() {
		Animation slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		slideInAnimation.setRepeatCount(0);
		slideInAnimation.setDuration(200);
		slideInAnimation.setFillAfter(true);
		slideInAnimation.setInterpolator(new AccelerateInterpolator());

		return slideInAnimation;
	}

	@Override
	public void onClick(final View view) {
		try {
			if (!isAdded()) return;
			// After a round has ended, taps only matter once the failure prompt is ready;
			// otherwise they are dropped, including during the bounce and between rounds.
			if (roundEnded) {
				if (tapReady) {
					showFailedScreen();
				}
				return;
			}
			if (animating) {
				return;
			}


			animating = true;

			boolean failed = false;
			// The true card view claims the two images match and the false card view claims they
			// differ; taps elsewhere, such as on the root view, clear the flag and are ignored.
			if (view.getId() == R.id.true_card_view) {
				if (!cards.get(cardIndex).isMatch)
					failed = true;
			} else if (view.getId() == R.id.false_card_view) {
				if (cards.get(cardIndex).isMatch)
					failed = true;
			} else {
				animating = false;
				return;
			}

			// A wrong answer stops the clock and reuses the timeout animation; timedOut stays
			// false, so the failed screen shows the wrong-answer message.
			if (failed) {
				timer.cancel();
				animateTimeOut();
			} else {
				// When the last card is answered right, the round's elapsed ticks become its
				// score, and then either the stars are shown or the next round is prepared.
				if (cardIndex == totalCards) {
					roundEnded = true;
					timer.cancel();
					roundScores.put(currentRound, elapsedTicks);
					if (currentRound == totalRounds) {
						calculateStars();
						callback.showSuccessScreen(getExtraMessage(), starCount);
					} else {
						startRound();
					}
				} else {
					// Any other right answer slides to the next card; animating stays set until
					// that slide finishes.
					animateWrongAnswer();
				}
			}

		} catch (Throwable e) {
			Logger.logException(e, "onClick Level4Fragment");
		}
	}


	/**
	 * Slides the current card out, and when the text view's slide-out ends, shows the next card
	 * and slides everything back in. The listener sits on the text view's animation because all
	 * four animations share one duration. animating is cleared only after the text view's slide-in
	 * ends, so taps are ignored during both slides.
	 */
	private void animateWrongAnswer() {
		contentLayout.startAnimation(createSlideOutAnimation());
		firstImageView.startAnimation(createSlideOutAnimation());
		secondImageView.startAnimation(createSlideOutAnimation());

		Animation anim = createSlideOutAnimation();
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showNextCard();
				contentLayout.startAnimation(createEnterAnimation());
				firstImageView.startAnimation(createEnterAnimation());
				secondImageView.startAnimation(createEnterAnimation());
				Animation textAnimation = createEnterAnimation();
				textAnimation.setAnimationListener(new Animation.AnimationListener() {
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
				textView.startAnimation(textAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		textView.startAnimation(anim);
	}

	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		// Pausing is not allowed, so the level reports a failure for the current round.
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}


	private void showFailedScreen() {
		try {
			if (!isAdded()) return;

			// Only the timer path sets timedOut, so it tells a timeout apart from a wrong answer;
			// it is reset so the next failure starts clean.
			if (timedOut) {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
			} else {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
			}
			timedOut = false;
		} catch (Throwable e) {
			Logger.logException(e, "Level4Fragment setFailedScreen");
		}
	}


	/**
	 * Restarts the tick timer from currentTicks. The task runs on the Timer's own thread every
	 * tickInterval and starts at once, so elapsedTicks becomes 1 right away; with maxTime 210 the
	 * timeout fires on the 210th run. Any earlier timer is cancelled so that only one is counting.
	 */
	private void startTimer(int currentTicks) {
		animating = false;
		roundEnded = false;
		elapsedTicks = currentTicks;

		progressBar.setMax(maxTime);

		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					// roundEnded is set by a correct last answer, by a wrong answer or by release,
					// and isStopped comes from the base class; either one makes the task cancel
					// itself.
					if (roundEnded || isStopped) {
						this.cancel();
						return;
					}
					elapsedTicks++;
					progressBar.setProgress(elapsedTicks);

					if (elapsedTicks >= maxTime) {
						this.cancel();

						if (!roundEnded) {
							progressBar.setMax(1);
							progressBar.setProgress(1);
							progressBar.setProgress(0);
							// Showing the failure touches views, so it is posted to the UI thread;
							// with no activity the task just stops.
							final Activity activity = getActivity();
							if (activity == null) {
								this.cancel();
							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Checked again on the UI thread because a correct last
										// answer may have ended the round after the tick that
										// reached maxTime.
										if (!roundEnded) {
											animateTimeOut();
											timedOut = true;
										}
									}
								});
							}
						}
					}
				} catch (Throwable e) {
					Logger.logException(e, "Exception in startTimer");
				}
			}
		}, 0, tickInterval);
	}

	private void animateTimeOut() {
		try {
			if (!isAdded()) return;

			// Setting roundEnded makes onClick route taps to the failed screen and makes the timer
			// task cancel itself.
			roundEnded = true;
			// wrongView is raised in its parent's drawing order so it shows above the cards.
			wrongView.bringToFront();

			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					try {
						if (!isAdded()) return;
						tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
						AnimationHelper.AnimationBuilder b = AnimationHelper.with(AnimationType.DropOut);
						b.duration(1500);
						b.playOn(tapToContinueTextView);

						// tapReady becomes true only while the fragment still has an activity, so
						// a detached fragment never opens the failed screen.
						if (getActivity() == null) {
							tapReady = false;
						} else {
							tapReady = true;
						}
					} catch (Throwable e) {
						Logger.logException(e, "Exception in onAnimationEnd");
					}
				}
			});
		} catch (Throwable e) {
			Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
		}
	}


	/**
	 * A card showing two drawable resources; it counts as a match exactly when both resource ids
	 * are equal.
	 */
	private class Card {
		private int firstImageRes;
		private int secondImageRes;
		private boolean isMatch;

		public Card(int firstImageRes, int secondImageRes) {
			this.firstImageRes = firstImageRes;
			this.secondImageRes = secondImageRes;
			isMatch = (firstImageRes == secondImageRes);
		}

	}

	/**
	 * A group of cards from which one random card is drawn by shuffling and taking the first.
	 * getFirstCard throws on an empty set, and every set built in initViews has at least one card.
	 */
	private class CardSet {
		private final List<Card> cards;

		public CardSet() {
			cards = new ArrayList<Card>();
		}

		public void addCard(Card card) {
			cards.add(card);
		}

		public Card getFirstCard() {
			return cards.get(0);
		}

		public void shuffle() {
			Collections.shuffle(cards);
		}
	}
}
