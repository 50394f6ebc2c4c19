/*
 * Runs a four-round timed quiz in which each of five cards shows two images, and the player taps
 * the true or false view to say whether both show the same picture. initViews builds three decks
 * once; setupRound shuffles them and fills the cards map for the round, startRound passes the
 * round message to the callback, and nextRound starts the tick timer and shows the first card.
 * onClick grades each tap against the card's isMatch flag and slides to the next card. After the
 * last card it records the round's elapsed ticks as its score, and after the final round it turns
 * the summed scores into stars. The timer thread and the UI thread share roundEnded, elapsedTicks
 * and the failure flags, and setting roundEnded stops both the timer ticks and further grading.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level102Fragment3 extends BaseLevelFragment implements View.OnClickListener{

	/**
	 * Per-round time limits in timer ticks, not milliseconds: the millisecond budget divided by
	 * tickInterval. With a 100 ms tick, rounds 1 and 2 allow 250 ticks and rounds 3 and 4 allow
	 * 270. These limits are also the baseline for calculateStars and passRoundWithMaximum.
	 */
	private final int timeRound1 = 25000 / (tickInterval), timeRound2 = 25000 / (tickInterval), timeRound3 = 27000 / (tickInterval), timeRound4 = 27000 / (tickInterval);

	/**
	 * Each deck is a list of CardSets, and shuffling the list decides which set fills each of the
	 * five slots. Every set holds only matching or only non-matching cards, so the set chosen
	 * decides the slot's answer.
	 */
	private List<CardSet> deck1;

	private List<CardSet> deck2;
	
	private List<CardSet> deck3;

	/**
	 * Rebuilt by each startTimer call after the old one is cancelled, since a cancelled
	 * java.util.Timer cannot schedule new tasks.
	 */
	private Timer timer;
	
	/**
	 * Cards of the current round, keyed 1 to numberOfQuestions; key 0 is never filled because
	 * showNextCard increments currentIndex before reading.
	 */
	private SparseArray<Card> cards;

	private TextView currentItemTextView, tapToContinueTextView, textView;

	private ImageView imageView1, imageView2;

	/**
	 * isFailed is set only after the wrong-answer animation finishes, so a tap on an ended round
	 * opens the failed screen only from then on; isBusy drops taps while a card transition runs.
	 */
	private boolean isFailed, isBusy;

	private View linearLayout1;

	/**
	 * currentIndex is the key of the card on screen, and it is 0 before the first card of a round
	 * is shown.
	 */
	private int currentIndex, numberOfQuestions;

	/**
	 * Set when the timer runs out so showFailedScreen picks the time-is-up text instead of the
	 * wrong-answer text; it is cleared once that screen is requested.
	 */
	private boolean timeUp;

	/**
	 * One question: two drawable resource ids shown side by side, with isMatch true only when both
	 * ids are the same resource. The true and false views are graded against isMatch.
	 */
	private class Card {
		private int firstSide;
		private int secondSide;
		private boolean isMatch;

		public Card(int firstImage, int secondImage) {
			super();
			this.firstSide = firstImage;
			this.secondSide = secondImage;
			this.isMatch = firstImage == secondImage;
		}
	}
	
	/**
	 * A group of cards that share one answer. A draw shuffles the group and takes its first card,
	 * so each draw picks one of its cards at random. getFirstCard would throw on an empty set, and
	 * every set built in initViews holds three or four cards.
	 */
	private class CardSet {
		private List<Card> cards;
		
		public CardSet(){
			cards = new ArrayList<Card>();
		}
		
		public void addCard(Card card){
			cards.add(card);
		}
		
		public Card getFirstCard(){
			return cards.get(0);
		}
		
		public void shuffleCards(){
			Collections.shuffle(cards);
		}
		
	}

	public Level102Fragment3() {
		super();
	}
	
	private void prepareDecks(){
		
		
	}
	
	/**
	 * Index comes from setupRound as the slot number minus one, so it ranges from 0 to 4 and the
	 * deck needs at least five sets; deck1 holds exactly five, deck2 six and deck3 eight.
	 */
	private Card drawFromDeck1(int index){
		deck1.get(index).shuffleCards();
		return deck1.get(index).getFirstCard();
	}
	
	
	private Card drawFromDeck2(int index){
		deck2.get(index).shuffleCards();
		return deck2.get(index).getFirstCard();
	}
	
	private Card drawFromDeck3(int index){
		deck3.get(index).shuffleCards();
		return deck3.get(index).getFirstCard();
	}

	
	/**
	 * Slides a view in from one own width to the right to its place over 250 ms, easing out;
	 * fillAfter keeps it at rest in place afterwards.
	 */
	private Animation createEnterAnimation(){
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(250);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setFillAfter(true);
		
		return anim;
	}

	/**
	 * Looks up the views, wires the true and false card views to onClick, and builds the three
	 * decks. It runs only from onCreateView while rootView is null, so the decks persist across
	 * later view creations.
	 */
	private void initViews() {
		wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
		currentItemTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
		AppUtils.TextViewUtils.applyAppTypeface(currentItemTextView);
		linearLayout1 = rootView.findViewById(R.id.linearLayout1);

		cards = new SparseArray<Card>();
		random = new Random();
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
		textView = (TextView) rootView.findViewById(R.id.text_textView);
		if(textView != null){
			textView.setTypeface(AppPreferences.font);
		}
		
		imageView1 = (ImageView) rootView.findViewById(R.id.imageView1);
		imageView2 = (ImageView) rootView.findViewById(R.id.imageView2);

		tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
		if(tapToContinueTextView != null){
			tapToContinueTextView.setTypeface(AppPreferences.font);
		}

		rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
		rootView.findViewById(R.id.true_card_view).setOnClickListener(this);
		
		// deck1 has two all-matching sets followed by three all-non-matching ones. Round 1 uses
		// all five, so it always asks two match and three non-match questions, only in shuffled
		// order.
		deck1 = new ArrayList<CardSet>();
		CardSet cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_17, R.drawable.ic_level269_17));
		cardSet.addCard(new Card(R.drawable.ic_level269_18, R.drawable.ic_level269_18));
		cardSet.addCard(new Card(R.drawable.ic_level269_19, R.drawable.ic_level269_19));
		cardSet.addCard(new Card(R.drawable.ic_level269_19_2, R.drawable.ic_level269_19_2));
		deck1.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_21, R.drawable.ic_level269_21));
		cardSet.addCard(new Card(R.drawable.ic_level269_22, R.drawable.ic_level269_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_23, R.drawable.ic_level269_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_22_2, R.drawable.ic_level269_22_2));
		deck1.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_17, R.drawable.ic_level269_18));
		cardSet.addCard(new Card(R.drawable.ic_level269_18, R.drawable.ic_level269_19));
		cardSet.addCard(new Card(R.drawable.ic_level269_19, R.drawable.ic_level269_17));
		deck1.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_21, R.drawable.ic_level269_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_22_2, R.drawable.ic_level269_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_23, R.drawable.ic_level269_21));
		deck1.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_22, R.drawable.ic_level269_21));
		cardSet.addCard(new Card(R.drawable.ic_level269_22_2, R.drawable.ic_level269_21));
		cardSet.addCard(new Card(R.drawable.ic_level269_23, R.drawable.ic_level269_22_2));
		deck1.add(cardSet);
		
		// deck2 has three matching and three non-matching sets, so the five slots drawn in round 2
		// contain either two or three matches.
		deck2 = new ArrayList<CardSet>();
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_21, R.drawable.ic_level269_i2_21));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_22, R.drawable.ic_level269_i2_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_21_2, R.drawable.ic_level269_i2_21_2));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_20, R.drawable.ic_level269_i2_20));
		deck2.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_22, R.drawable.ic_level269_i2_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_24, R.drawable.ic_level269_i2_24));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_25, R.drawable.ic_level269_i2_25));
		deck2.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_25, R.drawable.ic_level269_i2_25));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_24, R.drawable.ic_level269_i2_24));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_23));
		deck2.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_22, R.drawable.ic_level269_i2_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_21_2));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_21_2, R.drawable.ic_level269_i2_22));
		deck2.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_24, R.drawable.ic_level269_i2_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_25, R.drawable.ic_level269_i2_24));
		deck2.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_25, R.drawable.ic_level269_i2_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_21_2));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_24, R.drawable.ic_level269_i2_22));
		deck2.add(cardSet);
		
		// deck3 has four matching sets followed by four non-matching ones, reusing images from
		// both other decks; round 3 draws five of the eight, giving between one and four matches.
		deck3 = new ArrayList<CardSet>();
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_22, R.drawable.ic_level269_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_23, R.drawable.ic_level269_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_22_2, R.drawable.ic_level269_22_2));
		deck3.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_21, R.drawable.ic_level269_21));
		cardSet.addCard(new Card(R.drawable.ic_level269_23, R.drawable.ic_level269_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_22_2, R.drawable.ic_level269_22_2));
		deck3.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_25, R.drawable.ic_level269_i2_25));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_24, R.drawable.ic_level269_i2_24));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_23));
		deck3.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_25, R.drawable.ic_level269_i2_25));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_24, R.drawable.ic_level269_i2_24));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_23));
		deck3.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_21, R.drawable.ic_level269_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_22_2, R.drawable.ic_level269_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_23, R.drawable.ic_level269_21));
		deck3.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_22, R.drawable.ic_level269_21));
		cardSet.addCard(new Card(R.drawable.ic_level269_22_2, R.drawable.ic_level269_21));
		cardSet.addCard(new Card(R.drawable.ic_level269_23, R.drawable.ic_level269_22_2));
		deck3.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_25, R.drawable.ic_level269_i2_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_21_2));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_24, R.drawable.ic_level269_i2_22));
		deck3.add(cardSet);
		
		cardSet = new CardSet();
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_23, R.drawable.ic_level269_i2_22));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_24, R.drawable.ic_level269_i2_23));
		cardSet.addCard(new Card(R.drawable.ic_level269_i2_25, R.drawable.ic_level269_i2_24));
		deck3.add(cardSet);
		
		prepareDecks();
	}

	/**
	 * Advances to the next key, then shows both images and the position. For example, after the
	 * second correct answer currentIndex goes from 2 to 3 and the label reads "3 \ 5". It must not
	 * run past numberOfQuestions, because SparseArray.get returns null for a missing key.
	 */
	private void showNextCard() {
		currentIndex++;
		Card card = cards.get(currentIndex);
		
		imageView1.setImageResource(card.firstSide);
		imageView2.setImageResource(card.secondSide);
		currentItemTextView.setText(currentIndex + " \\ " + numberOfQuestions);

	}

	/**
	 * Moves to the next round and refills the cards map with five draws: rounds 1 to 3 each draw
	 * from one deck, and any later round mixes all three. Resetting currentIndex to 0 makes the
	 * first showNextCard show key 1. The timer is not started here; nextRound does that.
	 */
	private void setupRound() {
		currentRound++;

		currentIndex = 0;
		cards.clear();
		tapToContinueTextView.setText("");

		numberOfQuestions = 5;
		if (currentRound == 1) {
			Collections.shuffle(deck1);
			headerText = getLevelTitle();
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			
			maxTime = timeRound1;

			// Slot i takes set i-1 of the freshly shuffled deck, so the five slots use five
			// different sets.
			for (int i = 1; i < 6; i++) {
				cards.put(i, drawFromDeck1(i-1));
			}
		} else if (currentRound == 2) {
			Collections.shuffle(deck2);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			
			maxTime = timeRound2;
			for (int i = 1; i < 6; i++) {
				cards.put(i, drawFromDeck2(i-1));
			}
		} else if (currentRound == 3) {
			Collections.shuffle(deck3);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			
			maxTime = timeRound3;
			for (int i = 1; i < 6; i++) {
				cards.put(i, drawFromDeck3(i-1));
			}
		} else {
			
			Collections.shuffle(deck1);
			Collections.shuffle(deck2);
			Collections.shuffle(deck3);
			headerText = getString(R.string.success_congrats);
			tapToContinueText = getString(R.string.level33_tap_to_continue);
			
			maxTime = timeRound4;
			for (int i = 1; i < 6; i++) {
				// Each slot picks its deck at random (0 for deck3, 1 for deck1, 2 for deck2) but
				// still takes set i-1 of that deck.
				int next = random.nextInt(3);
				if(next == 0){
					cards.put(i, drawFromDeck3(i-1));
				} else if (next == 1){
					cards.put(i, drawFromDeck1(i-1));
				} else if (next == 2){
					cards.put(i, drawFromDeck2(i-1));
				} else {
					cards.put(i, drawFromDeck3(i-1));
				}
				
			}
		}
		
		// Filled here so startRound can hand the rule and round texts to the callback's message
		// screen.
		ruleText = getString(R.string.level102_rule);
		roundText =  getRoundText();
		isBusy = false;
		wrongView.setVisibility(View.INVISIBLE);
		isFailed = false;
	}

	/**
	 * Slides a view left by its own width over 200 ms, speeding up; fillAfter keeps it off-screen
	 * until an enter animation replaces it.
	 */
	private Animation createExitAnimation() {
		TranslateAnimation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		slideOut.setRepeatCount(0);
		slideOut.setDuration(200);
		slideOut.setFillAfter(true);
		slideOut.setInterpolator(new AccelerateInterpolator());

		return slideOut;
	}


	/**
	 * Reports the failure through the callback, with the time-is-up text when the timer ended the
	 * round and the wrong-answer text otherwise. It returns early when the fragment is not added,
	 * because getString needs an attached context.
	 */
	private void showFailedScreen() {
		try {

			if(!isAdded()) return;

			if (timeUp) {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
			} else {
				callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
			}
			timeUp = false;
		} catch (Throwable e) {
			Logger.logException(e, "Level4Fragment setFailedScreen");
		}
	}

	/**
	 * Slides the current card out, swaps in the next card, and slides it back in. Only textView's
	 * animations carry listeners. When its exit ends, the content is replaced while hidden; when
	 * its enter ends, isBusy is cleared. Taps therefore stay blocked for the whole transition,
	 * about 200 + 250 = 450 ms.
	 */
	private void animateToNextCard() {

		linearLayout1.startAnimation(createExitAnimation());
		imageView1.startAnimation(createExitAnimation());
		imageView2.startAnimation(createExitAnimation());

		Animation first = createExitAnimation();
		first.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showNextCard();
				
				linearLayout1.startAnimation(createEnterAnimation());
				imageView1.startAnimation(createEnterAnimation());
				imageView2.startAnimation(createEnterAnimation());
				
				Animation second = createEnterAnimation();
				second.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						isBusy = false;
					}
				});
				textView.startAnimation(second);
				
			}
		});
		textView.startAnimation(first);

	}

	/**
	 * Counts ticks at a fixed rate on a Timer thread, starting from timeAlreadyPassed. Each tick
	 * adds one to elapsedTicks and to the progress bar, so elapsedTicks at a correct final answer
	 * is the round's time in ticks. When it reaches maxTime, the task cancels itself and posts the
	 * wrong-answer feedback to the UI thread, marking timeUp.
	 */
	private void startTimer(final int timeAlreadyPassed) {
		isBusy = false;
		roundEnded = false;
		elapsedTicks = timeAlreadyPassed; 
		progressBar.setMax(maxTime);
		if(timer != null) timer.cancel();
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {

				try {

					// A wrong answer, a finished round or onRelease sets roundEnded; checking it
					// here lets the task end itself at the next tick.
					if (roundEnded || isStopped) {
						cancel();
						return;
					}
					elapsedTicks++;

					progressBar.setProgress(elapsedTicks);

					if (elapsedTicks >= maxTime) {
						cancel();

						if (roundEnded) {
							return;
						}

						// Leaves the bar at max 1 and progress 0, that is empty, once time is out.
						progressBar.setMax(1);
						progressBar.setProgress(1);
						progressBar.setProgress(0);

						final Activity activity = getActivity();
						if (activity == null) {
							cancel();
						} else {

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Checked again on the UI thread because a correct last answer
									// or a wrong tap may have ended the round between the tick and
									// this runnable.
									if (roundEnded) {
										return;
									}

									showWrongFeedback();

									// Set right after showWrongFeedback on the same UI thread, so
									// it is in place before any later tap can reach
									// showFailedScreen.
									timeUp = true;
								}
							});
						}
					}

				} catch (Throwable e) {
					Logger.logException(e, "Exception in startTimer");
				}
			}

		};
		timer.scheduleAtFixedRate(timerTask, 0, tickInterval);
	}
	
	

	/**
	 * Ends the round and plays the wrong-answer bounce. Only when that animation ends does it drop
	 * in the tap-to-continue text over 1500 ms and set isFailed, which arms onClick to open the
	 * failed screen. If the activity is gone by then, isFailed stays false.
	 */
	private void showWrongFeedback() {

		try {

			if(!isAdded()) return;

			roundEnded = true;

			wrongView.bringToFront();

			showWithBounce(null, new AnimationHelper.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animator animation) {

					try {

						if (!isAdded()) return;

						tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
						AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
						animationBuilder.duration(1500);
						animationBuilder.playOn(tapToContinueTextView);

						Activity activity = getActivity();
						if (activity == null) {
							isFailed = false;
							return;
						}
						isFailed = true;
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
	 * Pausing counts as failing: it reports the level-cannot-be-paused failure through the
	 * callback.
	 */
	@Override
	public void onPauseBlocked() {
		super.onPauseBlocked();
		callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
	}

	/**
	 * Scores are elapsed ticks, so lower is better. With a 100 ms tick, the baseline is 250 + 250
	 * + 270 + 270 = 1040 ticks. A total under 728 earns 5 stars, under 780 earns 4, under 884
	 * earns 3, under 988 earns 2, and anything else earns 1.
	 */
	@Override
	public void calculateStars() {

		int baseline = timeRound1 + timeRound2 + timeRound3 + timeRound4;
		int yourscore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

		if (yourscore < (baseline * 0.70)) {
			starCount = 5;
		} else if (yourscore < (baseline * 0.75)) {
			starCount = 4;
		} else if (yourscore < (baseline * 0.85)) {
			starCount = 3;
		} else if (yourscore < (baseline * 0.95)) {
			starCount = 2;
		} else {
			starCount = 1;
		}

	}

	/**
	 * Adds a be-faster hint for any result below 5 stars; null means no extra message.
	 */
	@Override
	public String getExtraMessage() {
		if (starCount < 5) {
			return getBeFasterMessage();
		} else {
			return null;
		}
	}

	/**
	 * With tryAgain, currentRound steps back one so setupRound's increment replays the same round;
	 * otherwise it resets to 0 and the level starts over from round 1.
	 */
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
	 * Sets up the round and shows its message while the timer is still stopped; play begins in
	 * nextRound.
	 */
	@Override
	public void startRound() {
		setupRound();
		callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
	}

	
	

	/**
	 * Starts play for the round set up by startRound: the timer from zero, the first card (key 1),
	 * and the enter animations on all card views. Taps are allowed right away.
	 */
	@Override
	public void nextRound() {
		try {

			startTimer(0);

			showNextCard();
			isFailed = false;
			linearLayout1.startAnimation(createEnterAnimation());
			textView.startAnimation(createEnterAnimation());
			imageView1.startAnimation(createEnterAnimation());
			imageView2.startAnimation(createEnterAnimation());
			isBusy = false;
		} catch (Throwable e) {
			Logger.reportException(e, "Exception in nextRound in Level40Fragment", true);
		}

	}

	/**
	 * Stores 65% of the round's tick limit as its score, truncated; with a 100 ms tick, round 1
	 * stores (int)(250 * 0.65) = 162. Four rounds stored this way total 162 + 162 + 175 + 175 =
	 * 674, which is under the 728 five-star threshold. Any round number past 3 writes to key 4.
	 */
	@Override
	public void passRoundWithMaximum() {

		try {
			if(roundScores != null){
				if (currentRound == 1) {
					roundScores.put(1, (int) (timeRound1 * 0.65));
				} else if (currentRound == 2) {
					roundScores.put(2, (int) (timeRound2 * 0.65));
				} else if (currentRound == 3) {
					roundScores.put(3, (int) (timeRound3 * 0.65));
				} else {
					roundScores.put(4, (int) (timeRound4* 0.65));
				}
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in passRoundWithMaximum in Level4Fragment");
		}
	}

	/**
	 * Drops the views and callback and sets roundEnded, so a timer task already scheduled stops at
	 * its next tick; the timer is then cancelled.
	 */
	@Override
	public void onRelease() {
		releaseViews();
		callback = null;
		roundEnded = true;
		try {
			if(timer != null) timer.cancel();
			timer = null;
		} catch (Throwable th) {}
	}

	@Override
	public void onLevelStop() {
		super.onLevelStop();
	}

	/**
	 * Takes the host as callback only when none is set yet and the host implements GameCallback,
	 * so the two onAttach overloads cannot overwrite each other.
	 */
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		if (callback == null && context instanceof GameCallback) {
			callback = (GameCallback) context;
		}
	}

	/**
	 * Grades a tap on the true or false card view. Once a round has ended, any tap, including one
	 * on the root view, only opens the failed screen, and only after isFailed is armed. While a
	 * round runs, taps on views other than the two card views are ignored.
	 */
	@Override
	public void onClick(View v) {
		try {

			if (!isAdded()) return;

			if (roundEnded) {
				if (isFailed) {
					showFailedScreen();
				}
				return;
			}

			if (isBusy) {
				return;
			}
			
			// Set before grading so a second tap during the transition is dropped; a correct
			// answer leaves it set until animateToNextCard's enter animation ends.
			isBusy = true;

			boolean isCorrect = false;

			if (v.getId() == R.id.true_card_view) {
				isCorrect = cards.get(currentIndex).isMatch;
			} else if (v.getId() == R.id.false_card_view) {
				isCorrect = !cards.get(currentIndex).isMatch;
			} else {
				isBusy = false;
				return;
			}

			if (!isCorrect) {
				timer.cancel();

				showWrongFeedback();
			} else {

				// A right answer on the last card ends the round with its elapsed ticks as the
				// score; for example, finishing round 2 at tick 180 stores 180 under key 2. After
				// round totalRounds (4), stars are computed and the success screen is shown;
				// otherwise the next round's message is shown.
				if (currentIndex == numberOfQuestions) {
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
					animateToNextCard();

				}
			}
		} catch (Throwable e) {
			Logger.logException(e, "onClick Level4Fragment");
		}

	}

	/**
	 * The view and decks are built only while rootView is null; later calls reuse them and only
	 * reset the progress bar and reread the arguments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {
			initScores();
			levelNumber = 258;
			totalRounds = 4;
			rootView = inflater.inflate(R.layout.fragment_level102, container, false);

			rootView.setOnClickListener(this);
			initViews();
		}

		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());

		return rootView;
	}

	/**
	 * Same guarded callback assignment as the Context overload, for the Activity form of onAttach.
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		if (callback == null && activity instanceof GameCallback) {
			callback = (GameCallback) activity;
		}
	}

}
