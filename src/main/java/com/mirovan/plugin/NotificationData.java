/*
 * Describes one notification: display fields, channel settings, and a millisecond delay selecting
 * immediate or scheduled posting.
 */
package com.mirovan.plugin;

public class NotificationData {
    public int id;
    public String largeIcon;
    public String smallIcon;
    public String title;
    public String text;
    public String ticker;
    public int priority;
    public int color;
    public boolean isAutoCancel;
    public int badgeIconType;
    public ChannelData channelData;
    public long delay;
}
