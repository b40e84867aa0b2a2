package fi.selbenix.common.urldownload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

/**
 * One HTTP request run by a {@link URLDownloadQueue}: what to send, and the response once it
 * is done. The body is kept in memory, or written to a file when a destination is given.
 * The listener hears the completion once per run.
 */
public class URLDownload {

    public enum RequestMethod {
        GET,
        POST
    }

    /** Called when the download starts and when it completes (successfully or not). */
    public abstract static class Listener {
        public void onStart(URLDownload download) {
        }

        public abstract void onCompletion(URLDownload download, boolean success, Exception exception);
    }

    private final URL url;
    private final File destination;
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private RequestMethod requestMethod = RequestMethod.GET;
    private String bearerToken;
    private byte[] bytesToUpload;
    private int readTimeout;
    private Listener listener;
    private IUrlDownloadQueue queue;

    private volatile boolean canceled;
    private boolean completed;
    private int httpStatusCode;
    private String etag;
    private byte[] downloadedBytes;
    private volatile Runnable cancelRunningRequest;

    public URLDownload(URL url) {
        this(url, null);
    }

    /** A download whose body goes to destination (via a ".part" file, renamed when complete). */
    public URLDownload(URL url, File destination) {
        this.url = url;
        this.destination = destination;
    }

    /** The URL, or null when the string is not one. */
    public static URL getUrlFromString(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            Log.INSTANCE.warn(e);
            return null;
        }
    }

    public URL getUrl() {
        return url;
    }

    File getDestination() {
        return destination;
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public IUrlDownloadQueue getQueue() {
        return queue;
    }

    public void setQueue(IUrlDownloadQueue queue) {
        this.queue = queue;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public synchronized void setRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    synchronized Map<String, String> getRequestHeaders() {
        return new LinkedHashMap<>(requestHeaders);
    }

    /** Sent as "Authorization: Bearer token". */
    public void setBearerToken(String token) {
        this.bearerToken = token;
    }

    String getBearerToken() {
        return bearerToken;
    }

    /** The request body; a POST with a body needs a Content-type header. */
    public void setBytesToUpload(byte[] bytes) {
        this.bytesToUpload = bytes;
    }

    byte[] getBytesToUpload() {
        return bytesToUpload;
    }

    /** Milliseconds without data after which the request fails; 0 waits forever. */
    public void setReadTimeout(int ms) {
        this.readTimeout = ms;
    }

    int getReadTimeout() {
        return readTimeout;
    }

    /** Negative: no download sets its own count, so the retry handler uses its default. */
    public int getMaxRetryCount() {
        return -1;
    }

    File getPartFile() {
        return destination == null ? null : new File(destination.getPath() + ".part");
    }

    /** True when a failed file download left bytes that may already be the whole file. */
    public boolean checkForFullFileInNextRetry() {
        File part = getPartFile();
        return part != null && part.length() > 0;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getEtag() {
        return etag;
    }

    /** The response body; empty when there is none (also for file downloads). */
    public byte[] getDownloadedBytes() {
        return downloadedBytes == null ? new byte[0] : downloadedBytes;
    }

    /** The response body as text, or null when no response was received. */
    public String getResponseAsUTF8String() {
        return downloadedBytes == null ? null : new String(downloadedBytes, StandardCharsets.UTF_8);
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Stops the download: a queued one is skipped, a running one is aborted. The listener hears a failure. */
    public void cancel() {
        synchronized (this) {
            if (canceled || completed) return;
            canceled = true;
        }
        Runnable cancelRequest = cancelRunningRequest;
        if (cancelRequest != null) cancelRequest.run();
        if (queue instanceof URLDownloadQueue) {
            ((URLDownloadQueue) queue).cancelDownload(this);
        }
        complete(false, null);
    }

    public void notifyListenerOnStart() {
        Listener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) l.onStart(this);
    }

    /** Clears the outcome of an earlier run so the download can run again; a cancel stays. */
    public synchronized void reset() {
        completed = canceled;
        httpStatusCode = 0;
        etag = null;
        downloadedBytes = null;
        cancelRunningRequest = null;
        File part = getPartFile();
        if (part != null && part.exists() && !part.delete()) {
            Log.INSTANCE.warn("Could not delete " + part);
        }
    }

    synchronized void setRunningRequest(Runnable cancel) {
        this.cancelRunningRequest = cancel;
    }

    synchronized void setResponse(int httpStatusCode, String etag, byte[] body) {
        this.httpStatusCode = httpStatusCode;
        this.etag = etag;
        this.downloadedBytes = body;
    }

    /** Tells the listener once; later calls do nothing. */
    void complete(boolean success, Exception exception) {
        Listener l;
        synchronized (this) {
            if (completed) return;
            completed = true;
            cancelRunningRequest = null;
            l = listener;
        }
        if (l != null) l.onCompletion(this, success, exception);
    }

    @Override
    public String toString() {
        return "URLDownload{" + url + '}';
    }
}
