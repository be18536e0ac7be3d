/*
 * Builds Android notifications from a NotificationData description and either posts them at once
 * or schedules them through AlarmManager, with the alarm delivered back to this same class acting
 * as a broadcast receiver. SetNotification chooses the path by delay: Create builds the
 * Notification (creating its channel first on API 26+), then LocalNotification posts it, or
 * ScheduleLocalNotification arms an alarm whose intent carries the built notification and its id.
 * Scheduled ids are kept as a JSON array string in default SharedPreferences under the package
 * name plus ".alarms", so CancelAllScheduleNotification can find them later; onReceive posts the
 * delivered notification and drops its id from that list.
 */
package com.mirovan.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LocalNotification  extends BroadcastReceiver {

    
    /**
     * 로컬 noti 생성
     */
    public Notification Create(Activity activity, NotificationData data) {
        // The large icon is looked up by name, first among drawables and then among mipmaps; with
        // no name it stays null and no large icon is shown.
        Resources res = activity.getResources();
        Bitmap largeIcon = null;
        if (data.largeIcon != null && data.largeIcon != "") {
            largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier(data.largeIcon, "drawable", activity.getPackageName()));

            // A null bitmap from the drawable lookup triggers the second attempt under the mipmap
            // type.
            if (largeIcon == null) {
                largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier(data.largeIcon, "mipmap", activity.getPackageName()));
            }
        }

        // Tapping the notification reopens the caller's activity class; request code 0 with
        // FLAG_UPDATE_CURRENT means every notification built here shares one PendingIntent,
        // updated in place.
        Intent notificationIntent = new Intent(activity, activity.getClass());
        PendingIntent activityIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id is null when channelData is null or the device is below API 26. The small
        // icon is searched only among drawables, unlike the large icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                activity, CreateNotificationChannel(activity, data.channelData))
                .setSmallIcon(res.getIdentifier(data.smallIcon, "drawable", activity.getPackageName()))
                .setLargeIcon(largeIcon)
                .setContentTitle(data.title)
                .setContentText(data.text)
                .setTicker(data.ticker)
                .setPriority(data.priority)
                .setColor(data.color)
                .setAutoCancel(data.isAutoCancel);
        // Badge icon type is only applied from API 26 (O) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(data.badgeIconType);
        }

        builder.setContentIntent(activityIntent);

        return builder.build();
    }

    /**
     * noti 띄우기
     */
    public void LocalNotification(Context context, Notification notification, int id) {
        // Posting with an id that is already showing replaces that notification rather than adding
        // a second one.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

    /**
     * 예약 noti 띄우기
     */
    public void ScheduleLocalNotification(Context context, Notification notification, long delay, int id) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The built Notification is Parcelable, so it travels inside the broadcast intent;
        // onReceive reads both extras back with these same keys.
        Intent notificationIntent = new Intent(context, LocalNotification.class);
        notificationIntent.putExtra("notification", notification);
        notificationIntent.putExtra("notification_id", id);

        // The id doubles as the request code, giving each scheduled id its own PendingIntent;
        // FLAG_CANCEL_CURRENT discards an earlier one with the same id, so rescheduling an id
        // replaces its alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        // Delay is added to wall-clock time with RTC_WAKEUP, so a delay of 60000 fires about one
        // minute from now and wakes the device; from API 23 setExact is used, older versions use
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        }

        // Recording the id lets CancelAllScheduleNotification find this alarm later; adding an id
        // already present changes nothing.
        AddScheduleNotificationID(context, id);
    }

    /**
     * 예약 또는 즉시 noti 띄우기
     */
    public void SetNotification(Activity activity, NotificationData data) {
        Notification notification = Create(activity, data);

        // Delay is in milliseconds; zero or a negative value posts immediately. The same id
        // identifies both the shown notification and its alarm.
        if (data.delay > 0) {
            ScheduleLocalNotification(activity, notification, data.delay, data.id);
        } else {
            LocalNotification(activity, notification, data.id);
        }
    }

    /**
     * 알림 채널 생성후 id 를 반환
     */
    public String CreateNotificationChannel(Context context, ChannelData channelData) {
        if (channelData == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // An existing channel with this ID is reused as is, so changed Name, Importance or
            // other ChannelData values have no effect on a channel already created.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelData.ID);

            if (channel == null) {
                channel = new NotificationChannel(channelData.ID, channelData.Name, channelData.Importance);
                channel.setDescription(channelData.Description);
                channel.enableVibration(channelData.IsVibration);
                channel.setLockscreenVisibility(channelData.LockScreenVisibility);
                notificationManager.createNotificationChannel(channel);
            }

            return channelData.ID;
        } else {
            // Channels do not exist below API 26, so no id is returned there.
            return null;
        }
    }

    /**
     * App 설치 이후 전송된 로컬 noti 전부 삭제
     */
    public void ClearAllLocalNotifications(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears notifications already on screen only; pending alarms are left armed and
        // still fire later.
        notificationManager.cancelAll();
    }

    /**
     * Disarms the alarm first, then forgets its id, so the stored list no longer contains it.
     */
    public void CancelScheduleNotification(Activity activity, int id) {
        CancelScheduleNotificationWithoutRemoveID(activity, id);

        RemoveScheduleNotificationID(activity, id);
    }

    /**
     * Every stored id is disarmed, then the list is reset in a single write instead of one removal
     * per id.
     */
    public void CancelAllScheduleNotification(Activity activity) {
        List<Integer> ids = GetScheduleNotificationIDs(activity);

        for (int id : ids) {
            CancelScheduleNotificationWithoutRemoveID(activity, id);
        }

        ClearScheduleNotificationIDs(activity);
    }

    /**
     * AlarmManager matches alarms by request code and intent equality, which ignores extras, so an
     * intent with the same component and the id as request code is enough to cancel the scheduled
     * one.
     */
    private void CancelScheduleNotificationWithoutRemoveID(Context context, int id) {
        Intent notificationIntent = new Intent(context, LocalNotification.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }

    // Schedule Notification ID 관리
    private List<Integer> GetScheduleNotificationIDs(Context context) {
        List<Integer> ids = new ArrayList<>();

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            JSONArray array = new JSONArray(
                    prefs.getString(context.getPackageName() + ".alarms", "[]")
            );

            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ids;
    }

    /**
     * Duplicates are skipped, so each id appears in the stored list at most once.
     */
    private void AddScheduleNotificationID(Context context, int id) {
        List<Integer> ids = GetScheduleNotificationIDs(context);

        if (ids.contains(id)) {
            return;
        }

        ids.add(id);

        SaveScheduleNotificationIDs(context, ids);
    }

    /**
     * The Integer cast makes remove delete by value rather than by position; without it, id 3
     * would remove the fourth element. The list is saved even when the id was absent.
     */
    private void RemoveScheduleNotificationID(Context context, int id) {
        List<Integer> ids = GetScheduleNotificationIDs(context);

        if (ids.contains(id)) {
            ids.remove((Integer)id);
        }

        SaveScheduleNotificationIDs(context, ids);
    }

    private void ClearScheduleNotificationIDs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(context.getPackageName() + ".alarms", "[]");
        editor.apply();
    }

    /**
     * Ids are written as a JSON array string, for example [3,7]; apply commits the change in the
     * background.
     */
    private void SaveScheduleNotificationIDs(Context context, List<Integer> ids) {
        JSONArray array = new JSONArray();

        for (int id : ids) {
            array.put(id);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(context.getPackageName() + ".alarms", array.toString());
        editor.apply();
    }

    /**
     * noti 받기
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // If the id extra is missing it defaults to 0. The notification is posted, then its id is
        // dropped because the alarm has already fired.
        Notification notification = intent.getParcelableExtra("notification");
        int id = intent.getIntExtra("notification_id", 0);

        LocalNotification(context, notification, id);
        RemoveScheduleNotificationID(context, id);
    }
}
