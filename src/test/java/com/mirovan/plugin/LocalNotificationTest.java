/*
 * Exercises the LocalNotification plugin's immediate, scheduled and cancelled notifications on a
 * launched combined activity, reading results from the shadow NotificationManager, the shadow
 * AlarmManager and the default shared preferences. data builds a NotificationData with fixed text,
 * icons, high priority and color, and adds channel data only when a channel id is given. The
 * plugin keeps the ids of pending scheduled notifications as a JSON array string under the package
 * name plus ".alarms", which storedIds reads with "[]" as the default.
 */
package com.mirovan.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.linecorp.trident.extension.TridentCombinedActivity;
import com.mirovan.yumithepuzzle.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final LocalNotification plugin = new LocalNotification();
    private Activity activity;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(TridentCombinedActivity.class);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * delay is in milliseconds, as the alarm set 60000 ms ahead shows; 0 and negative delays post
     * at once.
     */
    private static NotificationData data(int id, long delay, String channelId, String channelName) {
        NotificationData data = new NotificationData();
        data.id = id;
        data.delay = delay;
        data.title = "Title " + id;
        data.text = "Text";
        data.ticker = "Ticker";
        data.smallIcon = "notify_icon_small";
        data.largeIcon = "notify_icon_big";
        data.priority = Notification.PRIORITY_HIGH;
        data.color = 0xff112233;
        data.isAutoCancel = true;
        if (channelId != null) {
            data.channelData = new ChannelData();
            data.channelData.ID = channelId;
            data.channelData.Name = channelName;
            data.channelData.Description = "About " + channelName;
            data.channelData.Importance = NotificationManager.IMPORTANCE_HIGH;
            data.channelData.IsVibration = true;
        }
        return data;
    }

    /**
     * Returns "[]" when nothing is stored, the same text the plugin leaves once every id is gone.
     */
    private String storedIds() {
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getPackageName() + ".alarms", "[]");
    }

    @Test
    public void postsAtOnceOnTheChannelMadeFromChannelData() {
        plugin.SetNotification(activity, data(1, 0, "events", "Events"));
        // A negative delay posts at once like 0; reusing the "events" id with a new name keeps the
        // channel's first name, as the "Events" assertion shows.
        plugin.SetNotification(activity, data(2, -5, "events", "Renamed"));
        // Without channel data the notification is posted with a null channel id.
        plugin.SetNotification(activity, data(3, 0, null, null));

        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Title 1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", shown.tickerText);
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);
        assertEquals(0xff112233, shown.color);
        // Masking leaves only the auto-cancel bit, which must be set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);
        // The small icon name is resolved to the drawable resource of the same name.
        assertEquals(R.drawable.notify_icon_small, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals("events", shown.getChannelId());
        NotificationChannel channel = notifications.getNotificationChannel("events");
        assertEquals("Events", channel.getName());
        assertEquals("About Events", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Title 2", shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(notifications).getNotification(3).getChannelId());
        assertEquals(1, notifications.getNotificationChannels().size());
    }

    @Test
    public void scheduledOneFiresAtTheReceiverOnceAndDropsItsId() {
        long before = System.currentTimeMillis();
        plugin.SetNotification(activity, data(5, 60000, null, null));
        // Scheduling id 5 twice leaves one alarm and one stored id.
        plugin.SetNotification(activity, data(5, 60000, null, null));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The trigger time must fall within 1 s of now plus the 60000 ms delay.
        assertEquals(before + 60000, alarm.triggerAtTime, 1000);
        assertEquals("[5]", storedIds());
        assertNull(shadowOf(notifications).getNotification(5));

        // Firing the alarm and idling the main looper lets the receiver post notification 5 and
        // remove its stored id.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title 5", shadowOf(notifications).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[]", storedIds());
    }

    @Test
    public void cancelsOneOrAllScheduledAndClearsShown() {
        // Ids 6 to 8 are scheduled and id 9 is shown at once, so cancelling schedules can be seen
        // to leave shown ones alone.
        for (int id = 6; id <= 8; id++) {
            plugin.SetNotification(activity, data(id, 60000, null, null));
        }
        plugin.SetNotification(activity, data(9, 0, null, null));

        // Cancelling 6 removes both its alarm and its stored id, leaving "[7,8]".
        plugin.CancelScheduleNotification(activity, 6);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals("[7,8]", storedIds());
        plugin.CancelAllScheduleNotification(activity);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("[]", storedIds());
        // Cancelling all schedules keeps the shown notification 9; only ClearAllLocalNotifications
        // removes it.
        assertEquals(1, shadowOf(notifications).size());
        plugin.ClearAllLocalNotifications(activity);
        assertEquals(0, shadowOf(notifications).size());
    }
}
