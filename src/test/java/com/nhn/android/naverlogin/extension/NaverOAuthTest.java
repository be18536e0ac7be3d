/*
 * Checks NaverOAuthLogin's static entry points and NaverOAuthHandler against the OAuthLogin
 * singleton, reading what each sends through UnityPlayer.messages as receiver, method and payload
 * triples. Before each test the cached login instance is cleared by reflection, the singleton is
 * initialized with nulls and logged out, the messages are cleared and a combined activity is
 * launched. Results arrive asynchronously, so message and await idle the main looper and sleep
 * until the expected message or condition appears.
 */
package com.nhn.android.naverlogin.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.linecorp.trident.extension.TridentCombinedActivity;
import com.nhn.android.naverlogin.OAuthLogin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NaverOAuthTest {
    private static final String ME = "https://openapi.naver.com/v1/nid/me";
    private final OAuthLogin sdk = OAuthLogin.getInstance();
    private Activity activity;

    @Before
    public void notInitialized() throws Exception {
        Field instance = NaverOAuthLogin.class.getDeclaredField("mOAuthLoginInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        sdk.init(null, null, null, null);
        sdk.logout(null);
        UnityPlayer.messages.clear();
        activity = Robolectric.setupActivity(TridentCombinedActivity.class);
    }

    /**
     * Up to 200 rounds of 25 ms, about 5 s, idling the main looper each round so posted callbacks
     * run; fails if the condition is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Indexes count from the first message of the test, since setup cleared the list.
     */
    private static String[] message(int index) throws InterruptedException {
        await(() -> UnityPlayer.messages.size() > index);
        return UnityPlayer.messages.get(index);
    }

    /**
     * The token payload must match the singleton's current tokens and report state "OK".
     */
    private void assertTokens(String json) throws Exception {
        JSONObject token = new JSONObject(json);
        assertEquals(sdk.getAccessToken(activity), token.getString("accessToken"));
        assertEquals(sdk.getRefreshToken(activity), token.getString("refreshToken"));
        assertEquals("bearer", token.getString("tokenType"));
        // expiresAt is in seconds, so it is compared with the current time in milliseconds divided
        // by 1000.
        assertTrue(token.getLong("expiresAt") > System.currentTimeMillis() / 1000);
        assertEquals("OK", token.getString("state"));
    }

    @Test
    public void gameLogsInRequestsTheProfileAndLogsOut() throws Exception {
        NaverOAuthLogin.loginNaver();
        // Logging in before initialize sends an error to NaverReceiver instead of a login
        // callback.
        assertArrayEquals(new String[] {"NaverReceiver", "OnError", "Init Fail"}, message(0));

        NaverOAuthLogin.initialize("client", "secret", "Yumi");
        NaverOAuthLogin.loginNaver();
        assertEquals("LoginCallback", message(1)[1]);
        assertTokens(message(1)[2]);

        NaverOAuthLogin.requestApi(sdk.getAccessToken(activity), ME);
        // The expected payload is the "response" field of a direct API call with the same token,
        // as a string.
        assertArrayEquals(new String[] {"NaverAuthAdapter", "RequestApiCallback",
                new JSONObject(sdk.requestApi(activity, sdk.getAccessToken(activity), ME)).get("response").toString()},
                message(2));
        NaverOAuthLogin.requestApi("not-issued", ME);
        // A token that was never issued gives an empty payload.
        assertArrayEquals(new String[] {"NaverAuthAdapter", "RequestApiCallback", ""}, message(3));

        NaverOAuthLogin.logoutNaver();
        assertNull(sdk.getAccessToken(activity));
        assertEquals(OAuthLogin.State.NEED_LOGIN, sdk.getState(activity));
    }

    @Test
    public void failedGameLoginSendsAnEmptyCallbackAndShowsAToast() throws Exception {
        // Empty client id and secret make login fail with an empty LoginCallback payload and a
        // toast holding the error code.
        NaverOAuthLogin.initialize("", "", "Yumi");
        NaverOAuthLogin.loginNaver();

        assertArrayEquals(new String[] {"NaverAuthAdapter", "LoginCallback", ""}, message(0));
        // Only the toast's start is checked, since the description text follows it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("errorCode:no_client_id_or_secret, errorDesc:"));
    }

    @Test
    public void handlerSendsTokensFetchesInTheBackgroundAndDeletesTheToken() throws Exception {
        NaverOAuthHandler handler = new NaverOAuthHandler();
        handler.context = activity;
        sdk.init(activity, "client", "secret", "Yumi");
        sdk.startOauthLoginActivity(activity, handler);
        assertEquals("LoginCallback", message(0)[1]);
        assertTokens(message(0)[2]);
        assertEquals("OK", handler.oAuthState);

        // requestApi works in the background: isTaskRunning is true right after the call and
        // cleared when the result is sent.
        handler.requestApi();
        assertTrue(handler.isTaskRunning);
        await(() -> !handler.isTaskRunning);
        assertEquals("RequestApiCallback", message(1)[1]);
        assertTrue(new JSONObject(message(1)[2]).has("id"));

        // Token deletion completes asynchronously, so the test waits until no access token is
        // left.
        handler.deleteToken();
        await(() -> sdk.getAccessToken(activity) == null);
        handler.requestApi();
        await(() -> !handler.isTaskRunning);
        assertArrayEquals(new String[] {"NaverAuthAdapter", "RequestApiCallback", ""}, message(2));

        // A login that fails on an empty secret shows the toast but sends no message, so the count
        // stays at 3.
        sdk.init(activity, "client", "", "Yumi");
        sdk.startOauthLoginActivity(activity, handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("errorCode:no_client_id_or_secret"));
        assertEquals(3, UnityPlayer.messages.size());
    }
}
