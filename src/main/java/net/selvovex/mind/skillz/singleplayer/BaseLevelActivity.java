package net.selvovex.mind.skillz.singleplayer;

import android.os.Bundle;

import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;

/**
 * Base of the LevelNActivity classes. A subclass sets levelNumber and the flags, calls
 * loadLevelState(), assigns gameFragment, then calls showGameFragment() and showIntroIfNeeded().
 */
public abstract class BaseLevelActivity extends AbstractLevelActivity
{
	protected BaseLevelFragment gameFragment;

	protected int levelNumber;

	protected boolean notYourTurnFirst;

	/**
	 * When false, cleanupLevel skips resetFragment.
	 */
	protected boolean resettable = true;

	/**
	 * True for levels that swap gameFragment with a second fragment through showLevelFragment.
	 */
	protected boolean hasExtraFragments;

	/**
	 * Resets the level's extra fragments, if it has any.
	 */
	public abstract void resetFragment();

	/**
	 * Shows one of the level's extra fragments. Levels without extra fragments ignore it.
	 */
	public void showLevelFragment(GameCallback.GameEvent type, Bundle bundle)
	{
	}

	@Override
	public void onFragmentAction(GameCallback.GameEvent event, Bundle bundle)
	{
		showLevelFragment(event, bundle);
	}

	protected void loadLevelState()
	{
		level = levelNumber;
		extractTutorialFlag();
		createFragments();
		setLevelBackground();
	}

	/**
	 * Makes gameFragment the action fragment and shows it with the level's rules.
	 */
	protected void showGameFragment()
	{
		actionFragment = gameFragment;
		showMakeRules();
	}

	/**
	 * With the animator duration scale off, the level cannot be played and the player is told so.
	 */
	protected void showIntroIfNeeded()
	{
		checkAnimatorScale();
	}

	@Override
	public void cleanupLevel()
	{
		if (resettable)
		{
			resetFragment();
		}
	}
}
