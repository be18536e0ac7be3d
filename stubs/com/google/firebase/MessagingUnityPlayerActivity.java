package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for Firebase messaging's Unity player Activity (not served here); plain.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
