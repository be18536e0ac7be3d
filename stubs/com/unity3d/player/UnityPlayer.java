package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity player (the engine host, not served here): the current Activity, and
 * UnitySendMessage, which records each message that would reach the game's scripts.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message sent, as {gameObject, method, message}, in order. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
    }
}
