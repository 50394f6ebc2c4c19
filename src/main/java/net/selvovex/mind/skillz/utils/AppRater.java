/*
 * Shows the rate dialog unless the APP_RATER_DONT_SHOW_AGAIN preference is set, and reports
 * whether it was shown.
 */
package net.selvovex.mind.skillz.utils;

import android.content.Context;

import net.selvovex.mind.skillz.fonts.AppPreferences;

public class AppRater {

	public static boolean rateAppIfNeeded(Context context){
		if(!AppPreferences.getBoolean("APP_RATER_DONT_SHOW_AGAIN")){
			RDialogs.showRateDialog(context);
			return true;
		}
		return false;
	}

}
