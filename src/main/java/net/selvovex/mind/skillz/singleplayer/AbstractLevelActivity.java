/*
 * An abstract base activity that runs a level by swapping four fragments in one frame layout: a
 * first message screen, the action fragment that plays the level, a success screen and a failed
 * screen. Game code reports outcomes through the GameCallback methods. Each of those methods puts
 * text or an action id into a Bundle, sets it as the target fragment's arguments, replaces the
 * frame's content and records that fragment in currentFragment. The lifecycle handlers read
 * currentFragment, resumePending and resumeInProgress to stop play in onStop and to show the pause
 * dialog once on return. Neither level nor actionFragment is assigned in this class, and
 * createFragments must run before any show method that uses the other screens.
 */
package net.selvovex.mind.skillz.singleplayer;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import net.selvovex.mind.skillz.BaseActivity;
import net.selvovex.mind.skillz.MainApplication;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.multiplayer.googleplay.GoogleApiManager;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment.FragmentAction;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Dialogs;
import net.selvovex.mind.skillz.utils.InterstitialHelper;
import net.selvovex.mind.skillz.utils.LevelActivities;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * This is the base for all levels. It uses fragments to do so
 */
@SuppressWarnings("deprecation")
public abstract class AbstractLevelActivity extends BaseActivity implements GameCallback
{
	/**
	 * Set only when the animator scale could not be reset. After that, pass-round, pass-level and
	 * save-me grant a wallet bonus instead of switching fragments, and make-rules and retry return
	 * at once.
	 */
	protected boolean animationsBlocked;

	/**
	 * This single gameplay fragment is reused for every in-level action; the requested action
	 * travels as an id under "actionextra" in its arguments.
	 */
	protected BaseLevelFragment actionFragment;
	protected LevelScreenFragment firstScreenFragment;
	protected LevelScreenFragment successFragment;
	protected LevelScreenFragment failedFragment;

	/**
	 * Holds the fragment most recently committed to the frame; back press and resume compare it by
	 * identity with the other fields to decide what to do.
	 */
	protected LevelScreenFragment currentFragment;

	/**
	 * The level number picks the background, fills the share text and analytics events, is saved
	 * on finish, and level + 1 selects the next activity.
	 */
	protected int level;

	protected boolean isTutorial;

	/**
	 * pauseLevel sets resumePending; onResume, restartLevel and showFailedScreen clear it.
	 */
	protected boolean resumePending = false;
	/**
	 * Set while the pause dialog is up and cleared by resumeLevel or restartLevel; it stops a
	 * second dialog from opening.
	 */
	protected boolean resumeInProgress = false;

	/**
	 * When true and the failed screen has no bottom text, that screen may get a random
	 * encouragement line.
	 */
	protected boolean showEncouragement = true;

	/**
	 * This static value is shared by every level activity in the process. It starts at 5 so the
	 * first failure past round 1 can offer try-again. saveMe sets it to 0 and each failed screen
	 * adds 1, so after a save it reaches 5 again only on the fifth failure (1, 2, 3, 4, 5).
	 */
	private static int retryCount = 5;

	/**
	 * The first display of the first screen is committed without animation; every later display
	 * slides in from the right.
	 */
	protected boolean firstScreenShown = true;

	/**
	 * Turns the enter and exit animators on or off for next-round transitions.
	 */
	protected boolean animateNextRound = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UiHandler.cancelAll();
		if (!MainApplication.initialized) runStartupChecks();
		
	}

	/**
	 * Fragment events are ignored at this level; a subclass has to override this method to react
	 * to them.
	 */
	@Override
	public void onFragmentAction(net.selvovex.mind.skillz.singleplayer.GameCallback.GameEvent event, Bundle bundle)
	{

	}

	/**
	 * Reads the global animator duration scale. If it differs from 1, the method forces
	 * ValueAnimator's scale back to 1 through reflection. When that throws, it blocks animations,
	 * shows a failed screen with instructions and opens developer settings. The failed screen
	 * needs createFragments and actionFragment to be in place; otherwise the exception is only
	 * logged inside showFailedScreen.
	 */
	@TargetApi(17)
	public void checkAnimatorScale()
	{
		// On API 17+ the scale lives in Settings.Global, and below that in Settings.System. A
		// missing value reads as 1.0f, the platform default, so it does not trigger the reset attempt.
		final float durationScale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.getFloat(
				getContentResolver(),
				"animator_duration_scale",
				1.0f) : Settings.System.getFloat(getContentResolver(), "animator_duration_scale", 1.0f);
		if (durationScale != 1.0f)
		{
			try
			{
				// Reset the animator duration scale through reflection
				Class.forName("android.animation.ValueAnimator").getMethod("setDurationScale", float.class).invoke(null, 1f);
			}
			catch (final Throwable e1)
			{
				Toast.makeText(
						this,
						"To can play this level, please change the \"Animator duration scale\" to \"Animator duration scale 1x\"",
						Toast.LENGTH_SHORT).show();
				// The flag is set before the failed screen is shown, so any later pass or save
				// request takes the bonus branch.
				animationsBlocked = true;
				showFailed(
						"Animations stopped",
						"The Animations of your phone are off.\nPlease go to Settings -> \"Developer Options\" -> Then set the \"Animation Duration Scale\" to 1x",
						null,
						null);
				// Developer settings open 250 ms later. If no activity handles that settings
				// action, the exception is logged and the user stays on the failed screen.
				UiHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
						}
						catch (final Throwable e1)
						{
							Logger.logException(e1, "Exception in starting Development Settings");
						}
					}
				}, 250L);
			}
		}
	}
	
	/**
	 * isTutorial changes only when the launching intent carries an IS_TUTORIAL extra; otherwise it
	 * keeps its current value, which is false unless already set. Any exception while reading
	 * extras is logged.
	 */
	protected void extractTutorialFlag()
	{
		try
		{
			if (getIntent().getExtras() != null)
			{
				if (getIntent().getExtras().containsKey("IS_TUTORIAL"))
				{
					isTutorial = getIntent().getExtras().getBoolean("IS_TUTORIAL", false);
				}
			}
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "extractFromBundle");
		}
	}

	/**
	 * cleanupLevel runs here and also in finish, so a normally finished level calls it twice;
	 * implementations must tolerate repeated calls.
	 */
	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		cleanupLevel();
		releaseFragments();
	}

	/**
	 * Each fragment gets onRelease and its field is set to null. All four share one try block, so
	 * an exception from one fragment skips the releases after it and leaves currentFragment set.
	 */
	protected void releaseFragments()
	{
		try
		{
			if (actionFragment != null)
			{
				actionFragment.onRelease();
				actionFragment = null;
			}
			if (firstScreenFragment != null)
			{
				firstScreenFragment.onRelease();
				firstScreenFragment = null;
			}
			if (successFragment != null)
			{
				successFragment.onRelease();
				successFragment = null;
			}
			if (failedFragment != null)
			{
				failedFragment.onRelease();
				failedFragment = null;
			}
			currentFragment = null;
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "Exception in _release in NewLevelActivity");
		}
	}

	/**
	 * Saves the level number and sets result code 5 with the launching intent before cleanup.
	 * super.finish still runs if any of these steps throws, because the catch only logs.
	 */
	@Override
	public void finish()
	{
		try
		{
			AppPreferences.setLevel(level);
			setResult(5, getIntent());
			cleanupLevel();
		}
		catch (final Exception e1)
		{
			Log.w("me2", "method finish() : " + this.getClass() + "\n" + e1.getMessage());
		}
		super.finish();
	}

	/**
	 * Builds the success, failed and first-screen fragments and hands each this activity as host.
	 * Every call replaces the previous instances, and the action fragment is not created here.
	 */
	public final void createFragments()
	{
		successFragment = new LevelSuccessFragment();
		successFragment.setHost(this);

		failedFragment = new FailedFragment();
		failedFragment.setHost(this);

		firstScreenFragment = new FirstScreenFragment();
		firstScreenFragment.setHost(this);

	}
	
	/**
	 * Called from both finish and onDestroy, so it may run more than once for the same activity.
	 */
	public abstract void cleanupLevel();

	/**
	 * Levels 1, 3, 6 and 10, and any number not listed, get the plain background colour. Each
	 * other level loads one drawable into the background image view through Picasso. For example,
	 * level 13 loads back_wood_2 and level 14 falls to the colour.
	 */
	protected void setLevelBackground()
	{
		switch (level)
		{
			case 1:
			case 3:
			case 6:
			case 10:
				findViewById(R.id.background_image_view).setBackgroundColor(AppUtils.ColorUtils.backgroundColor);
				break;
			case 2:
			case 13:
				Picasso.with(this).load(R.drawable.back_wood_2).into((ImageView) findViewById(R.id.background_image_view));
				break;
			case 4:
			case 11:
				Picasso.with(this).load(R.drawable.background_circle_2).into((ImageView) findViewById(R.id.background_image_view));
				break;
			case 5:
			case 9:
				Picasso.with(this).load(R.drawable.back_wood_3).into((ImageView) findViewById(R.id.background_image_view));
				break;
			case 7:
				Picasso.with(this).load(R.drawable.background_circles).into((ImageView) findViewById(R.id.background_image_view));
				break;
			case 8:
			case 12:
				Picasso.with(this).load(R.drawable.back_wood_1).into((ImageView) findViewById(R.id.background_image_view));
				break;
			default:
				findViewById(R.id.background_image_view).setBackgroundColor(AppUtils.ColorUtils.backgroundColor);
				break;
		}
	}

	/**
	 * Captures the whole window's root view as a bitmap and shares it with text built from the
	 * level number and the store URL string.
	 */
	public void shareClicked(View v)
	{
		AppUtils.shareBitmap(
				this,
				String.format(getString(R.string.share_text_format), level, getString(R.string.skillz_playstore_url)),
				AppUtils.captureView(getWindow().getDecorView().getRootView()));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		BillingManager.shouldShowAds();
	}

	/**
	 * Acts only when resumePending is set, which normally follows onStop. If gameplay was showing,
	 * the pause dialog opens; if the first screen was showing, it gets onPauseBlocked; the success
	 * and failed screens get nothing. Any exception finishes the activity.
	 */
	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			if (resumePending)
			{
				resumePending = false;
				if (currentFragment == actionFragment)
				{
					showPauseDialog();
				}
				else if (currentFragment == firstScreenFragment)
				{
					firstScreenFragment.onPauseBlocked();
				}
			}
		}
		catch (final Throwable e1)
		{
			finish();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		pauseLevel();
	}

	/**
	 * Called from onStop and from back press during gameplay; it marks that the next onResume must
	 * handle a pause.
	 */
	public void pauseLevel()
	{
		resumePending = true;
		if (currentFragment != null)
		{
			currentFragment.onLevelStop();
		}

	}

	/**
	 * Clearing resumeInProgress lets a later pause open the dialog again.
	 */
	public void resumeLevel()
	{
		try
		{
			if (currentFragment != null) currentFragment.onPauseBlocked();
			resumeInProgress = false;
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "resumeClicked LevelActivity " + level);
		}
	}

	/**
	 * Counts toward the interstitial counter. While gameplay is showing, the action fragment
	 * restarts in place; on any other screen the whole activity is recreated. On an exception the
	 * error is logged and the level finishes.
	 */
	public void restartLevel()
	{
		try
		{
			InterstitialHelper.incrementCounter();
			resumeInProgress = false;
			resumePending = false;
			if (currentFragment != null && currentFragment == actionFragment)
			{
				actionFragment.handleAction(FragmentAction.RESTART_LEVEL);
				return;
			}
			recreate();
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "Exception in restartLevel level: " + level);
			finish();
		}
	}

	/**
	 * During gameplay, back pauses the level and opens the dialog. On any other screen it cancels
	 * UiHandler work and leaves the level.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			if (currentFragment == actionFragment)
			{
				pauseLevel();
				showPauseDialog();
			}
			else
			{
				UiHandler.cancelAll();
				finish();
			}
		}
		catch (final Throwable e1)
		{
			Logger.reportException(e1, "onBackPressed LevelActivity " + level, true);
		}
	}

	/**
	 * Opens the dialog at most once per pause. For example, back press sets resumeInProgress; if
	 * the activity then stops and resumes, onResume reaches this method and returns early, so one
	 * dialog shows.
	 */
	private void showPauseDialog()
	{
		try
		{
			if (resumeInProgress)
			{
				return;
			}
			resumeInProgress = true;
			Dialogs.showPauseDialog(this);
		}
		catch (final Throwable e1)
		{
		}
	}
	
	@Override
	public void showFailed(final String title, final String textMiddle, final String textDown, String textRound)
	{
		// Forwards with round -1, and the failed screen is built from these texts alone.
		showFailedScreen(title, textMiddle, textDown, textRound, -1);
	}

	@Override
	public void showMessage(String textUp, String textMiddle, String textDown, String textRound, int round)
	{
		// The round argument is not forwarded. The first screen gets -1 for both delay and round,
		// and no dialog message.
		showFirstScreen(textUp, textMiddle, textDown, textRound, -1, null, -1);
	}

	/**
	 * Together with BillingManager.shouldShowAds and AppPreferences.isSwDefault, this flag decides
	 * whether loadAds and hideAds do anything.
	 */
	boolean adsEnabled = true;


	@Override
	public void showMessageScreen(String textUp, String textMiddle, String textDown, String textRound)
	{
		showMessage(textUp, textMiddle, textDown, textRound, -1);
	}

	@Override
	public void showErrorScreen(String textUp, String textMiddle, String textDown, String textRound, int delay, String dialogInitMessage)
	{
		showFirstScreen(textUp, textMiddle, textDown, textRound, delay, dialogInitMessage, -1);
	}

	private AdView adView;

	/**
	 * Requests an ad into the layout's adView and makes that view visible if it was gone. Any
	 * failure, including a layout without R.id.adView, is silently ignored.
	 */
	public void loadAds()
	{

		try
		{
			if (BillingManager.shouldShowAds() && adsEnabled && !AppPreferences.isSwDefault())
			{
				adView = (AdView) findViewById(R.id.adView);
				final AdRequest adsRequest = new AdRequest.Builder().build();
				adView.loadAd(adsRequest);

				if (adView.getVisibility() == View.GONE)
				{
					adView.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (final Throwable e1)
		{
		}
	}

	/**
	 * Hides the ad view only under the same three conditions used by loadAds; otherwise the view
	 * is left as it is.
	 */
	public void hideAds()
	{
		try
		{
			if (BillingManager.shouldShowAds() && adsEnabled && !AppPreferences.isSwDefault())
			{
				adView = (AdView) findViewById(R.id.adView);
				adView.setVisibility(View.GONE);
			}
		}
		catch (final Throwable e1)
		{
		}
	}

	protected void setCurrentFragment(LevelScreenFragment fragment)
	{
		currentFragment = fragment;
	}

	/**
	 * Sends PASS_ROUND to the action fragment. The analytics event is built and sent on a new
	 * thread, off the UI thread.
	 */
	public void showPassRoundScreen()
	{
		if (animationsBlocked)
		{

			BrainsWallet.addMediumBonus();
		}
		else
		{
			final Bundle bundle = new Bundle();
			bundle.putInt("actionextra", FragmentAction.PASS_ROUND.getId());
			actionFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout, actionFragment);
			transaction.commit();
			setCurrentFragment(actionFragment);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final Tracker tracker = AppPreferences.getTracker();
						HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
						eventBuilder.setCategory("Brainz");
						eventBuilder.setAction("Used pass round at level " + level);
						tracker.send(eventBuilder.build());
					}
					catch (final Throwable e)
					{
						Logger.logException(e, "Exception sending to Tracker");
					}
				}
			}).start();
		}
	}

	/**
	 * Reuses the action fragment with the NEXT_ROUND id and, when animateNextRound is true, the
	 * custom enter and exit animators.
	 */
	public void showNextRound()
	{
		try
		{
			final Bundle bundle = new Bundle();
			bundle.putInt("actionextra", FragmentAction.NEXT_ROUND.getId());
			actionFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (animateNextRound)
			{
				transaction.setCustomAnimations(R.animator.gla_there_come, R.animator.gla_there_gone);
			}
			transaction.replace(R.id.frameLayout, actionFragment);
			transaction.commit();
			setCurrentFragment(actionFragment);
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "Exception in callNextRound in LevelActivity");
		}
	}

	public void showMakeRules()
	{
		try
		{
			if (animationsBlocked) return;

			final Bundle bundle = new Bundle();
			bundle.putInt("actionextra", BaseLevelFragment.FragmentAction.MAKE_RULES.getId());
			actionFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout, actionFragment);
			transaction.commit();
			setCurrentFragment(actionFragment);
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "Exception in callMakeRules in LevelActivity");
		}
	}

	/**
	 * Each call counts a failure in retryCount and the interstitial counter. With no bottom text
	 * and encouragement on, the two coin flips give each message a 1 in 4 chance and no message a
	 * 1 in 2 chance. Try-again is offered when the current round is above 1 and retryCount has
	 * reached 5.
	 */
	@Override
	public void showFailedScreen(String textUp, String textMiddle, String textDown, String textRound, int round)
	{
		try
		{
			retryCount++;
			InterstitialHelper.incrementCounter();
			if (AppUtils.StringUtils.isBlank(textDown) && showEncouragement)
			{
				if (AppUtils.RandomUtils.nextBoolean())
				{
					if (AppUtils.RandomUtils.nextBoolean())
					{
						textDown = getString(R.string.dont_give_up);
					}
					else
					{
						textDown = getString(R.string.come_one_you_can_do_it);
					}
				}
			}
			final Bundle bundle = new Bundle();
			bundle.putString("textup", textUp);
			bundle.putString("textmiddle", textMiddle);
			bundle.putString("textdown", textDown);
			bundle.putString("textround", textRound);
			bundle.putInt("round", round);

			// Calling getCurrentRound needs actionFragment to be set; otherwise the screen is not
			// shown and the exception is logged.
			if (actionFragment.getCurrentRound() > 1 && retryCount >= 5)
			{
				bundle.putBoolean("CAN_TRY_AGAIN", true);
			}

			failedFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.animator.fragment_slide_left_enter, 0);
			transaction.replace(R.id.frameLayout, failedFragment);
			transaction.commit();
			setCurrentFragment(failedFragment);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final Tracker tracker = AppPreferences.getTracker();
						HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
						eventBuilder.setCategory("Levels");
						eventBuilder.setAction("Failed level " + level);
						tracker.send(eventBuilder.build());
					}
					catch (final Throwable e1)
					{
					}
				}
			}).start();

			// Cleared at the end, so a stop that happened before the failure does not make
			// onResume act on it.
			resumePending = false;
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "Exception in setFailedScreen in LevelActivity");
		}
	}

	/**
	 * Same flow as pass-round but with PASS_LEVEL and its own analytics action; when animations
	 * are blocked, a large bonus is added instead.
	 */
	public void showPassLevelScreen()
	{
		if (animationsBlocked)
		{
			BrainsWallet.addLargeBonus();
		}
		else
		{
			final Bundle bundle = new Bundle();
			bundle.putInt("actionextra", FragmentAction.PASS_LEVEL.getId());
			actionFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout, actionFragment);
			transaction.commit();
			setCurrentFragment(actionFragment);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final Tracker tracker = AppPreferences.getTracker();
						HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
						eventBuilder.setCategory("Brainz");
						eventBuilder.setAction("Used pass level with 5 stars at level " + level);
						tracker.send(eventBuilder.build());
					}
					catch (final Throwable e)
					{
						Logger.logException(e, "Exception sending to Tracker");
					}
				}
			}).start();
		}
	}

	/**
	 * Counts toward the interstitial counter. The star count is stored as an int under
	 * "currentstarsfloat", along with the text and the level.
	 */
	@Override
	public void showSuccessScreen(String textMiddle, int currentStars)
	{
		try
		{
			InterstitialHelper.incrementCounter();

			final Bundle bundle = new Bundle();
			bundle.putString("textmiddle", textMiddle);
			bundle.putInt("currentstarsfloat", currentStars);
			bundle.putInt("level", level);

			successFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout, successFragment);
			transaction.commit();

			setCurrentFragment(successFragment);
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "Exception in setSuccessPassedLevelScreen in LevelActivity");
		}
	}

	/**
	 * Also carries the delay, under "delay", and the optional dialog message, under
	 * "onpauseerror", which only this screen receives.
	 */
	@Override
	public void showFirstScreen(String textUp, String textMiddle, String textDown, String textRound, int delay, String dialogInitMessage, int round)
	{
		try
		{
			final Bundle bundle = new Bundle();
			bundle.putString("textup", textUp);
			bundle.putString("textmiddle", textMiddle);
			bundle.putString("textdown", textDown);
			bundle.putString("textround", textRound);
			bundle.putInt("round", round);
			bundle.putString("onpauseerror", dialogInitMessage);
			bundle.putInt("delay", delay);
			bundle.putInt("level", level);

			firstScreenFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (firstScreenShown)
			{
				firstScreenShown = false;
			}
			else
			{
				transaction.setCustomAnimations(R.animator.fragment_slide_right_enter, 0);
			}
			transaction.replace(R.id.frameLayout, firstScreenFragment);
			transaction.commit();

			setCurrentFragment(firstScreenFragment);
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "Exception in setFirstScreen in LevelActivity");
		}
	}

	/**
	 * Sends RETRY_LEVEL to the action fragment. Unlike most show methods, it reports errors
	 * through reportException rather than only logging them.
	 */
	public void retryLevel()
	{
		try
		{
			if (animationsBlocked) return;

			final Bundle bundle = new Bundle();
			bundle.putInt("actionextra", FragmentAction.RETRY_LEVEL.getId());
			actionFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout, actionFragment);
			transaction.commit();
			setCurrentFragment(actionFragment);
		}
		catch (final Throwable e1)
		{
			Logger.reportException(e1, "Exception in retryClicked LevelActivity " + level, true);
		}
	}

	/**
	 * Resets retryCount to 0, so try-again stays hidden until five more failures.
	 * commitAllowingStateLoss lets the transaction go through even after the activity's state has
	 * been saved, where a plain commit would throw.
	 */
	public void saveMe()
	{
		if (animationsBlocked)
		{
			BrainsWallet.addSmallBonus();
		}
		else
		{
			retryCount = 0;

			final Bundle bundle = new Bundle();
			bundle.putInt("actionextra", FragmentAction.SAVE_ME.getId());
			actionFragment.setArguments(bundle);
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.frameLayout, actionFragment);
			transaction.commitAllowingStateLoss();
			setCurrentFragment(actionFragment);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final Tracker tracker = AppPreferences.getTracker();
						HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
						eventBuilder.setCategory("Brainz");
						eventBuilder.setAction("Used retry at level " + level);
						tracker.send(eventBuilder.build());
					}
					catch (final Throwable e)
					{
						Logger.logException(e, "Exception sending to Tracker");
					}
				}
			}).start();
		}
	}

	/**
	 * BillingManager sees each result first; the superclass receives it only when BillingManager
	 * returns false.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			if (!BillingManager.handleActivityResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		catch (final Throwable e)
		{
			Logger.logException(e, "Exception in onActivityResult in LevelActivity");
		}
	}

	/**
	 * Finishes first, which saves the level and sets the result, then starts the activity found
	 * for level + 1. A null lookup starts nothing. Analytics and, when connected, the stars and
	 * brains submission run on a background thread.
	 */
	public final void onLevelPassed()
	{
		finish();
		try
		{
			final Class<?> nextLevelClass = LevelActivities.getSinglePlayerLevels().get(level + 1);
			if (nextLevelClass != null)
			{
				startActivity(new Intent(this, nextLevelClass));
			}
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final Tracker tracker = AppPreferences.getTracker();
						HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
						eventBuilder.setCategory("Levels");
						eventBuilder.setAction("Passed level " + level);
						tracker.send(eventBuilder.build());

						if (GoogleApiManager.isConnected())
						{
							GoogleApiManager.submitStarsAndBrainsIfNeeded();
						}

					}
					catch (final Throwable e1)
					{
						Logger.logException(e1, "levelACtivity");
					}
				}
			}).start();
		}
		catch (final Throwable e1)
		{
			Logger.logException(e1, "Exception in LevelActivity: method levelPassed() ");
		}

	}
}
