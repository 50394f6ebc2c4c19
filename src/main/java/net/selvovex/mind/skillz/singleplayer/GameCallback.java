package net.selvovex.mind.skillz.singleplayer;

import android.os.Bundle;

/**
 * Callbacks through which game logic asks its host to show the rules, failed and success
 * screens and the level's other fragments, and to handle back and retry.
 */
public interface GameCallback {

	void showSuccessScreen(String textMiddle, int currentStars);

	void showMessageScreen(String textUp, String textMiddle, String textDown, String textRound);

	void showMessage(String textUp, String textMiddle, String textDown, String textRound, int round);

	void showErrorScreen(String textUp, String textMiddle, String textDown, String textRound, int delay, String dialogInitMessage);

	void showFirstScreen(String textUp, String textMiddle, String textDown, String textRound, int delay, String dialogInitMessage, int round);

	void onFragmentAction(GameEvent event, Bundle bundle);

	void showFailed(String textUp, String textMiddle, String textDown, String textRound);

	void showFailedScreen(String textUp, String textMiddle, String textDown, String textRound, int round);

	void onBackPressed();

	void retryLevel();

	/**
	 * Selects which fragment onFragmentAction displays.
	 */
	public enum GameEvent {
		RETRY_CLICKED, LEVEL9_ASK_FRAGMENT, LEVEL9_COUNTS_OK
	}
}
