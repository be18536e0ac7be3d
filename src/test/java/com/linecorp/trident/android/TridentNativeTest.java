/*
 * Checks how TridentNative forwards activity lifecycle events, activity launches for results,
 * UI-thread tasks and network queries to the engine, calling its static entry points through
 * NativeEngine.call and reading what lands in NativeEngine.received. Before each test the static
 * activity is cleared by reflection, the started flag is reset and the received list emptied, so
 * every test begins with no activity and the engine not started. Expected lists are compared
 * whole, so any extra or reordered engine call fails a test.
 */
package com.linecorp.trident.android;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import com.linecorp.trident.engine.NativeEngine;
import com.linecorp.trident.extension.TridentCombinedActivity;

import java.lang.reflect.Field;
import java.net.NetworkInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class TridentNativeTest {
    /**
     * Kept so tests can pause and resume the launched activity.
     */
    private ActivityController<TridentCombinedActivity> controller;

    @Before
    public void noActivityNotStarted() throws Exception {
        Field activity = TridentNative.class.getDeclaredField("m_activity");
        activity.setAccessible(true);
        activity.set(null, null);
        TridentNative.setStarted(false);
        NativeEngine.received.clear();
    }

    private TridentCombinedActivity launch() {
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(TridentCombinedActivity.class).setup();
        return controller.get();
    }

    @Test
    public void lifecycleAndResultsReachTheEngineOnlyOnceStarted() {
        TridentCombinedActivity activity = launch();
        // These events come before NativeEngine.start, and the list is cleared afterwards so only
        // events after the start are counted.
        controller.pause().resume();
        activity.onTrimMemory(TRIM_MEMORY_UI_HIDDEN);
        NativeEngine.received.clear();

        NativeEngine.start();
        controller.pause().resume();
        // The expected list has a single "background", so RUNNING_LOW adds nothing and only
        // UI_HIDDEN does.
        activity.onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(TRIM_MEMORY_UI_HIDDEN);
        NativeEngine.call(TridentNative.class, "startIntent", new Intent("now"), 5);
        // The "later" launch goes through the UI thread; both must still be recorded with their
        // request codes.
        NativeEngine.call(TridentNative.class, "startIntentOnUiThread", new Intent("later"), 6);
        // The assertions expect the first entry taken here to be the later launch, hence the
        // variable names.
        IntentForResult later = shadowOf(activity).getNextStartedActivityForResult();
        IntentForResult now = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(asList("now", "later"), asList(now.intent.getAction(), later.intent.getAction()));
        assertEquals(asList(5, 6), asList(now.requestCode, later.requestCode));
        // RESULT_OK is -1, which is why the expected entry reads "result 6 -1".
        shadowOf(activity).receiveResult(later.intent, Activity.RESULT_OK, null);

        // The launches themselves add no entries; only one pause, one resume, one background and
        // the result reach the engine.
        assertEquals(asList("paused", "resumed", "background", "result 6 -1"), NativeEngine.received);
    }

    @Test
    public void uiTasksWaitForAnActivityAndAreDroppedWhenNotStarted() {
        // Task 7 is queued with no activity yet, so nothing runs at first.
        NativeEngine.start();
        NativeEngine.call(TridentNative.class, "runOnUiThread", 7L);
        assertEquals(asList(), NativeEngine.received);

        // Launching runs the waiting task 7, which the expected list shows before the "resumed"
        // entry.
        launch();
        NativeEngine.call(TridentNative.class, "runOnUiThread", 8L);
        // Task 8 was posted while started and runs on idle; task 9 comes after started is cleared
        // and never appears.
        TridentNative.setStarted(false);
        NativeEngine.call(TridentNative.class, "runOnUiThread", 9L);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asList("uiThread 7", "resumed", "uiThread 8"), NativeEngine.received);
    }

    @Test
    public void networkStatusFollowsTheActiveNetworkAndAirplaneMode() throws Exception {
        TridentCombinedActivity activity = launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals("ONLINE_WIFI", statusWith(cm, NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals("ONLINE_CELLULAR", statusWith(cm, NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals("ONLINE_OTHER", statusWith(cm, NetworkCapabilities.TRANSPORT_ETHERNET));
        // Airplane mode yields OFFLINE even though a cellular transport is present.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("OFFLINE", statusWith(cm, NetworkCapabilities.TRANSPORT_CELLULAR));
        // With no active network info the status is also OFFLINE.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("OFFLINE", NativeEngine.call(TridentNative.class, "getNetworkStatus").toString());

        // The expected address is the host's wlan0 hardware address as uppercase hex pairs joined
        // by colons, for example bytes 0x0a, 0x1b give "0A:1B", and the empty string when no wlan0
        // exists.
        NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
        StringBuilder mac = new StringBuilder();
        for (byte b : wlan0 == null ? new byte[0] : wlan0.getHardwareAddress()) {
            mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        assertEquals(mac.toString(), NativeEngine.call(TridentNative.class, "getWifiMacAddress"));
    }

    /**
     * Gives the active network capabilities holding only the given transport, then asks
     * TridentNative for the status string.
     */
    private static String statusWith(ConnectivityManager cm, int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return NativeEngine.call(TridentNative.class, "getNetworkStatus").toString();
    }
}
