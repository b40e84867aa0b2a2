// Replacement for the Tulo engage tracker SDK (adeprimo.com.tuloengagetracker, not on Maven Central): builds each
// tracked event as a JSON object (organisation, product, session, visitor, the set user and content, the event's own
// fields) and POSTs it to the configured event URL on a background thread. Only the calls the project makes.
package adeprimo.com.tuloengagetracker;

import adeprimo.com.tuloengagetracker.utils.LogLevel;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Tracker {

    private static final String TAG = "TuloTracker";
    private static final int TIMEOUT_MILLIS = 15_000;

    private static volatile Tracker instance;

    private final String organisationId;
    private final String eventUrl;
    private final LogLevel level;
    private final String visitorId;
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tulo-tracker");
        thread.setDaemon(true);
        return thread;
    });

    private volatile String productId;
    private volatile String sessionId = UUID.randomUUID().toString();
    private volatile User user;
    private volatile boolean userLoggedIn;
    private volatile Content content;

    private Tracker(TrackerBuilder builder) {
        organisationId = builder.organisationId;
        eventUrl = builder.eventUrl;
        productId = builder.productId;
        level = builder.level;
        visitorId = visitorId(builder.application);
    }

    /** Makes [tracker] the one {@link #instance()} returns. */
    public static Tracker init(Tracker tracker) {
        instance = tracker;
        return tracker;
    }

    public static Tracker instance() {
        Tracker tracker = instance;
        if (tracker == null) {
            throw new IllegalStateException("Tracker.init has not been called");
        }
        return tracker;
    }

    /** Events sent from now on carry a new session id. */
    public void startSession() {
        sessionId = UUID.randomUUID().toString();
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setUser(User user, boolean loggedIn) {
        this.user = user;
        this.userLoggedIn = loggedIn;
    }

    /** Content attached to the events tracked while it is set; null clears it. */
    public void setContent(Content content) {
        this.content = content;
    }

    public void trackPageView(String title, String url, String referrer, String data) {
        send("pageView", title, data, "url", url, "referrer", referrer);
    }

    public void trackEvent(String name, String data, String url) {
        send("event", name, data, "url", url);
    }

    public void trackArticleView(String article, String url) {
        send("articleView", null, article, "url", url);
    }

    public void trackArticleInteraction(String interaction, String prefix) {
        send("articleInteraction", interaction, null, "prefix", prefix);
    }

    public void trackEventWithContentData(String name, String data, String url, String referrer,
                                          String title, String section) {
        send("eventWithContentData", name, data, "url", url, "referrer", referrer, "title", title, "section", section);
    }

    /** Builds the event now (with the user and content set now) and posts it in the background. */
    private void send(String type, String name, String data, String... fields) {
        String body;
        try {
            JSONObject event = new JSONObject();
            event.put("id", UUID.randomUUID().toString());
            event.put("type", type);
            event.putOpt("name", name);
            event.put("organisationId", organisationId);
            event.putOpt("productId", productId);
            event.put("sessionId", sessionId);
            event.put("visitorId", visitorId);
            event.put("timestamp", formatDate(new Date()));
            if (data != null) {
                event.put("data", parseData(data));
            }
            for (int i = 0; i < fields.length; i += 2) {
                event.putOpt(fields[i], fields[i + 1]);
            }
            User user = this.user;
            if (user != null) {
                event.put("user", user.toJson().put("loggedIn", userLoggedIn));
            }
            Content content = this.content;
            if (content != null) {
                event.put("content", content.toJson());
            }
            body = event.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Could not build the " + type + " event", e);
        }
        if (level == LogLevel.VERBOSE) {
            Log.v(TAG, body);
        }
        sender.execute(() -> post(body));
    }

    /** JSON data goes in as JSON, any other text as a string. */
    private static Object parseData(String data) {
        try {
            Object value = new JSONTokener(data).nextValue();
            if (value instanceof JSONObject || value instanceof org.json.JSONArray) {
                return value;
            }
        } catch (JSONException ignored) {
            // not JSON: sent as text
        }
        return data;
    }

    private void post(String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(eventUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                Log.w(TAG, "Event refused with HTTP " + status + " by " + eventUrl);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not send event to " + eventUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** One id per app installation, kept in the app's preferences. */
    private static String visitorId(Application application) {
        SharedPreferences prefs = application.getSharedPreferences("tulo_tracker", Context.MODE_PRIVATE);
        String id = prefs.getString("visitorId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("visitorId", id).apply();
        }
        return id;
    }

    static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static class TrackerBuilder {
        private final String organisationId;
        private final String eventUrl;
        private final Application application;
        private String productId;
        private LogLevel level;

        public TrackerBuilder(String organisationId, String eventUrl, Application application) {
            this.organisationId = organisationId;
            this.eventUrl = eventUrl;
            this.application = application;
        }

        public TrackerBuilder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public TrackerBuilder level(LogLevel level) {
            this.level = level;
            return this;
        }

        public Tracker build() {
            return new Tracker(this);
        }
    }
}
