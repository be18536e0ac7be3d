/*
 * Runs one HTTP exchange on a background thread for native code and reports the result back
 * through three native callbacks keyed by m_ctx and m_requestId. doInBackground optionally writes
 * the request body, then reads the status, message and headers, and then reads the body. In
 * streaming mode the body is forwarded to nativeStreamCall in chunks of at most 4096 bytes;
 * otherwise it is buffered whole. When streaming and the headers are non-empty, nativeResponseCall
 * fires before the first chunk. nativeCall fires last, after the streams are closed and the
 * connection is disconnected, even when the connection is null or a step threw.
 */
package com.linecorp.trident.interop.network;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final public class TridentHttpUrlConnectionAsyncTask extends  AsyncTask<Void, Void, Void> {
    private static final String TAG = TridentHttpUrlConnectionAsyncTask.class.getSimpleName();

    /**
     * One cached pool shared by every instance; it adds threads as needed, so concurrent requests
     * do not queue behind each other as they would on AsyncTask's default serial executor.
     */
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Used both as the chunk length for chunked uploads and as the read buffer size, so each
     * nativeStreamCall receives at most 4096 bytes.
     */
    private static final int BUF_SIZE = 4096;


    /**
     * Opaque handle that is passed back unchanged to every native callback; with m_requestId it
     * identifies which request a reply belongs to.
     */
    private long m_ctx = 0;
    private HttpURLConnection m_connection = null;
    private byte[] m_data = null;

    private int m_requestId = -1;
    private boolean m_isChunkedUpload = false;
    private boolean m_isStreamResponse = false;

    public TridentHttpUrlConnectionAsyncTask(long ctx, HttpURLConnection connection, byte[] data,
                                             int requestId, boolean isChunkedUpload, boolean isStreamResponse) {
        this.m_ctx = ctx;
        this.m_connection = connection;
        this.m_data = data;

        this.m_requestId = requestId;
        this.m_isChunkedUpload = isChunkedUpload;
        this.m_isStreamResponse = isStreamResponse;
    }

    private void executeOnExecutorPrivate() {
        executeOnExecutor(FULL_TASK_EXECUTOR);
    }

    @SuppressLint("LongLogTag")
    @Override
    protected Void doInBackground(Void... params) {
        // These defaults are what nativeCall reports for anything not reached; for example, a
        // connect failure inside getResponseCode leaves statusCode at -1 and every other field
        // null.
        long statusCode = -1;
        String responseHeadersString = null;
        String statusDescription = null;
        byte[] data = null;

        if (m_connection != null) {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            ByteArrayOutputStream baos = null;

            try {
                // setDoOutput and chunked mode must both be set before getOutputStream opens the
                // connection. An empty, non-null array still enables output and writes zero bytes.
                if (m_data != null) {
                    m_connection.setDoOutput(true);
                    if (m_isChunkedUpload) {
                        m_connection.setChunkedStreamingMode(BUF_SIZE);
                    }

                    outputStream = m_connection.getOutputStream();
                    outputStream.write(m_data);
                    outputStream.flush();
                }

                // Sends the request if it is not already sent and blocks until the status line
                // arrives; the message and headers below come from the same response.
                statusCode = this.m_connection.getResponseCode();
                statusDescription = this.m_connection.getResponseMessage();
                responseHeadersString = HttpURLConnectionUtils.getResponseHeaders(this.m_connection);
                // Headers go out ahead of the body so the native side has them before the first
                // chunk; a null or empty header string skips this call but is still passed to
                // nativeCall.
                if (m_isStreamResponse) {
                    if (responseHeadersString != null && responseHeadersString.length() > 0) {
                        nativeResponseCall(m_ctx, m_requestId, statusCode, responseHeadersString);
                    }
                }

                try {
                    inputStream = this.m_connection.getInputStream();

                    // Only "gzip" and "deflate" are matched (case-insensitively); any other
                    // encoding, or none, is read raw, and error-stream bodies are never
                    // decompressed.
                    String contentEncoding = this.m_connection.getContentEncoding();
                    if (contentEncoding != null) {
                        if (contentEncoding.equalsIgnoreCase("gzip")) {
                            inputStream = new GZIPInputStream(this.m_connection.getInputStream());
                        } else if (contentEncoding.equalsIgnoreCase("deflate")) {
                            inputStream = new InflaterInputStream(this.m_connection.getInputStream());
                        }
                    }

                } catch (IOException e) {
                    // Non-2xx responses deliver their body through the error stream
                    inputStream = this.m_connection.getErrorStream();
                }

                byte[] buf = new byte[BUF_SIZE];
                int readCount = 0;

                // The same buf array is passed on every call and overwritten by the next read, so
                // only the first readCount bytes of each call are valid; data stays null, so
                // nativeCall carries no body.
                if (m_isStreamResponse) {
                    while ((readCount = inputStream.read(buf, 0, BUF_SIZE)) != -1) {
                        nativeStreamCall(this.m_ctx, m_requestId, buf, readCount);
                    }

                } else {
                    // Example: a 10000-byte body is read as 4096, 4096 and 1808 bytes, then -1
                    // ends the loop and data holds all 10000.
                    baos = new ByteArrayOutputStream();
                    while ((readCount = inputStream.read(buf, 0, BUF_SIZE)) != -1) {
                        baos.write(buf, 0, readCount);
                    }
                    data = baos.toByteArray();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failing close does not skip the rest;
                // disconnect comes last.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                this.m_connection.disconnect();
            }
        }

        // Reached on every path, including a null connection, so the native side always gets a
        // completing call for m_requestId.
        nativeCall(this.m_ctx, m_requestId, statusCode, responseHeadersString, statusDescription, data);

        return null;
    }

    private static native void nativeResponseCall(long ctx, int requestId, long statusCode, String responseHeadersString);
    private static native void nativeStreamCall(long ctx, int requestId, byte[] data, int dataLength);
    private static native void nativeCall(long ctx, int requestId, long statusCode, String responseHeadersString, String statusDescription, byte[] data);
}
