package com.linecorp.trident.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linecorp.trident.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (mvn test -Dtest=AppStart): launches the manifest's launcher Activity, the
 * engine comes up, and the run prints what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * No assertion is made; the run fails only if launching or starting the engine throws.
     */
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher Activity is read from the manifest, so the run follows whatever the
        // manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        NativeEngine.start();
        System.out.println("Launched " + launcher.getName() + "; the engine received:");
        for (String call : NativeEngine.received) {
            System.out.println("  " + call);
        }
    }
}
