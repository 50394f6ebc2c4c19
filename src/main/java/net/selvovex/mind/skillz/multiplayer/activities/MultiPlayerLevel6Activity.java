/*
 * Runs multiplayer level 6 with a CardSequenceFragment as its level screen: onCreate builds the
 * layout, init() prepares level and fragments, and then the start intent is checked. startGame()
 * goes straight to showMakeRules().
 */
package net.selvovex.mind.skillz.multiplayer.activities;

import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.multiplayer.levels.CardSequenceFragment;

public class MultiPlayerLevel6Activity extends MultiPlayerLevelActivity {
	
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
		level = 6;
		levelFragment = new CardSequenceFragment();
		((CardSequenceFragment)levelFragment).setActivity(this);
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
