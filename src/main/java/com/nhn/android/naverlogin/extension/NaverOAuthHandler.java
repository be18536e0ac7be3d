/*
 * Acts as the OAuth library's login-completion handler and also runs follow-up requests, reporting
 * results to a Unity object named NaverAuthAdapter. On success, run packs the stored tokens,
 * expiry and state into a JSON string for LoginCallback; on failure it only shows a toast.
 * requestApi and deleteToken each start a fresh AsyncTask, one fetching a fixed endpoint and the
 * other logging out and deleting the token. context must be set before any of these run, since
 * every library call reads it.
 */
package com.nhn.android.naverlogin.extension;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NaverOAuthHandler extends OAuthLoginHandler {
    public Context context;
    public String oAuthState;
	/**
	 * Set only by RequestApiTask; DeleteTokenTask leaves it untouched, so a pending token deletion
	 * is not visible through it.
	 */
	public boolean isTaskRunning = false;

	@Override
	public void run(boolean success) {
		if (success) {
			String accessToken = OAuthLogin.getInstance().getAccessToken(context);
			String refreshToken = OAuthLogin.getInstance().getRefreshToken(context);
			long expiresAt = OAuthLogin.getInstance().getExpiresAt(context);
			String tokenType = OAuthLogin.getInstance().getTokenType(context);
			oAuthState = OAuthLogin.getInstance().getState(context).toString();
			
			JSONObject object = new JSONObject();
			// A JSONException is only logged, and the partly filled object is still sent.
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
		} else {
			// Nothing is sent to Unity on failure, so the Unity side gets no LoginCallback for a
			// failed login from this handler.
			String errorCode = OAuthLogin.getInstance().getLastErrorCode(context).getCode();
			String errorDesc = OAuthLogin.getInstance().getLastErrorDesc(context);
			Toast.makeText(context, "errorCode:" + errorCode + ", errorDesc:" + errorDesc, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void requestApi() {
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once.
		new RequestApiTask().execute();
	}

	public void deleteToken() {
		new DeleteTokenTask().execute();
	}
	
	/**
	 * isTaskRunning is true from onPreExecute until onPostExecute ends, including when parsing
	 * fails; a failed request sends an empty RequestApiCallback.
	 */
	private class RequestApiTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			isTaskRunning = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			// The token is read on the background thread just before the request, so it reflects
			// the latest stored login.
			String token = OAuthLogin.getInstance().getAccessToken(context);
			return OAuthLogin.getInstance().requestApi(context, token, "https://openapi.naver.com/v1/nid/me");
		}

		@Override
		protected void onPostExecute(String content) {
			// A failed request gives null content, which Log.d cannot take as its message.
			Log.d("Content :: ", String.valueOf(content));
			try {
				JSONObject json = new JSONObject(content);
				// Only the "response" member is forwarded; a missing key throws and an empty
				// callback is sent.
				UnityPlayer.UnitySendMessage("NaverAuthAdapter", "RequestApiCallback", json.get("response").toString());
			} catch (Exception ex) {
				ex.printStackTrace();
				UnityPlayer.UnitySendMessage("NaverAuthAdapter", "RequestApiCallback", "");
			} finally {
				isTaskRunning = false;
			}
		}
	}
	
	private class DeleteTokenTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread; onPostExecute is empty, so Unity is not notified when
			// deletion finishes.
			OAuthLogin.getInstance().logoutAndDeleteToken(context);

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
		}
		
	}
}
