package net.selvovex.mind.skillz.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;

public class PromoBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A receiver can run before any screen has set up AppPreferences, so it is set up here
			// before the save below needs it.
			if (!AppPreferences.isInitialized()) {
				AppPreferences.init(context);
			}
			
			AppPreferences.saveBooleanAsync("PROMO_RECEIVED", true);
			Logger.logTrace("onReceive PromoBroadcastReceiver");
		} catch (Throwable e) {
			Logger.logException(e, "onReceive PromoBroadcastReceiver");
		}
	}

}
