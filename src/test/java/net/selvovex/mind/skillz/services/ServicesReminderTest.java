/*
 * Schedules the reminder alarm through ShowNotificationService, fires it with Robolectric's shadow
 * alarm manager and runs each started service by hand, then checks the posted notification, the
 * screen its tap opens, and how far ahead each following reminder is set. The second test fires
 * six reminders while holding the preferences' lock, so every run of the service has to complete
 * with that lock held by the test.
 */
package net.selvovex.mind.skillz.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.selvovex.mind.skillz.MainActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesReminderTest {

    @Test
    public void reminderFiresAndOpensTheHomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        ShowNotificationService.scheduleNotificationAlarm(app);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Whole hours until the alarm, truncated: a trigger seven days out gives 167 or 168
        // depending on the milliseconds already gone, and the check accepts both.
        long inDays = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / (60 * 60 * 1000);
        assertTrue(inDays > 7 * 24 - 2 && inDays <= 7 * 24);

        // Firing the alarm only queues a service start; startService runs it so the notification
        // gets posted.
        alarms.fireAlarm(alarm);
        startService(shadowOf(app).getNextStartedService());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app.getString(R.string.show_notification_title), shadowOf(notification).getContentTitle());

        // Sending the content intent starts the service again, and that run is expected to open
        // MainActivity.
        notification.contentIntent.send();
        startService(shadowOf(app).getNextStartedService());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void eachShownReminderPutsTheNextThreeDaysFurtherUpTo22() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        ShowNotificationService.scheduleNotificationAlarm(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The reminders come while the preferences are busy (their lock held): a write left to
        // a thread of its own waits.
        SharedPreferences prefs = app.getSharedPreferences("properties", Context.MODE_PRIVATE);
        // Reaches the private mLock field of the Android SharedPreferences implementation by
        // reflection, so the test can hold the same lock.
        Field busy = prefs.getClass().getDeclaredField("mLock");
        busy.setAccessible(true);
        List<Long> days = new ArrayList<>();
        synchronized (busy.get(prefs)) {
            for (int reminder = 0; reminder < 6; reminder++) {
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                // Days to each alarm, rounded: 7 for the first, then 3 more after each shown
                // reminder, 22 after five.
                days.add(Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000.0)));
                alarms.fireAlarm(alarm);
                startService(shadowOf(app).getNextStartedService());
            }
        }
        assertEquals(Arrays.asList(7L, 10L, 13L, 16L, 19L, 22L), days);
    }

    /**
     * Runs the service for the given intent: create, then onStartCommand with flags 0 and start id
     * 1.
     */
    private static void startService(Intent intent) {
        Robolectric.buildService(ShowNotificationService.class, intent).create().startCommand(0, 1);
    }
}
