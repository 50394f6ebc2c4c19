/*
 * Hosts a multiplayer level whose number is not fixed when the activity starts. onCreate marks the
 * activity as random, builds views and fragments without choosing a level, and shows a please-wait
 * screen before checking the start intent. The level and its fragment are set only when
 * initLevelFragment(int) runs, which maps each supported number to a new fragment and gives that
 * fragment this activity; an unmapped number shows an error and leaves the room instead.
 * startGame() goes straight to showMakeRules().
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevel5Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.CardSequenceFragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiPlayerLevel10Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiLevel14Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiPlayerLevel16Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiPlayerLevel17Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiPlayerLevel7Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevel8Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiPlayerLevel19Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevel1Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevel20Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level21Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level22Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level23Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level24Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level26Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level27Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level28Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevel29Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level2Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level30Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level31Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiPlayerLevel32Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiPlayerLevel3Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.Level4Fragment;
import net.selvovex.mind.skillz.multiplayer.levels.MultiPlayerLevel34Fragment;

public class MultiPlayerRandomLevelActivity extends MultiPlayerLevelActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer_level_activity);
		
		// The flag is set before init() and checkStartIntent(), so it is already true for every
		// call that follows in onCreate.
		isRandomLevel = true;
		
		init();	

		// This class has not picked a level fragment at this point, so the waiting screen is shown
		// first.
		showWaitingFragment(getString(R.string.please_wait));
		checkStartIntent(getIntent());
	}
	
	/**
	 * Unlike the fixed-level activities, this init sets neither level nor levelFragment, so
	 * createFragments() runs with whatever levelFragment already holds.
	 */
	private void init() {
		initViews();
		createFragments();
	}
	
	@Override
	public void startGame() {
		showMakeRules();
	}
	
	/**
	 * Maps the level number to its fragment. Levels 9, 11 to 13, 15, 18, 25 and 33, anything above
	 * 34, and zero or negatives all go to the error branch.
	 */
	protected void initLevelFragment(int level) {
		// level is stored before the switch, so even an unmapped number stays in level. For
		// example, initLevelFragment(9) sets level to 9, shows the error, calls leaveRoom() and
		// returns, leaving levelFragment as it was.
		this.level=level;
		switch (level) {
		case 1:
			levelFragment = new MultiplayerLevel1Fragment();
			break;
		case 2:
			levelFragment = new Level2Fragment();
			break;
		case 3:
			levelFragment = new MultiPlayerLevel3Fragment();
			break;
		case 4:
			levelFragment = new Level4Fragment();
			break;
		case 5:
			levelFragment = new MultiplayerLevel5Fragment();
			break;
		case 6:
			levelFragment = new CardSequenceFragment();
			break;
		case 7:
			levelFragment = new MultiPlayerLevel7Fragment();
			break;
		case 8:
			levelFragment = new MultiplayerLevel8Fragment();
			break;
		case 10:
			levelFragment = new MultiPlayerLevel10Fragment();
			break;
		case 14:
			levelFragment = new MultiLevel14Fragment();
			break;
		case 16:
			levelFragment = new MultiPlayerLevel16Fragment();
			break;
		case 17:
			levelFragment = new MultiPlayerLevel17Fragment();
			break;
		case 19:
			levelFragment = new MultiPlayerLevel19Fragment();
			break;
		case 20:
			levelFragment = new MultiplayerLevel20Fragment();
			break;
		case 21:
			levelFragment = new Level21Fragment();
			break;
		case 22:
			levelFragment = new Level22Fragment();
			break;
		case 23:
			levelFragment = new Level23Fragment();
			break;
		case 24:
			levelFragment = new Level24Fragment();
			break;
		case 26:
			levelFragment = new Level26Fragment();
			break;
		case 27:
			levelFragment = new Level27Fragment();
			break;
		case 28:
			levelFragment = new Level28Fragment();
			break;
		case 29:
			levelFragment = new MultiplayerLevel29Fragment();
			break;
		case 30:
			levelFragment = new Level30Fragment();
			break;
		case 31:
			levelFragment = new Level31Fragment();
			break;
		case 32:
			levelFragment = new MultiPlayerLevel32Fragment();
			break;
		case 34:
			levelFragment = new MultiPlayerLevel34Fragment();
			break;
		default:
			showErrorMessage(getString(R.string.lower_version_multiplayer));
			// The early return skips setActivity below, so on the error path no fragment is handed
			// this activity.
			leaveRoom();
			return;
		}

		// Only mapped numbers reach this line, and each case created a new fragment, so this links
		// the fresh one to the activity.
		levelFragment.setActivity(this);
	}

	@Override
	public void cleanupLevel() {
		// Only waitingFragment is cleared; the chosen level and fragment remain.
		waitingFragment = null;
	}
	

}
