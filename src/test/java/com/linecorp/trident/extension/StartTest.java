/*
 * Launches the combined activity once with TridentNative's loaded flag reset by reflection, then
 * checks that the activity is registered with both TridentNative and UnityPlayer, that the
 * TridentNative log shows the dependency libraries loading before the plugins in a fixed order,
 * and that the engine got one plugin registration per plugin in that same order.
 */
package com.linecorp.trident.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.linecorp.trident.android.TridentNative;
import com.linecorp.trident.engine.NativeEngine;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchLoadsLibrariesThenRegistersPluginsInOrderAndStartsThePlayer() throws Exception {
        // The flag is static, so it is cleared to make this launch load the libraries again even
        // if an earlier test already did.
        Field loaded = TridentNative.class.getDeclaredField("m_loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        NativeEngine.received.clear();
        TridentCombinedActivity activity = Robolectric.setupActivity(TridentCombinedActivity.class);

        assertSame(activity, TridentNative.activity());
        assertSame(activity, UnityPlayer.currentActivity);
        List<String> loads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TridentNative")) {
            loads.add(item.msg);
        }
        assertEquals(Arrays.asList("loading trident dep lib: c++_shared", "loading trident dep lib: crypto",
                "loading trident plugin: trident_network", "loading trident plugin: trident_device"), loads);
        assertEquals(Arrays.asList("plugin trident_network", "plugin trident_device"), NativeEngine.received);
    }
}
