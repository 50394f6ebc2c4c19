package net.selvovex.mind.skillz.singleplayer;

import android.os.Bundle;

/**
 * Callbacks through which game logic asks its host to show counts, messages, alerts and fragments,
 * and to handle back and retry.
 */
public interface GameEventListener {

	void showCount(String message, int counter);

	void showMessage(String titleKey, String messageKey, String tagForPositive, String tagForNegative);

	void showMessageWithCode(String titleKey, String messageKey, String tagForPositive, String tagForNegative, int returnCode);

	void showDetailedMessage(String titleKey, String messageKey, String tagForPositive, String tagForNegative, int returnCode, String detailedAnalysis);

	void showFullMessage(String titleKey, String messageKey, String tagForPositive, String tagForNegative, int returnCode, String detailedAnalysis, int stars);

	void showFragment(DialogType type, Bundle debugMessage);

	void showAlert(String titleKey, String messageKey, String tagForPositive, String tagForNegative);

	void showAlertWithCode(String titleKey, String messageKey, String tagForPositive, String tagForNegative, int returnCode);

	void onBackPressed();

	void retryClicked();

	/**
	 * Selects which fragment showFragment displays.
	 */
	public enum DialogType {
		RETRY_CLICKED, LEVEL9_ASK_FRAGMENT, LEVEL9_COUNTS_OK
	}
}
