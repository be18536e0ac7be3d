package com.linecorp.trident.engine;

import com.linecorp.trident.interop.network.TridentHttpUrlConnectionAsyncTask;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Stand-in for the native Trident engine's HTTP side (not rebuilt), as a Robolectric shadow of
 * TridentHttpUrlConnectionAsyncTask: it starts a request the way the engine does and records each
 * call that the task makes back, in order. The task stays an AsyncTask for Robolectric.
 */
@Implements(value = TridentHttpUrlConnectionAsyncTask.class, isInAndroidSdk = false)
public class NativeHttpEngine extends ShadowPausedAsyncTask<Void, Void, Void> {
    /** One call back from the task: kind is "response", "stream" or "final". */
    public static final class Call {
        public final String kind;
        public final int requestId;
        public final long status;
        public final String headers;
        public final String description;
        public final byte[] data;

        Call(String kind, int requestId, long status, String headers, String description, byte[] data) {
            this.kind = kind;
            this.requestId = requestId;
            this.status = status;
            this.headers = headers;
            this.description = description;
            this.data = data;
        }
    }

    public static final List<Call> calls = new CopyOnWriteArrayList<>();

    /** Creates the task for one request and starts it, as the engine does. */
    public static void request(long ctx, HttpURLConnection connection, byte[] body, int requestId,
                               boolean chunked, boolean streamed) {
        NativeEngine.call(new TridentHttpUrlConnectionAsyncTask(ctx, connection, body, requestId, chunked, streamed),
                "executeOnExecutorPrivate");
    }

    @Implementation
    protected static void nativeResponseCall(long ctx, int requestId, long statusCode, String responseHeadersString) {
        calls.add(new Call("response", requestId, statusCode, responseHeadersString, null, null));
    }

    @Implementation
    protected static void nativeStreamCall(long ctx, int requestId, byte[] data, int dataLength) {
        calls.add(new Call("stream", requestId, 0, null, null, Arrays.copyOf(data, dataLength)));
    }

    @Implementation
    protected static void nativeCall(long ctx, int requestId, long statusCode, String responseHeadersString,
                                     String statusDescription, byte[] data) {
        calls.add(new Call("final", requestId, statusCode, responseHeadersString, statusDescription, data));
    }
}
