/*
 * A static bridge between one registered Android Activity and native code. The host activity
 * registers itself, and then the main library, its dependencies and its plugin modules named in
 * that activity's manifest metadata are loaded once. Lifecycle events go to native callbacks only
 * while the started flag is set. UI-thread tasks go through runAction: if no activity is
 * registered the task is queued, and the queue is drained on the next onResume, with
 * m_mainActivityMutex guarding it. Helpers also classify the active network and read the wlan0
 * hardware address.
 */
package com.linecorp.trident.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TridentNative {
  private static final String TAG = TridentNative.class.getSimpleName();
  private static final String TRIDENT_LIB_KEY = "android.app.trident_lib";
  private static final String TRIDENT_DEPS_RES_ID_KEY = "android.app.trident_deps_resource_id";
  private static final String TRIDENT_MODULES_RES_ID_KEY = "android.app.trident_modules_resource_id";
  private enum NetworkStatus {
    OFFLINE,
    ONLINE_WIFI,
    ONLINE_CELLULAR,
    ONLINE_OTHER
  }

  /**
   * Gates every lifecycle forwarder and the UI-thread callback; it changes only through
   * setStarted.
   */
  private static boolean m_started;
  private static Activity m_activity;
  /**
   * Guards m_lostActions and the null check in runAction, so queueing and draining never
   * interleave.
   */
  public static Object m_mainActivityMutex = new Object();
  /**
   * Tasks submitted while no activity was registered, kept in submission order until onResume
   * posts them.
   */
  private static ArrayList<Runnable> m_lostActions = new ArrayList<>();
  private static boolean m_loaded = false;

  public static Activity activity() {
    return m_activity;
  }

  public static void setActivity(Activity activity) {
    m_activity = activity;

    // Makes sure the files directory exists; mkdir returns false and does nothing when it is
    // already there, and its result is ignored.
    new File(activity.getFilesDir().getAbsolutePath()).mkdir();
  }

  public static Context getApplicationContext() {
    return m_activity == null ? null : m_activity.getApplicationContext();
  }

  /**
   * Returns true at once after a successful load, and false without loading when no activity is
   * registered. An exception from the package manager or loadLibrary propagates and leaves
   * m_loaded false, so a later call retries from the start.
   */
  public static boolean loadNativeModules() throws Exception {
    if(m_loaded) {
      return true;
    }

    if (m_activity == null) {
      return false;
    }

    ActivityInfo activityInfo =
        m_activity
            .getPackageManager()
            .getActivityInfo(m_activity.getComponentName(), PackageManager.GET_META_DATA);

    // The main library named by the metadata key is loaded before the dependencies and plugins.
    System.loadLibrary(
        (activityInfo.metaData.containsKey(TRIDENT_LIB_KEY))
          ? activityInfo.metaData.getString(TRIDENT_LIB_KEY)
          : null);

    // The metadata holds a resource id of a string array, not the names themselves; each entry is
    // loaded in array order.
    if (activityInfo.metaData.containsKey(TRIDENT_DEPS_RES_ID_KEY)) {
      ArrayList<String> dep_libs = new ArrayList<String>();
      dep_libs.addAll(
          Arrays.asList(
              m_activity.getResources().getStringArray(activityInfo.metaData.getInt(TRIDENT_DEPS_RES_ID_KEY))));
      for (String lib : dep_libs) {
        Log.d(TAG, "loading trident dep lib: " + lib);
        System.loadLibrary(lib);
      }
    }

    ArrayList<String> modules = new ArrayList<String>();
    if (activityInfo.metaData.containsKey(TRIDENT_MODULES_RES_ID_KEY)) {
      modules.addAll(
          Arrays.asList(
              m_activity.getResources().getStringArray(activityInfo.metaData.getInt(TRIDENT_MODULES_RES_ID_KEY))));
    }

    // Each plugin is loaded and then registered with native code under the same name, one at a
    // time, so a failure stops the plugins that follow it.
    for (String lib : modules) {
      Log.d(TAG, "loading trident plugin: " + lib);
      System.loadLibrary(lib);
      nativeRegisterPlugin(lib);
    }

    m_loaded = true;
    return m_loaded;
  }

  public static void onTrimMemory(int level) {
    // Any level at or above TRIM_MEMORY_UI_HIDDEN counts, so more severe background trim levels
    // also report entering the background.
    if (started() && level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      nativeOnActivityEnterBackground();
    }
  }

  public static void onPause() {
    if (started()) {
      nativeOnActivityPaused();
    }
  }

  public static void onResume() {
    if (!started()) {
      return;
    }

    ArrayList<Runnable> actions = null;
    // Copy and clear happen under the lock, so every queued task lands either in this copy or in
    // the queue for a later resume. The tasks are posted after the lock is released.
    synchronized (m_mainActivityMutex) {
      actions = new ArrayList<Runnable>(getLostActions());
      clearLostActions();
    }

    for (Runnable action : actions) {
      m_activity.runOnUiThread(action);
    }

    // onResume runs on the UI thread, where runOnUiThread runs each action at once, so queued
    // tasks finish before the native side hears of the resume.
    nativeOnActivityResume();
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (started()) {
      nativeOnActivityResult(requestCode, resultCode, data);
    }
  }

  public static void startIntent(final Intent intent, final int requestCode) {
    // Runs on the caller's thread; startIntentOnUiThread below posts the same call to the UI
    // thread instead.
    m_activity.startActivityForResult(intent, requestCode);
  }

  public static void startIntentOnUiThread(final Intent intent, final int requestCode) {
    m_activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            m_activity.startActivityForResult(intent, requestCode);
          }
        });
  }

  static boolean started() {
    return m_started;
  }

  static void setStarted(boolean started) {
    m_started = started;
  }

  private static ClassLoader classLoader() {
    return m_activity.getClassLoader();
  }

  private static Resources getResources() {
    return m_activity.getResources();
  }

  private static AssetManager getAssets() {
    return m_activity.getAssets();
  }

  private static ArrayList<Runnable> getLostActions() {
    return m_lostActions;
  }

  private static void clearLostActions() {
    m_lostActions.clear();
  }

  /**
   * Returns true when the task was posted to the activity, and false when it was queued for the
   * next onResume.
   */
  private static boolean runAction(final Runnable task) {
    // The check and the queueing share the lock with onResume's drain, so a task is never queued
    // after the drain that follows setActivity.
    synchronized (m_mainActivityMutex) {
      if (m_activity == null) {
        m_lostActions.add(task);
        return false;
      }
    }
    // Posted outside the lock so the lock is never held while the task runs.
    m_activity.runOnUiThread(task);
    return true;
  }

  /**
   * The id goes back to native code unchanged, and the started check runs when the task executes,
   * not when it is queued.
   */
  private static void runOnUiThread(final long id) {
    runAction(
        new Runnable() {
          @Override
          public void run() {
            if (TridentNative.started()) {
              nativeOnAndroidUiThread(id);
            }
          }
        });
  }

  /**
   * Airplane mode only turns a cellular result into OFFLINE. For example, Wi-Fi with airplane mode
   * on still gives ONLINE_WIFI, while mobile data gives OFFLINE.
   */
  private static NetworkStatus getNetworkStatus() {
    boolean isAirplaneModeOn =
      Settings.Global.getInt(activity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)
        != 0;
    ConnectivityManager cm =
        (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
    // API 23 and later classify by transport capability, in the order Wi-Fi, cellular, other.
    // Older releases use the legacy NetworkInfo type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Network activeNetwork = cm.getActiveNetwork();
      if (activeNetwork == null) {
        return NetworkStatus.OFFLINE;
      }
      NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
      // Null when the network went away after getActiveNetwork.
      if (networkCapabilities == null) {
        return NetworkStatus.OFFLINE;
      }
      if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return NetworkStatus.ONLINE_WIFI;
      } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        return (isAirplaneModeOn) ? NetworkStatus.OFFLINE : NetworkStatus.ONLINE_CELLULAR;
      } else {
        return NetworkStatus.ONLINE_OTHER;
      }
    } else {
      NetworkInfo ni = cm.getActiveNetworkInfo();
      if ((ni != null) && (ni.isConnectedOrConnecting())) {
        switch (ni.getType()) {
          case ConnectivityManager.TYPE_WIFI:
            return NetworkStatus.ONLINE_WIFI;
          // WiMAX is reported as Wi-Fi.
          case ConnectivityManager.TYPE_WIMAX:
            return NetworkStatus.ONLINE_WIFI;
          default:
            switch (ni.getType()) {
              case ConnectivityManager.TYPE_MOBILE:
                return (isAirplaneModeOn) ? NetworkStatus.OFFLINE : NetworkStatus.ONLINE_CELLULAR;
              case ConnectivityManager.TYPE_MOBILE_DUN:
                return (isAirplaneModeOn) ? NetworkStatus.OFFLINE : NetworkStatus.ONLINE_CELLULAR;
              case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return (isAirplaneModeOn) ? NetworkStatus.OFFLINE : NetworkStatus.ONLINE_CELLULAR;
              case ConnectivityManager.TYPE_MOBILE_MMS:
                return (isAirplaneModeOn) ? NetworkStatus.OFFLINE : NetworkStatus.ONLINE_CELLULAR;
              case ConnectivityManager.TYPE_MOBILE_SUPL:
                return (isAirplaneModeOn) ? NetworkStatus.OFFLINE : NetworkStatus.ONLINE_CELLULAR;
              default:
                return NetworkStatus.ONLINE_OTHER;
            }
        }
      } else {
        return NetworkStatus.OFFLINE;
      }
    }
  }

  /**
   * Returns the address of the interface named wlan0, matched without regard to case. It returns
   * an empty string when that interface has no hardware address, when no such interface exists, or
   * when any exception occurs.
   */
  private static String getWifiMacAddress() {
    try {
      List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
      for(NetworkInterface nif : all) {
        if(!nif.getName().equalsIgnoreCase("wlan0")) {
          continue;
        }
        byte[] macBytes = nif.getHardwareAddress();
        if (macBytes == null) {
          return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : macBytes) {
          // Formatter treats a Byte as unsigned for %X, so the byte 0xAB becomes "AB:" and six
          // bytes yield 17 characters once the last colon is removed.
          sb.append(String.format("%02X:", b));
        }
        // Drops the trailing colon; an empty address array leaves the string empty.
        if (sb.length() > 0) {
          sb.deleteCharAt(sb.length() - 1);
        }
        Log.d(TAG, "mac: " + sb.toString());
        return sb.toString();
      }
    } catch (Exception ignored) { }
    return "";
  }

  /**
   * These bind to the loaded native library through JNI, so calling one before that library is
   * loaded throws UnsatisfiedLinkError.
   */
  private static native void nativeOnActivityPaused();

  private static native void nativeOnActivityResume();

  private static native void nativeOnActivityEnterBackground();

  private static native void nativeOnActivityResult(int requestCode, int resultCode, Intent data);

  private static native void nativeRegisterPlugin(String name);

  private static native void nativeOnAndroidUiThread(long id);
}
