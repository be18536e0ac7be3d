/*
 * Collects the app's recent in-app purchases and turns each into a purchase event for
 * GrowthyManager. It uses one of two billing paths, both reached through reflection by class and
 * method name: the bound in-app billing service (V2) or the billing client library (V3). If a
 * class or method cannot be found, the call simply yields null. The constructor binds V2 and
 * starts the V3 connection. trackPurchaseData then prefers V2 and falls back to V3. Either path
 * fetches purchases, drops old or already logged ones, looks up product details from a 12-hour
 * cache or the store, and enqueues and flushes the events. On V3 the details arrive in a callback,
 * so mPurchasesV3 and mSkuDetailsV3 carry state from trackPurchaseDataV3 into that callback.
 */
package com.linecorp.common.android.growthy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own billing connections and V3 state. The method and class lookup caches
 * are static and shared by all instances.
 */
class GrowthyIABEventManager {
    private final static String TAG = "GrowthyIABEventManager";
    private static final String AS_INTERFACE_V2 = "asInterface";
    private static final String BILLING_CLIENT_BUILDER_V3 = "com.android.billingclient.api.BillingClient$Builder";
    private static final String BILLING_CLIENT_STATE_LISTENER_V3 = "com.android.billingclient.api.BillingClientStateListener";
    private static final String BILLING_CLIENT_V3 = "com.android.billingclient.api.BillingClient";
    private static final String BILLING_RESULT_V3 = "com.android.billingclient.api.BillingResult";
    private static final String BUILD_V3 = "build";
    private static final String ENABLE_PENDING_PURCHASES_V3 = "enablePendingPurchases";
    private static final String GET_ORIGINAL_JSON_V3 = "getOriginalJson";
    private static final String GET_PURCHASES_LIST_V3 = "getPurchasesList";
    private static final String GET_PURCHASES_V2 = "getPurchases";
    private static final String GET_PURCHASE_HISTORY_V2 = "getPurchaseHistory";
    private static final String GET_RESPONSE_CODE_V3 = "getResponseCode";
    private static final String GET_SKU_DETAILS_V2 = "getSkuDetails";
    private static final String GET_SKU_V3 = "getSku";
    private static final String INAPP = "inapp";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String IN_APP_BILLING_SERVICE_STUB_V2 = "com.android.vending.billing.IInAppBillingService$Stub";
    private static final String IN_APP_BILLING_SERVICE_V2 = "com.android.vending.billing.IInAppBillingService";
    private static final String IS_BILLING_SUPPORTED_V2 = "isBillingSupported";
    private static final String IS_READY_V3 = "isReady";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String NEW_BUILDER_V3 = "newBuilder";
    private static final String PURCHASES_RESULT_V3 = "com.android.billingclient.api.Purchase$PurchasesResult";
    private static final String PURCHASES_UPDATED_LISTENER_V3 = "com.android.billingclient.api.PurchasesUpdatedListener";
    private static final String PURCHASE_V3 = "com.android.billingclient.api.Purchase";
    private static final String QUERY_PURCHASES_V3 = "queryPurchases";
    private static final String QUERY_SKU_DETAILS_ASYNC_V3 = "querySkuDetailsAsync";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String SET_LISTENER_V3 = "setListener";
    private static final String SET_SKUS_LIST_V3 = "setSkusList";
    private static final String SET_TYPE_V3 = "setType";
    private static final String SKU_DETAILS_PARAMS_BUILDER_V3 = "com.android.billingclient.api.SkuDetailsParams$Builder";
    private static final String SKU_DETAILS_PARAMS_V3 = "com.android.billingclient.api.SkuDetailsParams";
    private static final String SKU_DETAILS_RESPONSE_LISTENER_V3 = "com.android.billingclient.api.SkuDetailsResponseListener";
    /**
     * Name of the preferences file for the product-detail cache. Each product id maps to
     * "writeSeconds;detailsJson", and the same file also holds the LAST_CLEARED_TIME long.
     */
    private static final String SKU_DETAILS_STORE = "com.linecorp.growthy.internal.SKU_DETAILS";
    private static final String SKU_DETAILS_V3 = "com.android.billingclient.api.SkuDetails";
    private static final String START_CONNECTION_V3 = "startConnection";
    private static final String SUBSCRIPTION = "subs";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    /**
     * Name of the preferences file that maps each productId to the purchase token last enqueued
     * for it.
     */
    private static final String PURCHASE_INAPP_STORE = "com.linecorp.growthy.internal.PURCHASE";
    private static final String LAST_CLEARED_TIME = "LAST_CLEARED_TIME";
    /**
     * The loop checks this bound only after a page is added, so the result can exceed it. With
     * pages of 20 and 15, the total is 20 after the first page, which is below 30, so the loop
     * continues; it then reaches 35 and stops.
     */
    private final static int MAX_QUERY_PURCHASE_NUM = 30;
    private final static int SKU_DETAIL_EXPIRE_TIME_SEC = 60 * 60 * 12; // 12 hours
    private static final int PURCHASE_EXPIRE_TIME_SEC = 60 * 60 * 24; // 1 day
    private static final int PURCHASE_STOP_QUERY_TIME_SEC = 60 * 20; // 20 mins
    /**
     * Equals 604800 seconds. clearSkuDetailsCache wipes the product-detail file once this long has
     * passed since the last wipe.
     */
    private static final int CACHE_CLEAR_TIME_LIMIT_SEC = 60 * 60 * 24 * 7; // 7 days;

    /**
     * Becomes true only once the service binder has been turned into a non-null interface.
     * Callbacks, bind and unbind change it under synchronized(this).
     */
    private Boolean hasBillingServiceV2 = false;
    /**
     * Set by the BillingClientStateListener proxy: true after a setup result of 0, false on
     * disconnect.
     */
    private Boolean hasBillingServiceV3 = false;
    private ServiceConnection serviceConnectionV2 = null;
    /**
     * The object returned by the stub's asInterface. It is passed as the instance to every
     * reflective V2 call.
     */
    private Object inAppBillingObjV2 = null;
    private Object mBillingClientV3 = null;
    /**
     * The state listener proxy. It is built once and passed to each startConnection call,
     * including the single retry.
     */
    private Object proxyInstanceV3 = null;
    private final Context appContext;
    /**
     * Allows one reconnect attempt per run of disconnects. It is re-armed by each successful
     * setup.
     */
    private Boolean shouldRetryV3Connect = true;
    /**
     * The filtered purchases from the latest trackPurchaseDataV3 call. sendPurchaseLogV3Sup reads
     * them, possibly from the asynchronous product-details callback.
     */
    private ArrayList<JSONObject> mPurchasesV3;
    /**
     * Maps productId to details JSON. It is filled from the cache in getSkuDetailsV3, then merged
     * with the store's asynchronous answer.
     */
    private Map<String, String> mSkuDetailsV3;

    /**
     * Keyed by class name followed by method name, without the parameter types. A later lookup of
     * the same name therefore gets whichever overload was resolved first.
     */
    private final static HashMap<String, Method> methodMap = new HashMap<String, Method>();
    /**
     * Holds only classes that loaded. A class that is missing is looked up again, and logged
     * again, on every call.
     */
    private final static HashMap<String, Class<?>> classMap = new HashMap<String, Class<?>>();

    /**
     * The order matters here. The connection object must exist before bindIABServiceV2, which
     * returns early when it is null. proxyInstanceV3 must exist before tryConnectBillingServiceV3,
     * which passes it to startConnection.
     */
    public GrowthyIABEventManager(Context context) {

        appContext = context;
        GLog.d(TAG, "Start IAB Logging.");

        // Runs before any cache read, so entries are checked against a fresh weekly wipe.
        clearSkuDetailsCache(context);

        // The binding is asynchronous, so hasBillingServiceV2 stays false until the system calls
        // onServiceConnected.
        serviceConnectionV2 = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                GLog.d(TAG, "IAB Service Connected.");
                synchronized (GrowthyIABEventManager.this) {
                    // A repeated connect keeps the interface already obtained.
                    if (!hasBillingServiceV2) {
                        // Yields null when the stub class is not available to the context's class
                        // loader. The flag then stays false.
                        inAppBillingObjV2 = GrowthyIABEventManager.this.asInterface(context, service);
                        if(inAppBillingObjV2 == null){
                            GLog.d(TAG, "In App Billing Object is null.");
                        }else{
                            hasBillingServiceV2 = true;
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                GLog.d(TAG, "IAB Service Disonnected.");
                synchronized (GrowthyIABEventManager.this) {
                    // Only the flag is cleared and inAppBillingObjV2 is kept. trackPurchaseDataV2
                    // tests the flag before it uses the object.
                    hasBillingServiceV2 = false;
                }
            }
        };
        // Binds only when the context is an Application. With any other context V2 never connects,
        // and trackPurchaseData can only take the V3 path.
        bindIABServiceV2(context);

        GLog.d(TAG, "Start BillingClient Initializing.");
        // mBillingClientV3 is still null here, so invokeMethod calls newBuilder as a static method
        // with the context as its only argument.
        Object instantBuilderV3 = invokeMethod(context, BILLING_CLIENT_V3, NEW_BUILDER_V3, mBillingClientV3, new Object[] {context}, new Class[] {Context.class});
        // The result replaces the builder as the target of the later setListener call.
        Object billingBuilderV3 = invokeMethod(context, BILLING_CLIENT_BUILDER_V3, ENABLE_PENDING_PURCHASES_V3, instantBuilderV3, null, null);
        Class<?> purchasesUpdatedListener;
        Class<?> billingClientStateListener;

        // Class.forName resolves through this class's own loader, while invokeMethod uses the
        // context's loader. If either listener interface is missing, the constructor ends here: no
        // V3 client is built, and the V2 binding stays in place.
        try {
            purchasesUpdatedListener = Class.forName(PURCHASES_UPDATED_LISTENER_V3);
            billingClientStateListener = Class.forName(BILLING_CLIENT_STATE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }

        // The call chain is setListener then build, and the result becomes the client. The
        // updated-listener proxy only logs. Purchases reach this class by polling in
        // trackPurchaseDataV3, not through this listener.
        mBillingClientV3 = invokeMethod(context, BILLING_CLIENT_BUILDER_V3, BUILD_V3, invokeMethod(context, BILLING_CLIENT_BUILDER_V3, SET_LISTENER_V3,
                billingBuilderV3, new Object[] {Proxy.newProxyInstance(purchasesUpdatedListener.getClassLoader(), new Class[] {purchasesUpdatedListener}, new InvocationHandler() {

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if(method.getName().equals("onPurchasesUpdated")) {
                            GLog.i(TAG, "on Purchases Updated");
                        }
                        return null;
                    }
                })}, new Class[] {purchasesUpdatedListener}), null, null);

        // Handles the two listener callbacks. Every other method on the proxy returns null.
        proxyInstanceV3 = Proxy.newProxyInstance(billingClientStateListener.getClassLoader(), new Class[] {billingClientStateListener}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if(method.getName().equals("onBillingSetupFinished")) {
                    // The first callback argument is the BillingResult, whose response code is
                    // read through reflection.
                    Object billingResultV3 = args[0];
                    Integer responseCode = (Integer) invokeMethod(context, BILLING_RESULT_V3, GET_RESPONSE_CODE_V3, billingResultV3, null, null);

                    // 0 is the billing client's OK response code
                    if(responseCode != null && responseCode == 0) {
                        // Any non-zero or unreadable code leaves hasBillingServiceV3 false, so
                        // trackPurchaseData will not pick V3.
                        GLog.i(TAG, "Billing Client Connected.");
                        hasBillingServiceV3 = true;
                        shouldRetryV3Connect = true;
                    }
                } else if(method.getName().equals("onBillingServiceDisconnected")) {
                    GLog.d(TAG, "Billing Client Disonnected, try to reconnect");
                    // For example, a disconnect clears the retry flag and reconnects. A second
                    // disconnect before a successful setup does not reconnect. A later setup
                    // result of 0 allows one retry again.
                    hasBillingServiceV3 = false;
                    if(shouldRetryV3Connect) {
                        shouldRetryV3Connect = false;
                        // Retry once
                        tryConnectBillingServiceV3(context);
                    }
                }
                return null;
            }
        });

        // startConnection is asynchronous, so V3 counts as available only after
        // onBillingSetupFinished reports 0.
        tryConnectBillingServiceV3(context);
    }

    /**
     * Used both at startup and for the one reconnect after a disconnect. It resolves the listener
     * interface again because startConnection is looked up by that parameter type.
     */
    private void tryConnectBillingServiceV3(Context context) {
        Class<?> billingClientStateListener;

        try {
            billingClientStateListener = Class.forName(BILLING_CLIENT_STATE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }

        invokeMethod(context, BILLING_CLIENT_V3, START_CONNECTION_V3, mBillingClientV3, new Object[] {proxyInstanceV3}, new Class[] {billingClientStateListener});
    }

    /**
     * Returns without binding if already bound, if there is no connection object, or if the
     * context is not an Application. The result arrives later through serviceConnectionV2.
     */
    private final void bindIABServiceV2(Context context) {
        synchronized (this) {
            if (hasBillingServiceV2) {
                GLog.d(TAG, "Service alread binded.");
                return;
            }
            if (serviceConnectionV2 == null) {
                GLog.d(TAG, "Serviceconnection is null.");
                return;
            }
            if (context instanceof Application) {
                context.bindService(
                        new Intent("com.android.vending.billing.InAppBillingService.BIND")
                                .setPackage("com.android.vending"),
                        serviceConnectionV2, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Clears the flag and unbinds whenever a connection object exists. When the flag is already
     * false, it only logs first.
     */
    private final void unbindIABServiceV2(Context context) {
        synchronized (this) {
            if (!hasBillingServiceV2) {
                GLog.d(TAG, "Service alread unbinded.");
            }
            if (serviceConnectionV2 != null) {
                hasBillingServiceV2 = false;
                GLog.d(TAG, "stop IAB Logging");
                context.unbindService(serviceConnectionV2);
            }
        }
    }

    /**
     * Both stores are opened through the application context, so every context passed in reaches
     * the same files.
     */
    private final SharedPreferences getSkuDetailSharedPrefs( final Context context) {
        return context.getApplicationContext().getSharedPreferences(SKU_DETAILS_STORE, Context.MODE_PRIVATE);
    }

    private final SharedPreferences getPurchaseInappSharedPrefs( final Context context) {
        return context.getApplicationContext().getSharedPreferences(PURCHASE_INAPP_STORE, Context.MODE_PRIVATE);
    }

    /**
     * Calls the stub's static asInterface, using a null instance, to wrap the binder as the
     * service interface.
     */
    private Object asInterface(Context context, IBinder iBinder) {
        return invokeMethod(context, IN_APP_BILLING_SERVICE_STUB_V2, AS_INTERFACE_V2, null, new Object[]{iBinder}, new Class[]{IBinder.class});
    }

    /**
     * Fresh cached entries are served without a store call, and only the rest are queried. For ids
     * [a, b, c] with a fresh entry for a, the store is asked for [b, c]. A repeated id that is not
     * cached is queued once per occurrence.
     */
    private Map<String, String> getSkuDetails(final Context context, final ArrayList<String> productIds, final Object service, boolean isSubscription) {
        Map<String, String> skuDetails = readSkuDetailsFromCache(context, productIds);
        ArrayList<String> notCached = new ArrayList<>();
        for (String id: productIds) {
            if (!skuDetails.containsKey(id)) {
                notCached.add(id);
            }
        }
        // Returns an empty map without calling the service when everything was cached.
        Map<String, String> response = getSkuDetailsFromGoogle(context, notCached, service, isSubscription);
        skuDetails.putAll(response);
        return skuDetails;
    }

    /**
     * Ends in sendPurchaseLogV3Sup on both branches. It is synchronous when every id was cached,
     * and otherwise it runs later from the store's callback.
     */
    private void getSkuDetailsV3(final Context context, final ArrayList<String> productIds, boolean isSubscription) {
        mSkuDetailsV3 = readSkuDetailsFromCache(context, productIds);
        ArrayList<String> notCached = new ArrayList<>();
        for (String id: productIds) {
            if (!mSkuDetailsV3.containsKey(id)) {
                notCached.add(id);
            }
        }

        if(notCached.isEmpty()) {
            sendPurchaseLogV3Sup();
        } else {
            getSkuDetailsFromGoogleV3(context, notCached, isSubscription);
        }
    }

    /**
     * Returns an empty map for a null service or an empty id list. On a zero response it writes
     * whatever details parsed to the cache.
     */
    private Map<String, String> getSkuDetailsFromGoogle(final Context context, final ArrayList<String> productIds, final Object service, boolean isSubscription) {
        Map<String, String> skuDetails = new HashMap<>();
        if (service == null|| productIds.isEmpty()) {
            return skuDetails;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(ITEM_ID_LIST, productIds);

        // The arguments are API version 3, the caller's package, "subs" or "inapp", and the id
        // bundle. A null result comes from a missing class or method, or from a failed invocation.
        Object skuDetailsBundle = invokeMethod(context, IN_APP_BILLING_SERVICE_V2, GET_SKU_DETAILS_V2, service,
                new Object[]{3, context.getPackageName(),
                        isSubscription ? SUBSCRIPTION : INAPP, querySkus},
                new Class[]{int.class, String.class, String.class, Bundle.class});

        if (skuDetailsBundle != null) {
            Bundle response = (Bundle) skuDetailsBundle;
            // Bundle.getInt returns 0 when the key is absent, so a bundle with no RESPONSE_CODE is
            // treated as success.
            int responseCode = response.getInt(RESPONSE_CODE);
            if (responseCode == 0) {
                ArrayList<String> skuDetailsList = response.getStringArrayList(DETAILS_LIST);
                // Each detail is keyed by its own productId, whatever order the service answers
                // in; ids the service has no details for are left out.
                if (skuDetailsList != null) {
                    for (String skuDetail : skuDetailsList) {
                        try {
                            skuDetails.put(new JSONObject(skuDetail).getString("productId"), skuDetail);
                        } catch (JSONException e) {
                            GLog.e(TAG, "parsing sku details failure: ", e);
                        }
                    }
                }
                writeSkuDetailsToCache(context, skuDetails);
            }
        }
        return skuDetails;
    }

    /**
     * Builds SkuDetailsParams reflectively and starts the asynchronous query. Results are handled
     * only inside the proxy callback.
     */
    private void getSkuDetailsFromGoogleV3(final Context context, final ArrayList<String> productIds, boolean isSubscription) {
        GLog.d(TAG, "getSkuDetailsFromGoogle");
        Class<?> skuDetailsParams;
        Class<?> skuDetailsResponseListener;
        // Calls newBuilder statically with a null instance, then setType, then setSkusList. Each
        // call's result is the instance for the next.
        Object skuDetailsBuilderV3 = invokeMethod(context, SKU_DETAILS_PARAMS_BUILDER_V3, SET_SKUS_LIST_V3,
                                                  invokeMethod(context, SKU_DETAILS_PARAMS_BUILDER_V3, SET_TYPE_V3,
                                                               invokeMethod(context, SKU_DETAILS_PARAMS_V3, NEW_BUILDER_V3, null, null, null),
                                                               new Object[] {isSubscription ? SUBSCRIPTION : INAPP}, new Class[] {String.class}),
                                                  new Object[]{productIds}, new Class[]{List.class});

        try {
            skuDetailsParams = Class.forName(SKU_DETAILS_PARAMS_V3);
            skuDetailsResponseListener = Class.forName(SKU_DETAILS_RESPONSE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }

        // build turns the builder into the SkuDetailsParams that querySkuDetailsAsync expects.
        Object paramsV3 = invokeMethod(context, SKU_DETAILS_PARAMS_BUILDER_V3, BUILD_V3, skuDetailsBuilderV3, null, null);
        Object proxySkuDetailsResponseListener = Proxy.newProxyInstance(skuDetailsResponseListener.getClassLoader(), new Class[] {skuDetailsResponseListener}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if(method.getName().equals("onSkuDetailsResponse")) {
                    Object billingResult = args[0];
                    Object skuDetailsList = args[1];

                    // A null list means failure. Nothing is cached, mSkuDetailsV3 is unchanged and
                    // no events are sent this round.
                    if(skuDetailsList == null) {
                        GLog.e(TAG, "onSkuDetailsResponse failed billingResult.getResponseCode() = " + invokeMethod(context, BILLING_RESULT_V3, GET_RESPONSE_CODE_V3, billingResult, null, null));
                        return null;
                    }

                    Map<String, String> skuDetails = new HashMap<>();
                    List<Object> list = (List<Object>) skuDetailsList;

                    for(Object skuDetailsObj: list) {
                        // Keys are the getSku value and values are the raw getOriginalJson text,
                        // the same form that the V2 path and the cache use.
                        skuDetails.put((String) invokeMethod(context, SKU_DETAILS_V3, GET_SKU_V3, skuDetailsObj, null, null), (String) invokeMethod(context, SKU_DETAILS_V3, GET_ORIGINAL_JSON_V3, skuDetailsObj, null, null));
                    }
                    // cache skuDetails
                    writeSkuDetailsToCache(context, skuDetails);
                    // combine with existing ones
                    mSkuDetailsV3.putAll(skuDetails);
                    sendPurchaseLogV3Sup();
                }
                return null;
            }
        });

        GLog.i(TAG, QUERY_SKU_DETAILS_ASYNC_V3);
        // Returns at once. The proxy above receives the answer later.
        invokeMethod(context, BILLING_CLIENT_V3, QUERY_SKU_DETAILS_ASYNC_V3, mBillingClientV3, new Object[] {paramsV3, proxySkuDetailsResponseListener}, new Class[] {skuDetailsParams, skuDetailsResponseListener});
    }

    /**
     * Needs mPurchasesV3 and mSkuDetailsV3 to have been set by trackPurchaseDataV3 and
     * getSkuDetailsV3 first. A purchase with no matching details is skipped inside
     * sendPurchaseLog.
     */
    private void sendPurchaseLogV3Sup() {
        // send purchase log
        GLog.i(TAG, "sendPurchaseLogs purchases.size() = " + mPurchasesV3.size());
        for(JSONObject purchase : mPurchasesV3) {
            try {
                String id = purchase.getString("productId");
                String skuDetails = mSkuDetailsV3.get(id);
                sendPurchaseLog(purchase, skuDetails);
            } catch (JSONException e) {
                GLog.e(TAG, "failed to fetch product id.");
            }
        }
        // Flushes once after every purchase has been enqueued.
        GrowthyManager.flushPurchaseQueue();
    }

    /**
     * Each stored value is "writeSeconds;json". Splitting with limit 2 keeps any ';' inside the
     * JSON. An entry written at second 1000 is used through second 44199, since 43199 < 43200, and
     * ignored from 44200.
     */
    private Map<String, String> readSkuDetailsFromCache(final Context context, final ArrayList<String> notCachedProductIds) {

        Map<String, String> skuDetails = new HashMap<>();
        long curTime =  System.currentTimeMillis() / 1000;
        SharedPreferences sharedPreferences = getSkuDetailSharedPrefs(context);
        for (String id: notCachedProductIds) {

            String valStr = sharedPreferences.getString(id, null);
            if (valStr == null) {
                continue;
            }

            String[] val = valStr.split(";", 2);
            long expireTime = Long.parseLong(val[0]);
            if (curTime - expireTime < SKU_DETAIL_EXPIRE_TIME_SEC) {
                skuDetails.put(id, val[1]);
            }
        }
        return skuDetails;
    }

    private void writeSkuDetailsToCache(final Context context, final Map<String, String> skuDetails) {

        // Stamps every entry with the current epoch second, which readSkuDetailsFromCache later
        // compares with SKU_DETAIL_EXPIRE_TIME_SEC.
        long curTime =  System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = getSkuDetailSharedPrefs(context).edit();
        for (Map.Entry<String, String> entry : skuDetails.entrySet()) {
            editor.putString(entry.getKey(), curTime + ";" + entry.getValue());
        }
        editor.apply();
    }

    /**
     * True only when the service answers 0 for API version 3 and the given type. A null service or
     * a null answer counts as unsupported.
     */
    private Boolean isBillingSupported(Context context, Object service, String type) {
        if (service == null) {
            return false;
        }

        Object isBillingSupportedObj = invokeMethod(context, IN_APP_BILLING_SERVICE_V2, IS_BILLING_SUPPORTED_V2, service,
                new Object[]{3, context.getPackageName(), type},
                new Class[]{int.class, String.class, String.class});
        if (isBillingSupportedObj != null) {
            int responseCode = (int) isBillingSupportedObj;
            return responseCode == 0;
        }
        return false;
    }

    /**
     * Fetches the raw purchase JSON strings through the bound service, then keeps only recent ones
     * not yet logged.
     */
    private ArrayList<JSONObject> getPurchasesInapp(Context context, Object service) {
        ArrayList<String> purchases = getPurchases(context, service, INAPP);
        return filterPurchases(context, purchases);
    }

    /**
     * Same as the V2 variant, but the purchases come from the billing client.
     */
    private ArrayList<JSONObject> getPurchasesInappV3(Context context) {
        ArrayList<String> purchases = getPurchasesV3(context, INAPP);
        return filterPurchases(context, purchases);
    }

    /**
     * Returns an empty list for a null service or an unsupported type. Otherwise it pages through
     * purchases with the continuation token.
     */
    private ArrayList<String> getPurchases(Context context, Object service, String type) {
        ArrayList<String> result = new ArrayList<>();
        if (service == null) {
            return result;
        }
        if (!isBillingSupported(context, service, type)) {
            return result;
        }

        String continueToken = null;
        int index = 0;
        // A continue inside this do-while still evaluates the while condition. A page with a token
        // therefore loops again only while fewer than 30 items are collected.
        do {
            Object purchasesBundleObj = invokeMethod(context, IN_APP_BILLING_SERVICE_V2, GET_PURCHASES_V2, service,
                    new Object[]{3, context.getPackageName(), type, continueToken},
                    new Class[]{int.class, String.class, String.class, String.class});

            if (purchasesBundleObj != null) {
                Bundle responseBundle = (Bundle) purchasesBundleObj;
                int responseCode = responseBundle.getInt(RESPONSE_CODE);
                if (responseCode == 0) {
                    ArrayList<String> purchaseItemList = responseBundle.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                    if (purchaseItemList != null) {
                        index += purchaseItemList.size();
                        result.addAll(purchaseItemList);
                        // A null token, meaning the last page, ends the loop at the condition.
                        continueToken = responseBundle.getString(INAPP_CONTINUATION_TOKEN);
                        continue;
                    } else {
                        // A successful answer without a data list ends paging and returns what was
                        // collected so far.
                        return result;
                    }
                }
            }

            // Reached on a null result or a non-zero code. Clearing the token ends the loop.
            continueToken = null;
        } while (index < MAX_QUERY_PURCHASE_NUM && continueToken != null);
        return result;
    }

    /**
     * Returns an empty list unless isReady is true. It queries the INAPP type and collects each
     * purchase's original JSON.
     */
    private ArrayList<String> getPurchasesV3(Context context, String type) {
        ArrayList<String> result = new ArrayList<>();
        Object readyObj = invokeMethod(context, BILLING_CLIENT_V3, IS_READY_V3, mBillingClientV3, null, null);
        Boolean isReady = false;
        if(readyObj != null) {
            isReady = (Boolean) readyObj;
            if(isReady) {
                Object purchasesBundleObj = invokeMethod(context, BILLING_CLIENT_V3, QUERY_PURCHASES_V3, mBillingClientV3, new Object[] {INAPP}, new Class[] {String.class});

                if (purchasesBundleObj == null) {
                    GLog.i(TAG, "queryPurchases: null purchase result");
                } else {
                    List<Object> purchases = (List<Object>) invokeMethod(context, PURCHASES_RESULT_V3, GET_PURCHASES_LIST_V3, purchasesBundleObj, null, null);
                    if (purchases == null) {
                        GLog.i(TAG, "queryPurchases: null purchase list");
                    } else {
                        for (Object purchase: purchases) {
                            String json = (String) invokeMethod(context, PURCHASE_V3, GET_ORIGINAL_JSON_V3, purchase, null, null);
                            result.add(json);
                            GLog.d(TAG, json);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps only purchases made within the last day whose token differs from the last token
     * recorded for the same productId. sendPurchaseLog records the token once the event is
     * queued, so each purchase is logged once, and one whose event was not made is tried again.
     * For example, a purchase made 25 hours ago (90000 s, which is more than 86400 s) is
     * dropped. A purchase made 2 hours ago with a new token is kept.
     */
    private ArrayList<JSONObject> filterPurchases(Context context, ArrayList<String> purchaseArray) {
        // The purchase store is written only by sendPurchaseLog, after the event has been
        // enqueued.
        SharedPreferences sharedPreferences = getPurchaseInappSharedPrefs(context);
        ArrayList<JSONObject> purchases = new ArrayList<>();
        long curTime =  System.currentTimeMillis() / 1000;
        for (String purchaseStr : purchaseArray) {
            try {
                JSONObject purchase = new JSONObject(purchaseStr);
                String id = purchase.getString("productId");
                // purchaseTime is in milliseconds and is reduced to seconds to match curTime.
                long purchaseTime = purchase.getLong("purchaseTime") / 1000;
                String purchaseToken = purchase.getString("purchaseToken");
                // The comparison is strict, so a purchase exactly 86400 seconds old is still kept.
                if (curTime - purchaseTime > PURCHASE_EXPIRE_TIME_SEC) {
                    continue;
                }
                // The "" default never equals a real token, so a product with no recorded token
                // always passes.
                String cachedToken = sharedPreferences.getString(id, "");
                if (cachedToken.equals(purchaseToken)) {
                    continue;
                }
                purchases.add(purchase);
            } catch (JSONException e) {
                GLog.e(TAG, "parsing purchase failure: ", e);
            }
        }
        return purchases;
    }

    /**
     * getDeclaredMethod finds only methods declared on that exact class, not inherited ones. A
     * null parameterTypes means a no-argument method. Misses are not cached and are looked up
     * again each time.
     */
    private Method getMethod(Class cls, String function, Class [] parameterTypes){
        GLog.always(TAG, "Enter getMethod~~~~~~~~~~~~~~~~");
        GLog.always(TAG, cls.getName()+" - "+function);
        Method md = null;
        String key = cls.getName() + function;
        md = methodMap.get(key);
        if(md != null){
            GLog.always(TAG, "Found in the methodMap and return");
            return md;
        }
        try {

            md = cls.getDeclaredMethod(function, parameterTypes);
            methodMap.put(key, md);

        }catch(NoSuchMethodException e){
            GLog.always(TAG, cls.getName()+"."+function+" method not found!!!", e);
        }

        return md;
    }

    /**
     * Loads through the context's class loader. It returns null when the class is missing, and
     * callers turn that into a null result.
     */
    private Class<?> getClass( Context context, String cls){
        Class<?> c = classMap.get(cls);
        if(c != null){
            return c;
        }
        try {
            c =  context.getClassLoader().loadClass(cls);
            classMap.put(cls, c);
            return c;
        }catch(ClassNotFoundException e){
            GLog.always(TAG, cls + " is not available, please add "+cls+" to the project.", e);
        }
        return c;
    }

    /**
     * Returns null for a missing class, a missing method, an invocation that throws, or a void
     * method, and callers cannot tell these apart. A null instance makes the call static.
     */
    private Object invokeMethod( Context context, String className, String methodName, Object instance,  Object[] args,Class[] parameterTypes){

        Class<?> clsObj = getClass(context, className);
        if(clsObj == null){
            return null;
        }
        Method method = getMethod(clsObj, methodName, parameterTypes);
        if ( method == null){
            return null;
        }

        Object mayBeCasted;
        if(instance != null){
            // Class.cast throws ClassCastException if the instance is not of the named class.
            mayBeCasted = clsObj.cast(instance);
        }else{
            mayBeCasted = instance;
        }
        Object ret = null;
        try {
            // A null args array is accepted for no-argument methods.
            ret = method.invoke(mayBeCasted, args);
        }catch(IllegalAccessException | InvocationTargetException e){

        }

        return ret;
    }

    /**
     * The first run only records the time. After that, the product-detail file is wiped once more
     * than 604800 seconds have passed. For example, eight days after the last stamp, 691200 >
     * 604800, so it is wiped and restamped.
     */
    private void clearSkuDetailsCache(final Context context) {
        long curTime = System.currentTimeMillis() / 1000;
        SharedPreferences sharedPreferences = getSkuDetailSharedPrefs(context);

        long lastClearTime = sharedPreferences.getLong(LAST_CLEARED_TIME, 0);
        if (lastClearTime == 0) {
            sharedPreferences.edit().putLong(LAST_CLEARED_TIME, curTime).apply();
        } else if (curTime - lastClearTime > CACHE_CLEAR_TIME_LIMIT_SEC) {
            // SharedPreferences.Editor applies clear() before the puts in the same edit, so the
            // new LAST_CLEARED_TIME survives the wipe.
            sharedPreferences.edit().clear().putLong(LAST_CLEARED_TIME, curTime).apply();
        }
    }

    /**
     * Converts one purchase and its product JSON into a purchase event, then records its token.
     * Missing details or any missing field abort this event only.
     */
    private void sendPurchaseLog(JSONObject purchase, String skuDetailsStr) {
        // Happens when neither the cache nor the store gave details for this productId. No token
        // is recorded, so a later run can try again.
        if (skuDetailsStr == null) {
            GLog.e(TAG, "no product info for purchase " + purchase);
            return;
        }

        try {
            JSONObject skuDetails = new JSONObject(skuDetailsStr);

            GLog.d(TAG, purchase.toString() + " This is the final sent purchase log");
            GLog.d(TAG, skuDetailsStr + " This is the final sent product info");

            // Each getString or getLong throws JSONException when its field is missing, which
            // sends control to the catch without enqueuing.
            String orderNo = purchase.getString("orderId");
            String productId = purchase.getString("productId");
            long txnTime = purchase.getLong("purchaseTime");
            String receipt = purchase.getString("purchaseToken");
            String productType = skuDetails.getString("type");
            long price = skuDetails.getLong("price_amount_micros");
            String currency = skuDetails.getString("price_currency_code");
            String productName = skuDetails.getString("title");
            String productDesc = skuDetails.getString("description");

            JSONObject payload = new JSONObject();
            payload.put("store", "gp");
            payload.put("status", "1");
            payload.put("order_no", orderNo);
            payload.put("product_id", productId);
            // "inapp" maps to "1", and any other type, such as "subs", maps to "2".
            productType = productType.equals("inapp") ? "1" : "2";
            payload.put("product_type", productType);
            // Converts micros to units, so 990000 becomes 0.99.
            double priceDouble = ((double) price) / 1000000;
            payload.put("price", priceDouble);
            payload.put("currency", currency);
            payload.put("product_name", productName);
            payload.put("product_desc", productDesc);
            payload.put("txn_time", txnTime);
            payload.put("receipt", receipt);
            payload.put("__sdk_collected__", true);
            GrowthyManager.enquePurchaseEvent(payload);
            // Recording the token after enqueueing is what lets filterPurchases skip this purchase
            // next time.
            getPurchaseInappSharedPrefs(appContext).edit().putString(productId, receipt).apply();
        }
        catch (JSONException e){
            GLog.e(TAG, "purchase info send error.");
        }
    }

    /**
     * Prefers V2 whenever it is bound, even if V3 is also connected.
     */
    public void trackPurchaseData() {
        GLog.d(TAG, "track purchase data.");
        System.out.println("hasBillingServiceV2 = " + hasBillingServiceV2.toString() );
        System.out.println("hasBillingServiceV3 = " + hasBillingServiceV3.toString() );
        if (hasBillingServiceV2) {
            trackPurchaseDataV2();
        } else if (hasBillingServiceV3) {
            trackPurchaseDataV3();
        } else {
            GLog.d(TAG, "No any App Billing Service.");
        }
    }

    /**
     * Runs the whole V2 flow synchronously: purchases, then details, then events, then flush.
     */
    public void trackPurchaseDataV2() {

        GLog.d(TAG, "track purchase data In App Billing Service.");
        if (!hasBillingServiceV2) {
            GLog.d(TAG, "In App Billing Service is not binded.");
            return;
        }
        if (inAppBillingObjV2 == null) {
            GLog.d(TAG, "In App Billing Object is null.");
            return;
        }
        // The result is already filtered by age and by recorded token, so only new purchases
        // within the last day reach the logging loop.
        ArrayList<JSONObject> purchases = getPurchasesInapp(appContext, inAppBillingObjV2);

        ArrayList<String> productIds = new ArrayList<>();

        for (JSONObject purchase : purchases ) {
            try {
                String id = purchase.getString("productId");
                productIds.add(id);
            } catch (JSONException e) {
                GLog.e(TAG, "product id fetch error.");
            }
        }
        if (productIds.isEmpty() == false) {
            GLog.d(TAG, "fetch sku details v2.");
            Map<String, String> skuDetails = getSkuDetails(appContext, productIds, inAppBillingObjV2, false);

            // Each purchase is looked up by its own productId, and sendPurchaseLog skips a
            // purchase whose id has no details.
            for (JSONObject purchase : purchases) {
                try {
                    String id = purchase.getString("productId");
                    String skuDetail = skuDetails.get(id);
                    sendPurchaseLog(purchase, skuDetail);
                } catch (JSONException e) {
                    GLog.e(TAG, "failed to fetch product id.");
                }
            }
            GrowthyManager.flushPurchaseQueue();
        } else {
            GLog.d(TAG, "no purchase data.");
        }
    }

    /**
     * Returns early only when isReady answers false. If the answer is null, for example when the
     * library class is missing, it carries on, and getPurchasesV3 then yields an empty list.
     */
    public void trackPurchaseDataV3() {
        GLog.d(TAG, "track purchase data in Billing Client V3.");
        Object readyObj = invokeMethod(appContext, BILLING_CLIENT_V3, IS_READY_V3, mBillingClientV3, null, null);
        Boolean isReady = false;
        if(readyObj != null) {
            isReady = (Boolean) readyObj;
            if(!isReady) {
                GLog.d(TAG, "In App Billing Client is not ready.");
                return;
            }
        }

        // Must be assigned before getSkuDetailsV3, because the asynchronous callback reads
        // mPurchasesV3 through sendPurchaseLogV3Sup.
        mPurchasesV3 = getPurchasesInappV3(appContext);
        GLog.i(TAG, ">>> trackPurchaseData mPurchases.size() = " + mPurchasesV3.size());
        ArrayList<String> productIds = new ArrayList<>();

        for (JSONObject purchase : mPurchasesV3 ) {
            try {
                String id = purchase.getString("productId");
                productIds.add(id);
            } catch (JSONException e) {
                GLog.e(TAG, "product id fetch error.");
            }
        }
        if (productIds.isEmpty() == false) {
            GLog.d(TAG, "fetch sku details v3.");
            // read Sku details from cache and fetch not cached ones from google play
            getSkuDetailsV3(appContext, productIds, false);
        } else {
            GLog.d(TAG, "no purchase data.");
        }
    }
}
