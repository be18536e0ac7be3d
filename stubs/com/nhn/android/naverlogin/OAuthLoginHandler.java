package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the Naver login SDK's result handler (a sign-in service, not served here): a
 * Handler bound to the Looper of the thread that creates it, whose message carries the result.
 */
public abstract class OAuthLoginHandler extends Handler {
    public abstract void run(boolean success);

    @Override
    public void handleMessage(Message msg) {
        run(msg.what == 1);
    }
}
