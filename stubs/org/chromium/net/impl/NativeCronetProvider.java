// Stands in for the Cronet native engine (org.chromium.net:cronet-embedded), which cronet-api finds
// by this class name (CronetProvider.getAllProviders). It runs each UrlRequest over
// java.net.HttpURLConnection on a worker thread and calls the UrlRequest.Callback on the executor
// the caller gave. Only what the project calls works: GET/POST with headers and an upload body,
// redirects (followed on followRedirect()), reading the body, cancel, and openConnection(URL).
// No HTTP cache, QUIC, HTTP/2, certificate pinning, net logs or bidirectional streams.
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.ApiVersion;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeCronetProvider extends CronetProvider {

    public NativeCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new EngineBuilder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_APP_PACKAGED;
    }

    @Override
    public String getVersion() {
        return ApiVersion.getCronetVersion();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}

/** Keeps the options; the engine has no use for most of them (see the top of the file). */
class EngineBuilder extends ICronetEngineBuilder {
    private String userAgent = "Cronet/" + ApiVersion.getCronetVersion();

    @Override
    public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
        // Pins are dropped here; real Cronet checks responses from the named hosts against them.
        return this;
    }

    @Override
    public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttp2(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableQuic(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableSdch(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setExperimentalOptions(String options) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setStoragePath(String value) {
        // Real Cronet refuses a path that is not an existing directory; this stub takes any value
        // and never uses it.
        return this;
    }

    @Override
    public ICronetEngineBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public String getDefaultUserAgent() {
        // Real Cronet builds this from the app's package, its version and the Android build; here
        // it is only the Cronet version.
        return "Cronet/" + ApiVersion.getCronetVersion();
    }

    @Override
    public ExperimentalCronetEngine build() {
        return new HttpEngine(userAgent);
    }
}

class HttpEngine extends ExperimentalCronetEngine {
    final String userAgent;
    final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cronet-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean shutDown;

    HttpEngine(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String getVersionString() {
        return "Cronet/" + ApiVersion.getCronetVersion();
    }

    @Override
    public void shutdown() {
        // Real Cronet throws IllegalStateException while requests are still running; here shutdown
        // never throws.
        shutDown = true;
        workers.shutdown();
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
    }

    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        // Real Cronet returns serialized metrics here; this stub always returns an empty array.
        return new byte[0];
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        checkRunning();
        // The platform's own handler opens this connection, not Cronet, so engine options such as
        // the user agent don't apply to it.
        return url.openConnection();
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        // Real Cronet returns a factory whose handlers run on the engine; here the call throws.
        throw new UnsupportedOperationException("Not part of the Cronet stand-in");
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        checkRunning();
        return new RequestBuilder(this, url, callback, executor);
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException("Not part of the Cronet stand-in");
    }

    private void checkRunning() {
        if (shutDown) throw new IllegalStateException("Engine is shut down");
    }
}

class RequestBuilder extends ExperimentalUrlRequest.Builder {
    private final HttpEngine engine;
    private final String url;
    private final UrlRequest.Callback callback;
    private final Executor executor;
    private String method;
    private final List<Map.Entry<String, String>> headers = new ArrayList<>();
    private UploadDataProvider uploadDataProvider;

    RequestBuilder(HttpEngine engine, String url, UrlRequest.Callback callback, Executor executor) {
        this.engine = engine;
        this.url = url;
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
        headers.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder disableCache() {
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder setPriority(int priority) {
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider uploadDataProvider, Executor executor) {
        // The executor is ignored: the provider runs on an engine worker, where real Cronet calls
        // it on this executor.
        this.uploadDataProvider = uploadDataProvider;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder allowDirectExecutor() {
        return this;
    }

    @Override
    public ExperimentalUrlRequest build() {
        String httpMethod = method != null ? method : (uploadDataProvider != null ? "POST" : "GET");
        return new HttpUrlRequest(engine, url, httpMethod, headers, uploadDataProvider, callback, executor);
    }
}

/**
 * One request: blocking work runs on the engine's workers, every callback on the caller's
 * executor, one step at a time as Cronet does (start, then redirect or response, then each read).
 */
class HttpUrlRequest extends ExperimentalUrlRequest {
    private final HttpEngine engine;
    private final String method;
    private final List<Map.Entry<String, String>> headers;
    private final UploadDataProvider uploadDataProvider;
    private final Callback callback;
    private final Executor executor;
    private final List<String> urlChain = new ArrayList<>();
    private String currentUrl;
    private String currentMethod;
    private HttpURLConnection connection;
    private InputStream body;
    private ResponseInfo info;
    private boolean started;
    private boolean done;
    private long receivedBytes;

    HttpUrlRequest(HttpEngine engine, String url, String method, List<Map.Entry<String, String>> headers,
                   UploadDataProvider uploadDataProvider, Callback callback, Executor executor) {
        this.engine = engine;
        this.currentUrl = url;
        this.method = method;
        this.currentMethod = method;
        this.headers = headers;
        this.uploadDataProvider = uploadDataProvider;
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public synchronized void start() {
        if (started) throw new IllegalStateException("Request is already started.");
        boolean hasContentType = false;
        for (Map.Entry<String, String> header : headers) {
            if (header.getKey().equalsIgnoreCase("Content-Type")) hasContentType = true;
        }
        if (uploadDataProvider != null && !hasContentType) {
            // As Cronet: an upload without a content type is refused when the request starts.
            throw new IllegalArgumentException("Requests with upload data must have a Content-Type.");
        }
        started = true;
        work(this::connect);
    }

    @Override
    public void followRedirect() {
        // Real Cronet throws IllegalStateException when no redirect is pending; this stub opens a
        // new connection to the current URL whenever called.
        work(this::connect);
    }

    @Override
    public void read(ByteBuffer buffer) {
        // Real Cronet requires a direct ByteBuffer with space left and throws otherwise; this stub
        // accepts any buffer.
        work(() -> {
            InputStream in = body;
            if (in == null) {
                succeed();
                return;
            }
            byte[] chunk = new byte[buffer.remaining()];
            int n = in.read(chunk);
            if (n < 0) {
                succeed();
                return;
            }
            buffer.put(chunk, 0, n);
            receivedBytes += n;
            info.receivedBytes = receivedBytes;
            post(() -> callback.onReadCompleted(this, info, buffer));
        });
    }

    @Override
    public void cancel() {
        synchronized (this) {
            if (done) return;
            done = true;
        }
        close();
        executor.execute(() -> callback.onCanceled(this, info));
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public void getStatus(StatusListener listener) {
        int status;
        synchronized (this) {
            // Real Cronet reports finer load states, such as connecting or waiting for the
            // response; here there are only these three.
            status = done ? Status.INVALID : (body != null ? Status.READING_RESPONSE : Status.IDLE);
        }
        executor.execute(() -> listener.onStatus(status));
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs a blocking step on a worker; its IO errors fail the request. */
    private void work(Step step) {
        engine.workers.execute(() -> {
            if (isDone()) return;
            try {
                step.run();
            } catch (IOException e) {
                fail(new NetworkExceptionImpl(e));
            } catch (Exception e) {
                fail(new CallbackExceptionImpl(e));
            }
        });
    }

    /** Runs a callback on the executor; an exception it throws fails the request. */
    private void post(Step step) {
        executor.execute(() -> {
            if (isDone()) return;
            try {
                step.run();
            } catch (Exception e) {
                fail(new CallbackExceptionImpl(e));
            }
        });
    }

    private void connect() throws IOException {
        close();
        urlChain.add(currentUrl);
        HttpURLConnection c = (HttpURLConnection) new URL(currentUrl).openConnection();
        connection = c;
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestMethod(currentMethod);
        c.setRequestProperty("User-Agent", engine.userAgent);
        for (Map.Entry<String, String> header : headers) {
            c.addRequestProperty(header.getKey(), header.getValue());
        }
        if (uploadDataProvider != null && currentMethod.equals(method)) {
            byte[] upload = readUpload();
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(upload.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(upload);
            }
        }
        int status = c.getResponseCode();
        info = new ResponseInfo(currentUrl, new ArrayList<>(urlChain), status, c.getResponseMessage(), headersOf(c));
        String location = c.getHeaderField("Location");
        if (status / 100 == 3 && location != null) {
            String next = new URL(new URL(currentUrl), location).toString();
            if (status == 303 || ((status == 301 || status == 302) && method.equals("POST"))) {
                currentMethod = "GET";
            }
            currentUrl = next;
            ResponseInfo redirectInfo = info;
            post(() -> callback.onRedirectReceived(this, redirectInfo, next));
            return;
        }
        body = status >= 400 ? c.getErrorStream() : c.getInputStream();
        post(() -> callback.onResponseStarted(this, info));
    }

    /** Reads the whole upload body, of known length, from the provider (which may answer on any thread). */
    private byte[] readUpload() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
        long length = uploadDataProvider.getLength();
        IOException[] error = {null};
        // A length of -1, which Cronet takes as a chunked upload of unknown size, skips this loop
        // here and sends an empty body.
        while (out.size() < length) {
            CountDownLatch latch = new CountDownLatch(1);
            uploadDataProvider.read(new UploadDataSink() {
                @Override
                public void onReadSucceeded(boolean finalChunk) {
                    latch.countDown();
                }

                @Override
                public void onReadError(Exception exception) {
                    error[0] = new IOException(exception);
                    latch.countDown();
                }

                @Override
                public void onRewindSucceeded() {
                }

                @Override
                public void onRewindError(Exception exception) {
                }
            }, buffer);
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (error[0] != null) throw error[0];
            buffer.flip();
            if (!buffer.hasRemaining()) throw new IOException("Upload ended before its length");
            out.write(buffer.array(), buffer.arrayOffset(), buffer.remaining());
            buffer.clear();
        }
        return out.toByteArray();
    }

    private void succeed() {
        synchronized (this) {
            if (done) return;
            done = true;
        }
        close();
        executor.execute(() -> callback.onSucceeded(this, info));
    }

    private void fail(CronetException error) {
        synchronized (this) {
            if (done) return;
            done = true;
        }
        close();
        executor.execute(() -> callback.onFailed(this, info, error));
    }

    private void close() {
        InputStream in = body;
        body = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // The stream is abandoned either way.
            }
        }
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    private static Map<String, List<String>> headersOf(HttpURLConnection c) {
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
            if (header.getKey() != null) headers.put(header.getKey(), header.getValue());
        }
        return Collections.unmodifiableMap(headers);
    }
}

class ResponseInfo extends UrlResponseInfo {
    private final String url;
    private final List<String> urlChain;
    private final int statusCode;
    private final String statusText;
    private final Map<String, List<String>> headers;
    volatile long receivedBytes;

    ResponseInfo(String url, List<String> urlChain, int statusCode, String statusText, Map<String, List<String>> headers) {
        this.url = url;
        this.urlChain = urlChain;
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.headers = headers;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public List<String> getUrlChain() {
        return urlChain;
    }

    @Override
    public int getHttpStatusCode() {
        return statusCode;
    }

    @Override
    public String getHttpStatusText() {
        return statusText;
    }

    @Override
    public List<Map.Entry<String, String>> getAllHeadersAsList() {
        List<Map.Entry<String, String>> list = new ArrayList<>();
        // The TreeMap orders names alphabetically, ignoring case, so this list loses the order in
        // which the server sent the headers, which real Cronet keeps.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                list.add(new AbstractMap.SimpleImmutableEntry<>(header.getKey(), value));
            }
        }
        return list;
    }

    @Override
    public Map<String, List<String>> getAllHeaders() {
        return headers;
    }

    @Override
    public boolean wasCached() {
        return false;
    }

    @Override
    public String getNegotiatedProtocol() {
        return "http/1.1";
    }

    @Override
    public String getProxyServer() {
        return null;
    }

    @Override
    public long getReceivedByteCount() {
        // Counts only the body bytes read so far, set in read(); real Cronet counts bytes received
        // from the network, headers and redirects included.
        return receivedBytes;
    }
}

class NetworkExceptionImpl extends NetworkException {
    private final int errorCode;

    NetworkExceptionImpl(IOException cause) {
        super("Exception in the request: " + cause, cause);
        // Only these three causes get their own codes, so of the retryable codes below only
        // ERROR_TIMED_OUT can occur here.
        if (cause instanceof UnknownHostException) {
            errorCode = ERROR_HOSTNAME_NOT_RESOLVED;
        } else if (cause instanceof ConnectException) {
            errorCode = ERROR_CONNECTION_REFUSED;
        } else if (cause instanceof SocketTimeoutException) {
            errorCode = ERROR_TIMED_OUT;
        } else {
            errorCode = ERROR_OTHER;
        }
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public int getCronetInternalErrorCode() {
        // Real Cronet returns its internal network error code here; this stub always returns 0.
        return 0;
    }

    /** As Cronet: only errors that a new attempt may well not meet again. */
    @Override
    public boolean immediatelyRetryable() {
        return errorCode == ERROR_NETWORK_CHANGED || errorCode == ERROR_TIMED_OUT
                || errorCode == ERROR_CONNECTION_CLOSED || errorCode == ERROR_CONNECTION_RESET;
    }
}

class CallbackExceptionImpl extends org.chromium.net.CallbackException {
    CallbackExceptionImpl(Throwable cause) {
        super("Exception received from UrlRequest.Callback", cause);
    }
}
