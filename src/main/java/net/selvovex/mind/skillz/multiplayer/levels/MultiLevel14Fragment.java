/*
 * Runs a two-round multiplayer level in which twelve cards get the twelve palette shades in random
 * positions and must be tapped in shade order. startRound calls prepareNextRound, which advances
 * the round and resets per-round state, then shows the rules screen. nextRound colours the cards
 * and fills cardStack so that its last element is always the card expected next. onClick pops that
 * element on every tap: a match shrinks the card away, a mismatch plays animateWrong and ends the
 * round. Emptying the stack in round 1 starts round 2, and emptying it in round 2 reports the win.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class MultiLevel14Fragment extends MultiplayerLevelFragment implements View.OnClickListener
{

	/**
	 * The twelve card views in layout order; a random index into this list decides which card
	 * receives each shade.
	 */
	private ArrayList<TextView> cards;
	private ArrayList<Integer> cardColors;
	/**
	 * Holds indexes into cards, not into cardColors, so that no card is coloured twice within a
	 * round.
	 */
	private HashSet<Integer> usedColorIndexes;
	/**
	 * Expected tap order, where the last element is the next correct card; onClick consumes it
	 * with pollLast.
	 */
	private ArrayDeque<TextView> cardStack;
	private Random randomGenerator;
	private TextView tappedText;
	private TextView wrongText;
	private TextView lastTappedCard;
	private int cornerRadius;
	/**
	 * Turned on by prepareNextRound and turned off by a wrong tap or a finished game, so taps
	 * during the wrong animation are ignored.
	 */
	private boolean acceptingTaps = false;

	/**
	 * Set only after the wrong-tap animation finishes, so that one later tap on an ended round
	 * shows the waiting-failed screen.
	 */
	private boolean readyForNext = false;

	/**
	 * Marks the tapped card and the card that was expected, zooms wrongText in and then out, and
	 * only then ends the round by calling finishRoundAndSend.
	 */
	private void animateWrong(View view)
	{
		try
		{
			if (!isAdded())
				return;
			waitingForResults = true;

			wrongText.bringToFront();

			wrongText.setText(getString(R.string.wrong_upper_two_exclam));

			// lastTappedCard already holds the card polled in onClick, which is the correct one,
			// not the card the player hit.
			lastTappedCard.setText(getString(R.string.level14_i_was_next));
			if (view instanceof TextView)
			{
				tappedText = (TextView) view;
				tappedText.setText(getString(R.string.level14_you_tapped_me));
			}
			Animation zoomIn = BaseLevelFragment.createZoomInAnimation();
			zoomIn.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					Animation zoomOutWrong = BaseLevelFragment.createZoomOutAnimation();
					zoomOutWrong.setAnimationListener(new Animation.AnimationListener()
					{

						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							try
							{
								// Set before finishRoundAndSend, so the next tap after the round
								// ends can show the failure screen.
								readyForNext = true;
								finishRoundAndSend();
								wrongText.setText(null);
							} catch (Throwable ignored) {}
						}

					});
					try
					{
						wrongText.startAnimation(zoomOutWrong);
					} catch (Throwable e)
					{
						Logger.logException(e, "zoomOutWrong.start()");
					}
				}
			});
			wrongText.startAnimation(zoomIn);
		} catch (Throwable e)
		{
			Logger.logException(e, "Exception in animateWrong() MultiLevel14Fragment");
		}
	}

	/**
	 * Runs once per inflated view. It binds the views, sets the level constants and builds the
	 * shade palette that nextRound walks through.
	 */
	private void initViews()
	{
		cornerRadius = getResources().getDimensionPixelSize(R.dimen.default_cardview_round_corners);
		initialDelay = 500;

		roundScores = new SparseArray<Integer>(2);
		progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

		wrongText = (TextView) rootView.findViewById(R.id.text_view_wrong);
		wrongText.setTextColor(Color.WHITE);
		wrongText.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
		wrongText.setTypeface(AppPreferences.font);
		usedColorIndexes = new HashSet<Integer>(15);
		cardStack = new ArrayDeque<TextView>();
		
		cards = new ArrayList<TextView>(15);
		randomGenerator = new Random();

		levelNumber = 14;

		totalRounds = 2;
		// Time in ms passed to showErrorScreen with the rules text at the start of each round.
		delay = 10000;

		cards.add((TextView) rootView.findViewById(R.id.card1));
		cards.add((TextView) rootView.findViewById(R.id.card2));
		cards.add((TextView) rootView.findViewById(R.id.card3));
		cards.add((TextView) rootView.findViewById(R.id.card4));
		cards.add((TextView) rootView.findViewById(R.id.card5));
		cards.add((TextView) rootView.findViewById(R.id.card6));
		cards.add((TextView) rootView.findViewById(R.id.card7));
		cards.add((TextView) rootView.findViewById(R.id.card8));
		cards.add((TextView) rootView.findViewById(R.id.card9));
		cards.add((TextView) rootView.findViewById(R.id.card10));
		cards.add((TextView) rootView.findViewById(R.id.card11));
		cards.add((TextView) rootView.findViewById(R.id.card12));

		for (TextView textView : cards)
		{
			textView.setShadowLayer(5, 5, 5, Color.BLACK);
			textView.setOnClickListener(this);
		}

		cardColors = new ArrayList<Integer>(12);
		
		// Ordered lightest to darkest, and the tap order in nextRound depends on this.
		cardColors.add(Color.parseColor("#FFFFFF"));
		cardColors.add(Color.parseColor("#FBE9E7"));
		cardColors.add(Color.parseColor("#FFCCBC"));
		cardColors.add(Color.parseColor("#FFAB91"));
		cardColors.add(Color.parseColor("#FF8A65"));
		cardColors.add(Color.parseColor("#FF7043"));
		cardColors.add(Color.parseColor("#FF5722"));
		cardColors.add(Color.parseColor("#E64A19"));
		cardColors.add(Color.parseColor("#BF360C"));
		cardColors.add(Color.parseColor("#942503"));
		cardColors.add(Color.parseColor("#631700"));
		cardColors.add(Color.parseColor("#210800"));
	}

	/**
	 * Called by startRound before the rules screen. It advances currentRound and clears the
	 * previous round's card labels, so round 1 uses the first rules text and any later round the
	 * second.
	 */
	private void prepareNextRound()
	{
		wrongText.setText("");
		currentRound++;
		// Both are emptied because nextRound uses all twelve indexes again each round.
		usedColorIndexes.clear();
		cardStack.clear();
		
		if (lastTappedCard != null)
			lastTappedCard.setText("");
		if (tappedText != null)
			tappedText.setText("");

		if (currentRound == 1)
		{
			try
			{
				headerText = getLevelTitle();
				ruleText = getString(R.string.level14_rules_1);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
			} catch (Throwable e)
			{
				Logger.logException(e, "Exception in nextRoundException:");
			}
		} else
		{
			try
			{
				headerText = getString(R.string.success_congrats);
				ruleText = getString(R.string.level14_rules_2);
				tapToContinueText = getString(R.string.level33_tap_to_continue);
			} catch (Throwable e)
			{
				Logger.logException(e, "Exception in nextRoundException:");
			}
		}
		roundText = getRoundText();
		
		acceptingTaps = true;
	}

	/**
	 * Draws random indexes until it finds an unused one, and recurses on a hit. This only ends
	 * while some index is still free, which holds because nextRound draws exactly twelve times
	 * after prepareNextRound has emptied the set.
	 */
	private int pickUniqueColorIndex()
	{
		int colorIndex = randomGenerator.nextInt(cardColors.size());
		if (usedColorIndexes.contains(colorIndex))
			return pickUniqueColorIndex();
		else
		{
			usedColorIndexes.add(colorIndex);
			return colorIndex;
		}
	}
	
	
	@Override
	public void restartRound(boolean startSameLevel) {
		try{
			super.restartRound(startSameLevel);
			// prepareNextRound increments the round, so decrementing here replays the same round,
			// while 0 restarts from round 1.
			if (startSameLevel) {
				currentRound --;
			} else {
				currentRound = 0;
			}
			roundEnded = false;
			
			if (readyForNext)
				readyForNext = false;

			startRound();
		} catch (Throwable e)
		{
			Logger.logException(e, "Exception in initForTryAgain:");
		}
	}
	
	@Override
	public void startRound() {
		super.startRound();
		prepareNextRound();
		callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
	}
	
	@Override
	public void nextRound() {
		roundEnded = false;
		readyForNext = false;
		// Cards are taken from the end of the stack: round 1 goes from lightest to darkest, later rounds the reverse
		if (currentRound == 1) {
			for (Integer color : cardColors)
			{

				int colorIndex = pickUniqueColorIndex();
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color, color });

				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setCornerRadius(cornerRadius);
				gd.setStroke(3, Color.BLACK);

				TextView textView = cards.get(colorIndex);
				textView.setBackground(gd);
				cardStack.addFirst(textView);
				textView.clearAnimation();
			}
		} else {
			for (Integer color : cardColors)
			{

				int colorIndex = pickUniqueColorIndex();
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color, color });

				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setCornerRadius(cornerRadius);
				gd.setStroke(3, Color.BLACK);

				TextView textView = cards.get(colorIndex);
				textView.setBackground(gd);
				cardStack.addLast(textView);
				textView.clearAnimation();
			}
		}
	}

	/**
	 * Cancels the timer and drops view and collection references; the fragment cannot play again
	 * until onCreateView rebuilds them.
	 */
	@Override
	public void onRelease()
	{
		releaseViews();
		callback = null;
		roundEnded = true;
		lastTappedCard = null;
		wrongText = null;
		tappedText = null;
		if (cards != null)
		{
			cards.clear();
			cards = null;
		}
		if (cardColors != null)
		{
			cardColors.clear();
			cardColors = null;
		}
		if (cardStack != null)
		{
			cardStack.clear();
			cardStack = null;
		}
		if (usedColorIndexes != null) {
			usedColorIndexes.clear();
			usedColorIndexes = null;
		}

		try
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		} catch (Throwable e)
		{
			Logger.logException(e, "Exception while canceling the timer in Level14Fragment on _release()");
		}
	}

	/**
	 * Left empty, so this level adds no behaviour for passing a round with maximum score or for
	 * computing stars.
	 */
	@Override
	public void passRoundWithMaximum() {
	}

	@Override
	public void calculateStars() {
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			
			// After the round has ended, a tap only acts if the wrong animation has finished, and
			// it acts once by showing the failure screen.
			if (roundEnded)
			{
				if (readyForNext)
				{
					readyForNext = false;
					showWaitingFailed();
				}
				return;	
			}
			
			if (!acceptingTaps)
				return;
			// The expected card is removed even on a wrong tap, so animateWrong can label it as
			// the one that was next.
			lastTappedCard = cardStack.pollLast();
			if (v.getId() == lastTappedCard.getId()) {

				// When the stack is empty, the last card of the round was just tapped correctly.
				if (cardStack.size() == 0)
				{
					if (currentRound == 2)
					{
						roundEnded = true;
						acceptingTaps = false;
						// The elapsed tick count at the moment of the win is stored and sent as
						// this player's result.
						saveMeCount = elapsedTicks;
						sendSaveMeCount();
						showWaitingWon();
					} else {
						// Round 1 finished, so the rules screen for round 2 is shown; the shrink
						// below still plays on the card just tapped.
						startRound();
					}
				}

				ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
				shrink.setDuration(400);
				shrink.setInterpolator(new AccelerateDecelerateInterpolator());
				// Keeps the card at zero scale after the animation, so it stays hidden until
				// nextRound clears it.
				shrink.setFillAfter(true);

				v.startAnimation(shrink);

			} else {
				// Taps are blocked at once so that nothing is polled from the stack while
				// animateWrong runs.
				acceptingTaps = false;
				animateWrong(v);
			}

		} catch (Throwable e)
		{
			Logger.logException(e, "Exception in clicked:");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These match the values initViews sets, so they are in place before any view exists.
		levelNumber = 14;
		totalRounds = 2;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is kept across calls, so views and scores are only set up the first
		// time, while the progress bar is reset on every call.
		if (rootView == null)
		{
			// 60 * 1000 divided by tickInterval; for example, a tickInterval of 100 gives a
			// maxTime of 600.
			maxTime = 60 * 1000 / tickInterval;
			rootView = inflater.inflate(R.layout.multiplayer_fragment_level14, container, false);
			initScores();
			initViews();
		}
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);

		handleExtra(getArguments());
		return rootView;

	}
}
