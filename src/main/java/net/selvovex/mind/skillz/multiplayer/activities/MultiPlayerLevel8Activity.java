/*
 * Runs multiplayer level 8 with a MultiplayerLevel8Fragment as its level screen: onCreate builds
 * the layout, init() prepares level and fragments, and then the start intent is checked.
 * startGame() goes straight to showMakeRules().
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.levels.MultiplayerLevel8Fragment;

public class MultiPlayerLevel8Activity extends MultiPlayerLevelActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer_level_activity);
		init();
		checkStartIntent(getIntent());
	}

	/**
	 * Level and fragment are assigned, and the fragment given this activity, before
	 * createFragments() runs.
	 */
	private void init() {
		initViews();
		level = 8;
		levelFragment = new MultiplayerLevel8Fragment();
		((MultiplayerLevel8Fragment)levelFragment).setActivity(this);
		createFragments();
	}
	
	@Override
	public void startGame() {
		showMakeRules();
	}
	

	@Override
	public void cleanupLevel() {
		// Only the waiting fragment is dropped; level and levelFragment stay set.
		waitingFragment = null;
	}

	


}
