/*
 * Settings used to create an Android notification channel, keyed by ID.
 */
package com.mirovan.plugin;

public class ChannelData {
    public String ID;
    public String Name;
    public String Description;
    public int Importance;
    public boolean IsVibration;
    public int LockScreenVisibility;
}
