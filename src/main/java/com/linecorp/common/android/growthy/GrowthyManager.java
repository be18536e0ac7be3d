package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks in-app purchases and sends their events to the Growthy collector, whose address is the
 * application's meta-data COLLECTOR_URL_KEY.
 */
public class GrowthyManager {
    private static final String TAG = "GrowthyManager";
    private static final String COLLECTOR_URL_KEY = "com.linecorp.growthy.COLLECTOR_URL";

    /**
     * Every access to the queue goes through a static synchronized method, so all of them hold the
     * class lock.
     */
    private static final ArrayList<JSONObject> purchaseQueue = new ArrayList<>();
    private static Context appContext;
    private static GrowthyIABEventManager iabEventManager;

    /**
     * Called by the game when a session starts. Tracking is posted to the main thread, so that it
     * runs after the billing connections made when the event manager is created.
     */
    public static synchronized void start(Context context) {
        // Only the first start creates the event manager. Later calls reuse it and just post
        // another tracking pass.
        if (iabEventManager == null) {
            appContext = context.getApplicationContext();
            iabEventManager = new GrowthyIABEventManager(appContext);
        }
        new Handler(Looper.getMainLooper()).post(iabEventManager::trackPurchaseData);
    }

    static synchronized void enquePurchaseEvent(JSONObject event) {
        purchaseQueue.add(event);
    }

    /** Sends every queued event in one request, off the calling thread, and empties the queue. */
    static synchronized void flushPurchaseQueue() {
        if (purchaseQueue.isEmpty()) {
            return;
        }
        // The events go into their own array before the queue is cleared. Events enqueued while
        // this send runs are left for the next flush.
        final JSONArray events = new JSONArray(purchaseQueue);
        purchaseQueue.clear();
        // The send runs on a new thread to keep network I/O off the caller, which may be the main
        // thread, where Android rejects it.
        new Thread(() -> send(events)).start();
    }

    private static void send(JSONArray events) {
        try {
            // Every failure in the send, including a missing meta-data entry, ends in the catch
            // below and is only logged. The events have already left the queue.
            String url = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(COLLECTOR_URL_KEY);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(events.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request; the response body is never read.
            GLog.d(TAG, "purchase events sent: " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            GLog.e(TAG, "purchase events not sent", e);
        }
    }
}
