/*
 * Runs GrowthyManager end to end against a local HTTP server bound to the host, port and path
 * named in the app's collector meta-data, with PlayStore supplying purchases and product details.
 * Each test clears the manager's static event manager by reflection and empties the store, then
 * starts sessions and reads at most one request body per session from the collected queue. The
 * tests fix which purchases get reported: only those from the last day, once per purchase token,
 * with product details kept from earlier sessions, and through the legacy billing service when one
 * is bound.
 */
package com.linecorp.common.android.growthy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrowthyManagerTest {
    /**
     * Used as a purchase age; 25 * HOUR_MS puts a purchase outside the one-day window that the
     * first test expects.
     */
    private static final long HOUR_MS = 3600 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives each request body the collector gets, filled on the server's thread and drained by
     * startSession.
     */
    private final BlockingQueue<String> collected = new LinkedBlockingQueue<>();
    private HttpServer collector;

    @Before
    public void startCollectorWithEmptyStore() throws Exception {
        // GrowthyManager.start builds an event manager only while this field is null, so resetting
        // it makes each test get a fresh one bound to this test's application.
        Field manager = GrowthyManager.class.getDeclaredField("iabEventManager");
        manager.setAccessible(true);
        manager.set(null, null);
        PlayStore.purchases.clear();
        PlayStore.skuDetails.clear();
        // Read from the same meta-data key that GrowthyManager.send uses, so the server listens
        // exactly where the manager posts.
        URL url = new URL(app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.linecorp.growthy.COLLECTOR_URL"));
        collector = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        collector.createContext(url.getPath(), exchange -> {
            collected.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Length -1 tells the server to send the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
    }

    @After
    public void stopCollector() {
        collector.stop(0);
    }

    /**
     * Adds a purchase whose order id is "order-" plus the token and whose time is agoMs before
     * now, and a details entry of 1990000 micros in USD, which the price assertion expects as
     * 1.99.
     */
    private static void buy(String productId, String token, long agoMs) throws Exception {
        PlayStore.purchases.add(new JSONObject().put("orderId", "order-" + token).put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis() - agoMs).put("purchaseToken", token).toString());
        PlayStore.skuDetails.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("price_amount_micros", 1990000).put("price_currency_code", "USD")
                .put("title", "Title of " + productId).put("description", "About " + productId).toString());
    }

    /** The events of the one request that the session start sent, or null when it sent none. */
    private JSONArray startSession(long waitMs) throws Exception {
        GrowthyManager.start(app);
        // start posts tracking to the main looper, which the test runner only runs when idled; the
        // send itself then happens on a background thread, hence the poll below.
        shadowOf(Looper.getMainLooper()).idle();
        // poll returns null after waitMs, so sessions expected to send nothing wait 300 ms and
        // those expected to send wait up to 10 s.
        String body = collected.poll(waitMs, TimeUnit.MILLISECONDS);
        return body == null ? null : new JSONArray(body);
    }

    @Test
    public void billingClientPurchasesOfTheLastDayAreSentOncePerToken() throws Exception {
        // With an empty store a session sends no request at all.
        assertNull(startSession(300));

        buy("gems", "t1", HOUR_MS);
        JSONArray events = startSession(10000);
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals("gp", event.getString("store"));
        assertEquals("1", event.getString("status"));
        assertEquals("order-t1", event.getString("order_no"));
        assertEquals("gems", event.getString("product_id"));
        assertEquals("1", event.getString("product_type"));
        assertEquals(1.99, event.getDouble("price"), 0);
        assertEquals("USD", event.getString("currency"));
        assertEquals("Title of gems", event.getString("product_name"));
        assertEquals("About gems", event.getString("product_desc"));
        // txn_time must equal the stored purchaseTime exactly, with no unit change.
        assertEquals(new JSONObject(PlayStore.purchases.get(0)).getLong("purchaseTime"), event.getLong("txn_time"));
        assertEquals("t1", event.getString("receipt"));
        assertTrue(event.getBoolean("__sdk_collected__"));
        // A second session with the same token t1 sends nothing, so each token is reported once.
        assertNull(startSession(300));

        // A purchase from 25 hours ago falls outside the last day and is not reported.
        buy("coins", "t2", 25 * HOUR_MS);
        assertNull(startSession(300));

        // With details cleared and the first purchase's token changed to t3, the new token is
        // still reported with the product name seen in the earlier session.
        PlayStore.skuDetails.clear();
        PlayStore.purchases.set(0, PlayStore.purchases.get(0).replace("t1", "t3"));
        assertEquals("Title of gems", startSession(10000).getJSONObject(0).getString("product_name"));
    }

    @Test
    public void boundLegacyBillingServiceIsPreferred() throws Exception {
        // A one-element array lets the anonymous subclass below count calls from inside its
        // method.
        int[] legacyQueries = {0};
        // Resolves the legacy billing bind intent to this PlayStore instance, so binding that
        // service hands the manager this object and its counter.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"),
                new PlayStore() {
                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                        legacyQueries[0]++;
                        return super.getPurchases(apiVersion, packageName, type, token);
                    }
                });
        // The retired product has a purchase but no details entry, and the assertions expect only
        // the gems purchase to be reported.
        buy("retired", "t5", HOUR_MS);
        PlayStore.skuDetails.remove("retired");
        buy("gems", "t4", HOUR_MS);

        JSONArray events = startSession(10000);
        assertEquals(1, events.length());
        assertEquals("order-t4", events.getJSONObject(0).getString("order_no"));
        // Exactly one getPurchases call on the bound legacy service is expected for the session.
        assertEquals(1, legacyQueries[0]);
    }
}
