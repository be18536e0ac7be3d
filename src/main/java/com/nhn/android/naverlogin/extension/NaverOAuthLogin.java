/*
 * Static entry points called from Unity that drive the OAuth library through
 * UnityPlayer.currentActivity and report results to Unity objects. initialize must run first; it
 * configures the library singleton stored in mOAuthLoginInstance. Until then, loginNaver sends
 * "Init Fail" to NaverReceiver.OnError, requestApi sends an empty RequestApiCallback, and
 * logoutNaver does nothing. loginNaver runs the login activity from a new thread with its own
 * Looper and reports to LoginCallback. requestApi makes a blocking call on the caller's thread and
 * forwards only the "response" member.
 */
package com.nhn.android.naverlogin.extension;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NaverOAuthLogin
{
    private static final String TAG = "Unity";

    /**
     * Null until initialize runs; the null checks below are the only guard against calls made
     * before initialization.
     */
    private static OAuthLogin mOAuthLoginInstance;


    public static void initialize(String clientId, String clientSecret, String clientName)
    {
        mOAuthLoginInstance = OAuthLogin.getInstance();
        mOAuthLoginInstance.setMarketLinkWorking(false);
        // Calling initialize again re-inits the same singleton with the new credentials.
        mOAuthLoginInstance.init(UnityPlayer.currentActivity, clientId, clientSecret, clientName);
    }

    public static void loginNaver()
    {
        Log.v(TAG, "Naver Login");

        if (mOAuthLoginInstance == null)
        {
            Log.e(TAG, "Login Naver - Init Fail");
            // The target object and method differ from the success paths, which report to
            // NaverAuthAdapter.
            UnityPlayer.UnitySendMessage("NaverReceiver", "OnError", "Init Fail");
            return;
        }

        // getState is dereferenced directly, so this logging runs the library call before any
        // login work starts.
        Log.v(TAG, mOAuthLoginInstance.getState(UnityPlayer.currentActivity).toString());

        // Each login call starts its own thread. Looper.prepare gives that thread a message queue,
        // and the final Looper.loop keeps the thread alive to process messages until a callback
        // quits it.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Looper.prepare();

                mOAuthLoginInstance.startOauthLoginActivity(UnityPlayer.currentActivity, new OAuthLoginHandler()
                {
                    @Override
                    public void run(boolean success)
                    {
                        if (success)
                        {
                            Log.v(TAG, "Naver Login success");

                            // Token fields are read back from the library after success rather
                            // than passed in, the same way NaverOAuthHandler does.
                            String accessToken = mOAuthLoginInstance.getAccessToken(UnityPlayer.currentActivity);
                            String refreshToken = mOAuthLoginInstance.getRefreshToken(UnityPlayer.currentActivity);
                            long expiresAt = mOAuthLoginInstance.getExpiresAt(UnityPlayer.currentActivity);
                            String tokenType = mOAuthLoginInstance.getTokenType(UnityPlayer.currentActivity);
                            String oAuthState = mOAuthLoginInstance.getState(UnityPlayer.currentActivity).toString();

                            JSONObject object = new JSONObject();
                            try {
                                object.put("accessToken", accessToken);
                                object.put("refreshToken", refreshToken);
                                object.put("tokenType", tokenType);
                                object.put("expiresAt", expiresAt);
                                object.put("state", oAuthState);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            UnityPlayer.UnitySendMessage("NaverAuthAdapter", "LoginCallback", object.toString());

                            // Ending the loop lets the worker thread finish; both branches do
                            // this, and if the callback never runs the thread stays blocked in
                            // Looper.loop.
                            Looper.myLooper().quit();
                        }
                        else
                        {
                            String errorCode = mOAuthLoginInstance.getLastErrorCode(UnityPlayer.currentActivity).getCode();
                            String errorDesc = mOAuthLoginInstance.getLastErrorDesc(UnityPlayer.currentActivity);
                            // Toast.makeText needs a Looper on the calling thread, which this
                            // worker thread has from Looper.prepare.
                            Toast.makeText(UnityPlayer.currentActivity, "errorCode:" + errorCode + ", errorDesc:" + errorDesc, Toast.LENGTH_SHORT).show();

                            // Unlike NaverOAuthHandler, a failure here also sends an empty
                            // LoginCallback, so Unity can tell failure apart from a JSON payload.
                            UnityPlayer.UnitySendMessage("NaverAuthAdapter", "LoginCallback", "");

                            Looper.myLooper().quit();
                        }
                    }
                });

                Looper.loop();
            }
        }).start();
    }

    public static void requestApi(String access_token, String url)
    {
        Log.v(TAG, "Naver RequestID");

        if (mOAuthLoginInstance == null)
        {
            Log.e(TAG, "Login Naver - Init Fail");
            UnityPlayer.UnitySendMessage("NaverAuthAdapter", "RequestApiCallback", "");
            return;
        }

        Log.v(TAG, mOAuthLoginInstance.getState(UnityPlayer.currentActivity).toString());

        // Runs the network request on the calling thread; on failure the catch sends an empty
        // callback, as the not-initialized path does.
        String content = mOAuthLoginInstance.requestApi(UnityPlayer.currentActivity, access_token, url);

        try {
            // A null response, text that is not JSON, or a missing "response" key all land in the
            // catch, which sends an empty callback.
            JSONObject json = new JSONObject(content);
            UnityPlayer.UnitySendMessage("NaverAuthAdapter", "RequestApiCallback", json.get("response").toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            UnityPlayer.UnitySendMessage("NaverAuthAdapter", "RequestApiCallback", "");
        }
    }

    public static void logoutNaver()
    {
        Log.v(TAG, "Naver Logout");

        // When uninitialized this is a silent no-op, and no callback is sent on either path.
        if (mOAuthLoginInstance != null)
        {
            mOAuthLoginInstance.logout(UnityPlayer.currentActivity);
        }
    }
}
