package net.selvovex.mind.skillz.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import net.selvovex.mind.skillz.MainActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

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
        long inDays = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / (60 * 60 * 1000);
        assertTrue(inDays > 7 * 24 - 2 && inDays <= 7 * 24);

        alarms.fireAlarm(alarm);
        startService(shadowOf(app).getNextStartedService());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app.getString(R.string.show_notification_title), shadowOf(notification).getContentTitle());

        notification.contentIntent.send();
        startService(shadowOf(app).getNextStartedService());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    private static void startService(Intent intent) {
        Robolectric.buildService(ShowNotificationService.class, intent).create().startCommand(0, 1);
    }
}
