/*
 * An activity that ties the Unity messaging player activity to TridentNative. It registers itself
 * and loads the native modules on creation, then forwards pause, resume, trim-memory and
 * activity-result events.
 */
package com.linecorp.trident.extension;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.linecorp.trident.android.TridentNative;

public class TridentCombinedActivity extends MessagingUnityPlayerActivity {
  public static final String TAG = "TridentCombinedActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registration and loading come before super.onCreate, so the parent's creation work runs with
    // the libraries already loaded. A failure is logged and creation continues.
    TridentNative.setActivity(this);

    try {
      if (!TridentNative.loadNativeModules()) {
        Log.e(TAG, "Failed to load native lib and modules!!!");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPause() {
    // The parent pauses first, and then native code is told.
    super.onPause();
    TridentNative.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    TridentNative.onResume();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    TridentNative.onTrimMemory(level);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    TridentNative.onActivityResult(requestCode, resultCode, data);
  }
}
