/*
 * Runs a self-rescheduling reminder notification. scheduleNotificationAlarm sets an alarm that
 * starts this service with ACTION_SHOW_NOTIFICATION after a stored number of days. onStartCommand
 * then posts the notification, widens that interval and schedules the next alarm, so the cycle
 * keeps itself going once started. Tapping the notification starts the service again with
 * ACTION_RUN_SKILLZ, which records the click, clears notifications and opens MainActivity. Both
 * actions send an analytics event through the tracker held by AppPreferences.
 */
package net.selvovex.mind.skillz.services;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;

import net.selvovex.mind.skillz.MainActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;

public class ShowNotificationService extends Service {

	/**
	 * Binding is not supported; the service does its work only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A start can arrive with a null intent, for example when the system restarts the
			// service, and then there is no action to handle, so it returns without doing any
			// work.
			if (intent == null) {
				return super.onStartCommand(intent, flags, startId);
			}

			Logger.logDebug("Android", "onStartCommand: Action: " + intent.getAction());

			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			if ("ACTION_SHOW_NOTIFICATION".equals(intent.getAction())) {
				//track for analytics
				trackNotificationShown();

				// The explicit action is what routes the later tap to the ACTION_RUN_SKILLZ branch
				// below.
				Intent play = new Intent(ShowNotificationService.this, ShowNotificationService.class);
				play.setAction("ACTION_RUN_SKILLZ");

				Bitmap icon = BitmapFactory.decodeResource(ShowNotificationService.this.getResources(), R.mipmap.ic_launcher);

				// The tap sends ACTION_RUN_SKILLZ back to this service rather than opening the
				// screen directly, so the click can be tracked first.
				// From Android 8 a notification is only posted on a channel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					nm.createNotificationChannel(new NotificationChannel("reminder", getString(R.string.show_notification_title), NotificationManager.IMPORTANCE_HIGH));
				}
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						ShowNotificationService.this, "reminder").setAutoCancel(true)
						.setContentIntent(PendingIntent.getService(ShowNotificationService.this, 0, play, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
						.setContentTitle(intent.getStringExtra("TITLE")).setContentText(intent.getStringExtra("DESCRIPTION"))
						.setPriority(NotificationCompat.PRIORITY_MAX)
						.setSmallIcon(R.mipmap.ic_launcher).setWhen(System.currentTimeMillis())
						.setLargeIcon(icon);

				// The id is fixed at 0, so a new reminder replaces one that is still showing
				// instead of stacking.
				nm.notify(0, builder.build());

				// push the next reminder three more days out while the interval is under 20 days
				long time = AppPreferences.getLong("ACTION_SHOW_NOTIFICATION", 7L);
				// Starting from the default 7, successive reminders store 10, 13, 16, 19 and then
				// 22, after which the interval stays at 22 days.
				if (time < 20) {
					AppPreferences.saveLong("ACTION_SHOW_NOTIFICATION", time + 3);
				}

				// Scheduled after the save, so the next alarm uses the widened interval.
				scheduleNotificationAlarm(this);
			} else if ("ACTION_RUN_SKILLZ".equals(intent.getAction())) {
				//track for analytics
				trackNotificationClicked();

				// Removes the reminder together with any other notification this app has posted.
				nm.cancelAll();
				Intent mainIntent = new Intent(ShowNotificationService.this, MainActivity.class);
				// A service has no task of its own, so the activity must be started in a new task.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
			}
		} catch (Throwable e) {
			Logger.logException(e, "Exception in onStartCommand in ShowNotificationService");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The tracker call is wrapped, so an analytics failure is only logged and does not stop the
	 * notification from being shown.
	 */
	private void trackNotificationShown() {
		try {
			AppPreferences.getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Skillz is missing you notification was shown").build());
		} catch (Throwable e) {
			Logger.logException(e, "Share clicked error MultiplayerExampleTestActivity " + e);
		}
	}

	/**
	 * Wrapped like the shown event, so a tracking failure cannot keep MainActivity from opening.
	 */
	private void trackNotificationClicked() {
		try {
			AppPreferences.getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("User clicked the Skillz is missing you notification").build());
		} catch (Throwable e) {
			Logger.logException(e, "Share clicked error MultiplayerExampleTestActivity " + e);
		}
	}

	/**
	 * Static so it can be called with any Context to start or restart the reminder cycle.
	 */
	public static void scheduleNotificationAlarm(Context context) {

		Logger.logTrace("sendTheAlarm: ");
		Intent i = new Intent(context, ShowNotificationService.class);
		i.setAction("ACTION_SHOW_NOTIFICATION");
		i.putExtra("TITLE", context.getString(R.string.show_notification_title));
		i.putExtra("DESCRIPTION", context.getString(R.string.show_notification_content));
		// The fixed request code with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
		// this action, so rescheduling moves the single reminder rather than adding a second one.
		PendingIntent pending = PendingIntent.getService(context, 2229, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		long time = AppPreferences.getLong("ACTION_SHOW_NOTIFICATION", 7L);
		// 24*60*60*1000 is 86,400,000 ms per day and fits in an int; multiplying by the long time
		// keeps the product in long, so 7 gives 604,800,000 ms, seven days from now.
		long timeToAlarm = System.currentTimeMillis() + 24 * 60 * 60 * 1000 * time;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeToAlarm);

		// RTC uses wall-clock time and does not wake the device; from KitKat a plain set may be
		// deferred, so setExact is used to keep the chosen time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			alarmManager.set(AlarmManager.RTC, timeToAlarm, pending);
		} else {
			alarmManager.setExact(AlarmManager.RTC, timeToAlarm, pending);
		}
	}
}
