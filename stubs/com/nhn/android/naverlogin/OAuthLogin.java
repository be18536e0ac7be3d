package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Naver login SDK (a sign-in service, not served here). It signs in without a
 * login screen or network: once configured with a client id and secret it issues its own tokens,
 * and requestApi answers as the profile API does for the token it issued.
 */
public class OAuthLogin {
    public enum State { NEED_INIT, NEED_LOGIN, OK }

    public enum ErrorCode {
        NONE(""),
        CLIENT_ERROR_NO_CLIENT("no_client_id_or_secret");

        private final String code;

        ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private static final OAuthLogin INSTANCE = new OAuthLogin();
    private static final long TOKEN_LIFETIME_SEC = 3600;

    private String clientId;
    private String clientSecret;
    private String clientName;
    private String userId;
    private String accessToken;
    private String refreshToken;
    private long expiresAt;
    private ErrorCode lastErrorCode = ErrorCode.NONE;
    private String lastErrorDesc = "";

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    /** There is no store here to send a user to. */
    public void setMarketLinkWorking(boolean working) {
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
    }

    public synchronized State getState(Context context) {
        return clientId == null ? State.NEED_INIT : accessToken == null ? State.NEED_LOGIN : State.OK;
    }

    /** Signs in at once and answers the handler on its own Looper. */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        boolean success;
        synchronized (this) {
            success = clientId != null && !clientId.isEmpty() && clientSecret != null && !clientSecret.isEmpty();
            if (success) {
                // Unlike a real sign-in, the user is fixed by client id and name, so every sign-in
                // under one configuration gives the same id.
                userId = UUID.nameUUIDFromBytes((clientId + clientName).getBytes()).toString();
                accessToken = UUID.randomUUID().toString();
                refreshToken = UUID.randomUUID().toString();
                expiresAt = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SEC;
                lastErrorCode = ErrorCode.NONE;
                lastErrorDesc = "";
            } else {
                lastErrorCode = ErrorCode.CLIENT_ERROR_NO_CLIENT;
                lastErrorDesc = "client id and client secret are required";
            }
        }
        handler.sendEmptyMessage(success ? 1 : 0);
    }

    public synchronized String getAccessToken(Context context) {
        return accessToken;
    }

    public synchronized String getRefreshToken(Context context) {
        return refreshToken;
    }

    public synchronized long getExpiresAt(Context context) {
        return expiresAt;
    }

    public synchronized String getTokenType(Context context) {
        return accessToken == null ? null : "bearer";
    }

    public synchronized ErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public synchronized String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    /** The profile API's answer: the signed-in user under "response", or an error without it. */
    public synchronized String requestApi(Context context, String token, String url) {
        JSONObject body = new JSONObject();
        try {
            if (token != null && token.equals(accessToken)) {
                body.put("resultcode", "00").put("message", "success")
                        .put("response", new JSONObject().put("id", userId).put("nickname", clientName));
            } else {
                body.put("resultcode", "024").put("message", "Authentication failed");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    public synchronized void logout(Context context) {
        accessToken = null;
        refreshToken = null;
        expiresAt = 0;
    }

    /** There is no service here to revoke the token at: it is dropped. */
    public void logoutAndDeleteToken(Context context) {
        logout(context);
    }
}
