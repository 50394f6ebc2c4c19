/*
 * Shows the result screen after a level is won. It reads the level number, middle text and star
 * count from the fragment arguments, credits brains once per result, stores the new star count and
 * lists any levels unlocked by the gain. On each onCreateView it then shows the stars tutorial, or
 * the rating dialog on every fifth level, or possibly an interstitial ad. The star count-up starts
 * in onViewCreated unless an ad is showing, in which case the ad's dismiss callback starts it.
 * Star callbacks drive the brains counter, the confetti and the congratulation wobble, while the
 * retry and next cards hand control back to the hosting level activity through host.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.Random;

import net.selvovex.mind.skillz.BaseActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.rcomponents.StarsLayout;
import net.selvovex.mind.skillz.rcomponents.confetti.ConfettiAnimator;
import net.selvovex.mind.skillz.rcomponents.confetti.ConfettiBuilder;
import net.selvovex.mind.skillz.rcomponents.tutorial.TutorialOverlay;
import net.selvovex.mind.skillz.singleplayer.AbstractLevelActivity;
import net.selvovex.mind.skillz.utils.Callbacks;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.InterstitialHelper;
import net.selvovex.mind.skillz.utils.LevelEvents;
import net.selvovex.mind.skillz.utils.Logger;

public class LevelSuccessFragment extends LevelScreenFragment implements View.OnClickListener
{
	private View rootView;

	private View retryCard;
	private View nextCard;
	private TextView downText;
	private TextView middleText;
	private TextView congratsText;
	private TextView levelUpText;
	private StarsLayout starsLayout;

	/**
	 * Both values are read again from the arguments on every onCreateView; currentStars is also
	 * the count that the star callbacks compare against before firing confetti and the
	 * congratulation animation.
	 */
	private int level;
	private int currentStars;
	private TextView brainsText;
	private TextView shareText;

	private ViewGroup backgroundLayout;
	private ConfettiAnimator confettiAnimator;
	/**
	 * Handed to ConfettiBuilder in createConfettiBuilder as the palette for each confetti burst.
	 */
	private final int[] confettiColors = {
			AppUtils.ColorUtils.colorAccent,
			AppUtils.ColorUtils.redBg,
			AppUtils.ColorUtils.greyDark,
			AppUtils.ColorUtils.greenBg };

	//When we show an ad, we should wait until is closed to show anything in the CardViews
	//In this boolean we save the information temporarily
	private boolean adShowing;

	/**
	 * Runs only when the root view is first inflated. It registers this fragment as click listener
	 * for the background and both cards, so onClick has to tell them apart by id.
	 */
	private void initViews()
	{
		backgroundLayout = (ViewGroup) rootView.findViewById(R.id.background_layout);
		LinearLayout bgLayout = (LinearLayout) rootView.findViewById(R.id.bg_layout);
		bgLayout.setOnClickListener(this);

		brainsText = (TextView) rootView.findViewById(R.id.text_view_brains_number);
		brainsText.setTypeface(AppPreferences.font);

		middleText = (TextView) rootView.findViewById(R.id.text_view_middle);
		middleText.setTypeface(AppPreferences.font);
		levelUpText = (TextView) rootView.findViewById(R.id.textViewUp);
		levelUpText.setTypeface(AppPreferences.font);
		congratsText = (TextView) rootView.findViewById(R.id.text_view_congrats);
		congratsText.setTypeface(AppPreferences.font);

		downText = (TextView) rootView.findViewById(R.id.text_view_down);
		downText.setTypeface(AppPreferences.font);

		shareText = (TextView) rootView.findViewById(R.id.share_textView);
		shareText.setTypeface(AppPreferences.font);

		retryCard = rootView.findViewById(R.id.card_view_retry);
		retryCard.setOnClickListener(this);
		nextCard = rootView.findViewById(R.id.card_view_next);
		nextCard.setOnClickListener(this);

		starsLayout = (StarsLayout) rootView.findViewById(R.id.stars_layout);
		starsLayout.init();
	}

	/**
	 * Any running animator is stopped and released before a new one is built, so a second call
	 * restarts the confetti instead of layering two bursts; errors are logged and swallowed so the
	 * result screen stays usable.
	 */
	private void animateConfetti()
	{
		try
		{
			if (confettiAnimator != null)
			{
				confettiAnimator.stop();
				confettiAnimator.release();
			}
			confettiAnimator = createConfettiBuilder().build();
			confettiAnimator.setSpeed(150);
			confettiAnimator.setDuration(7100L);
			confettiAnimator.animate();
		} catch (Throwable t) {
			Logger.logException(t, "animateConfetti LevelSuccessFragment");
		}
	}

	private void animateCongrats()
	{
		ScaleAnimation animation = new ScaleAnimation(
				1, 1.5f, 1, 1.5f, // from x: 1, to x: 1.5; from y: 1, to y: 1.5
				Animation.RELATIVE_TO_SELF, .5f, // center x
				Animation.RELATIVE_TO_SELF, .5f); // center y
		animation.setDuration(500);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(6);
		animation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				try
				{
					if (getActivity() == null)
						return;

					ScaleAnimation reverseAnimation = new ScaleAnimation(
							1.5f, 1, 1.5f, 1, // from x: 1.5, to x: 1; from y: 1.5, to y: 1
							Animation.RELATIVE_TO_SELF, .5f, // center x
							Animation.RELATIVE_TO_SELF, .5f); // center y
					reverseAnimation.setDuration(700);
					reverseAnimation.setInterpolator(new DecelerateInterpolator());
					congratsText.startAnimation(reverseAnimation);
				}
				catch (Throwable e)
				{
					Logger.logException(e, "onAnimationEnd animateCongrats");
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});

		// Scale and rotation keyframes play together over 6000 ms. Each list holds 37 values in
		// four shake groups, each group opening at scale 1.0 and rotation 0, and each list closes
		// on those values so the text ends where it began. The set's decelerating interpolator is
		// applied to every child, so later keyframes take longer than earlier ones.
		AnimatorSet k = new AnimatorSet();
		k.setDuration(6000); /* You can manage the time of the blink with this parameter*/
		k.setInterpolator(new DecelerateInterpolator());
		k.playTogether(
				ObjectAnimator.ofFloat(congratsText, "scaleX", 1.0f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f, 0.9f,
						0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f,
						0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f),
				ObjectAnimator.ofFloat(congratsText, "scaleY", 1.0f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f, 0.9f,
						0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f,
						0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f),
				ObjectAnimator.ofFloat(congratsText, "rotation", 0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 0f, -3f, -3f, 3f, -3f, 3f,
						-3f, 3f, -3f, 0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 0f, -3f, -3f, 3f, -3f, 3f, -3f, 3f, -3f, 0f)
		);
		k.start();
	}

	/**
	 * Returns true when the tutorial is queued, which makes onCreateView skip both the rating
	 * dialog and the ad on that pass. The overlay is posted to starsLayout so it is anchored after
	 * the stars have been laid out.
	 */
	private boolean showStarsTutorial()
	{
		if (AppPreferences.needsTutorialStarsSuccess())
		{
			starsLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						((BaseActivity) getActivity()).createDefaultTutorial(getString(R.string.tutorial_after_success_receive_stars),
								getString(R.string.tutorial_each_star_one_brain), starsLayout, new TutorialOverlay.TutorialListener()
								{
									@Override public void onTutorialComplete()
									{
										// The flag is saved only from the completion callback, not
										// when the overlay is shown.
										AppPreferences.markTutorialStarsSuccess();
									}
								}).show();
					} catch (Throwable t) {
						Logger.logException(t, "onResume Appodeal.resume()");
					}
				}
			});

			return true;
		}
		return false;
	}

	/**
	 * Clears the stars listener first so no count callback reaches this fragment afterwards.
	 * Nulling rootView makes the next onCreateView inflate and bind a fresh layout.
	 */
	@Override
	public void onRelease()
	{
		if (starsLayout != null)
			starsLayout.setListener(null);
		host = null;
		rootView = null;
		levelUpText = null;
		middleText = null;
		congratsText = null;
		retryCard = null;
		nextCard = null;
		starsLayout = null;
	}

	@Override
	public void onLevelStop()
	{

	}

	@Override
	public void onClick(View view)
	{
		// A click on the background layout matches neither card id and falls through both
		// branches. If onRelease has already nulled the cards, the id lookup throws and the outer
		// catch logs it.
		if (view == null)
			return;

		try
		{
			int id = view.getId();

			if(id == nextCard.getId()) {
				if (StarsData.isUnlocked(level + 1)) {

					// Bonus levels cannot be started in color-blind mode, so the dialog's button
					// finishes the host instead of advancing.
					if (AppPreferences.isColorBlind() && StarsData.isBonusLevel(level + 1)) {
						Dialogs.showMessageDialogWithCallback(host,
								getString(R.string.color_blind_activated),
								getString(R.string.color_blind_cannot_start_game), new View.OnClickListener() {
									@Override public void onClick(View view) {
										host.finish();
									}
								});
						return;
					}

					host.onLevelPassed();

				} else {

					// Locked next level: one option finishes the level activity and returns to the
					// menu, the other opens the shopping dialog.
					Dialogs.showOkCancelDialogWithOption(host,
							getString(R.string.success_next_level_locked),
							getString(R.string.success_not_enough_stars_to_unlock),
							getString(R.string.pause_main_menu),
							new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									try
									{
										// Closing the Level Activity
										getActivity().finish();
									} catch (Throwable e) {
										Logger.logException(e, "Exception finishing the Activity in onClick in LevelSuccessFragment");
									}
								}

							},
							getString(R.string.unlock),
							new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									try
									{
										Dialogs.showShoppingDialog(getActivity());
									}
									catch (Throwable e)
									{
										Logger.logException(e, "Exception finishing the Activity in onClick in LevelSuccessFragment");
									}
								}

							});

				}
			} else if(id == retryCard.getId()) {

				host.retryLevel();
			}


		}
		catch (Throwable e)
		{
			Logger.logException(e, "LevelSuccessFragment onClick");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.fragment_level_success, container, false);

			initViews();

			new Random();
		}

		// Arguments are required; level, middle text and star count all come from this bundle.
		Bundle b = getArguments();
		level = b.getInt("level");

		levelUpText.setText(String.format(getString(R.string.level_upper_format), level));
		middleText.setText(b.getString("textmiddle"));
		currentStars = b.getInt("currentstarsfloat");
		boolean rewardsGranted = b.getBoolean("rewards_granted", false);
		// The flag is written back into the arguments bundle, so a later onCreateView for the same
		// result sees true and does not credit the brains again.
		b.putBoolean("rewards_granted", true);

		// Adds every star of this run, not only the gain over the stored count, once per result.
		if (!rewardsGranted)
			BrainsWallet.addBrains(currentStars);

		brainsText.setText("+0");
		// Gain over the stored count, read before updateLevelStars overwrites it. For example,
		// stored 1 and earned 3 gives 2, which is passed to getAvailableLevels; stored 3 and
		// earned 2 gives -1, so no unlock lines are built and downText is cleared to the empty
		// string.
		int stars = currentStars - StarsData.getLevelStars(level);

		String text = "";
		if (stars > 0)
		{
			ArrayList<Integer> levels = StarsData.getAvailableLevels(stars);
			if (levels.size() > 0)
			{


				for (int i : levels)
				{
					text += String.format(getString(R.string.success_new_level_unlocked_format), i) + "\n";

					LevelEvents.logLevelUnlocked(i);
				}
			}
		}

		downText.setText(text);

		// Must run after the gain above is computed, or the difference would always be zero.
		StarsData.updateLevelStars(level, currentStars);

		starsLayout.setStars(currentStars);
		starsLayout.prepare();
		// Reset before the ad decision so that only showAdIfNeeded can set it for this pass.
		adShowing = false;

		if (!showStarsTutorial())
		{
			// Level 10 with the flag unset shows the rating dialog and skips the ad check for that
			// pass; level 7 goes straight to showAdIfNeeded.
			if(level % 5 == 0 && !AppPreferences.getBooleanOrDefault("APP_RATER_DONT_SHOW_AGAIN", false)) {
				showRateDialog(getActivity());
			} else {
				showAdIfNeeded();
			}

		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onViewCreated runs after onCreateView returns, so adShowing already holds the ad
		// decision; when it is true the dismiss callback starts the stars instead.
		if (!adShowing)
		{
			startStarsAnimation();
		}
	}

	/**
	 * Uses the current size of backgroundLayout, which is 0 by 0 before layout. It is reached only
	 * from star callbacks that start inside a runnable posted to starsLayout.
	 */
	private ConfettiBuilder createConfettiBuilder() {
		//center
		int centerX = backgroundLayout.getWidth() / 2;
		int centerY = backgroundLayout.getHeight() / 2;
		return ConfettiBuilder.create(backgroundLayout, centerX, centerY, confettiColors);
	}

	private void showAdIfNeeded()
	{
		try
		{
			if (InterstitialHelper.shouldShowAd())
			{
				// Set before the interstitial is shown so that onViewCreated skips the count-up;
				// the dismiss callback clears it and starts the stars itself.
				adShowing = true;
				Callbacks.DismissCallback listener = new Callbacks.DismissCallback()
				{
					@Override
					public void onDismissed()
					{
						adShowing = false;
						startStarsAnimation();
					}
				};
				InterstitialHelper.showInterstitial(getActivity(), listener);
			}
			else
			{
				//No interstitial shown: show the cross promo if it is ready
				if(getActivity() != null && isAdded() && getActivity() instanceof BaseActivity) {
					((BaseActivity) getActivity()).showCrossPromoIfReady();
				}
			}
		} catch (Throwable e) {
			Logger.logTrace("showAdIfNedded LevelSuccessFragment");
		}
	}

	/**
	 * The work is posted to starsLayout so counting starts after layout. The null check is
	 * repeated inside the runnable because onRelease may run between posting and execution.
	 */
	private void startStarsAnimation() {
		try {

			if (starsLayout == null) {
				return;
			}

			starsLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						if(starsLayout == null)
						{
							return;
						}
						starsLayout.setListener(new StarsLayout.StarsListener()
						{
							@Override
							public void onStarCounted(int starNumber)
							{
								// host is nulled in onRelease, so a late callback after release
								// returns before touching the views.
								if(host == null || getActivity() == null) {
									return;
								}
								brainsText.setText("+" + starNumber);
								// Confetti fires only on the callback whose count equals
								// currentStars, at the moment the brains counter shows the full
								// reward.
								if (starNumber == currentStars)
								{
									try
									{
										animateConfetti();
									}
									catch (Throwable t)
									{
										Logger.logException(t, "startAnimating Confetti - LevelSuccessFragment");
									}
								}
							}

							@Override
							public void onLastStarReached(int starNumber)
							{
								// The congratulation animation runs only when the last star
								// reached is the full earned count.
								if (starNumber == currentStars)
								{
									try
									{
										animateCongrats();
									}
									catch (Throwable t)
									{
										Logger.logException(t, "startAnimating Congrats - LevelSuccessFragment");
									}
								}
							}
						});
						starsLayout.start();
					} catch (Throwable e) {
						Logger.logException(e, "Exception in startAnimating2");
					}
				}
			});
		}
		catch (Throwable ex) {
			Logger.logException(ex, "Exception in startAnimating1");
		}
	}

	@Override
	public void onPauseBlocked() {

	}

	@Override
	public void onPause() {
		super.onPause();

		// instanceof is false for a null activity, so this is skipped when the fragment is
		// detached.
		if(getActivity() instanceof AbstractLevelActivity) {
			((AbstractLevelActivity) getActivity()).hideAds();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause: ads are hidden while paused and loaded again on resume.
		if(getActivity() instanceof AbstractLevelActivity) {
			((AbstractLevelActivity) getActivity()).loadAds();
		}

	}

	/**
	 * Play in-app review: requestReviewFlow fetches a ReviewInfo asynchronously, and
	 * handleReviewTask launches the flow with it.
	 */
	public void requestReview() {
		ReviewManager manager = ReviewManagerFactory.create(getActivity());
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> handleReviewTask(manager, task));
	}
	private void handleReviewTask(ReviewManager manager, Task<ReviewInfo> task) {
		// On success the review flow is launched and its outcome updates the "don't show again"
		// preference.
		if (task.isSuccessful()) {
			ReviewInfo reviewInfo = task.getResult();
			Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
			flow.addOnCompleteListener(result -> {
				//React to whatever happens after the review is complete
				AppPreferences.saveBooleanAsync("APP_RATER_DONT_SHOW_AGAIN", true);
			});
			flow.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					//Will continue to show every time happened up to here
					AppPreferences.saveBooleanAsync("APP_RATER_DONT_SHOW_AGAIN", false);
				}
			});
		} else {
			//In case the request failed we should open the app rater dialog.
			showRateDialog(getActivity());
		}
	}

	/**
	 * Builds the rating dialog with three buttons. Rate dismisses it and starts the in-app review;
	 * the other two only record the preference that onCreateView checks on every fifth level.
	 */
	public void showRateDialog(final Context context) {
		try
		{
			final Dialog dialog = new Dialog(context, R.style.AboutDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_rate_us);

			TextView textView = (TextView) dialog.findViewById(R.id.text_textView);
			if(textView != null) {
				textView.setTypeface(AppPreferences.font);
			}

			dialog.findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					requestReview();
				}
			});

			dialog.findViewById(R.id.remindLater_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Writing false keeps the dialog eligible, so it appears again on the next
					// level divisible by 5.
					AppPreferences.saveBooleanAsync("APP_RATER_DONT_SHOW_AGAIN", false);
					dialog.dismiss();
				}
			});

			dialog.findViewById(R.id.noThanks_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Writing true makes the check in onCreateView skip the dialog for later
					// levels.
					AppPreferences.saveBooleanAsync("APP_RATER_DONT_SHOW_AGAIN", true);
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		catch (Throwable e) {
			// Failures while building or showing the dialog are reported rather than thrown, so
			// the result screen continues without it.
			Logger.reportException(e, "showRateDialog RDialogs", true);
		}
	}
}
