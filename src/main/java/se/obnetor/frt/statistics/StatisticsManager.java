package se.obnetor.frt.statistics;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's statistics hub: each logged event passes the registered interceptors in the order they
 * were registered, and the result goes to every registered service.
 */
public class StatisticsManager {

    /** A statistics backend that receives the intercepted events. */
    public interface StatisticsService {
        /** Called once on registration with the service's own config section. */
        void init(Context context, Map<String, Object> config);

        void logEvent(StatisticsEvent event);

        /** Names the service; a service registered under a name already in use replaces the earlier one. */
        String getIdentifier();

        void globalAttributesUpdated(Map<String, Object> globalAttributes);
    }

    private static StatisticsManager instance;

    private final List<StatisticsEventInterceptor> interceptors = new CopyOnWriteArrayList<>();
    private final Map<String, StatisticsService> services = new ConcurrentHashMap<>();

    public static synchronized StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    public void registerInterceptor(StatisticsEventInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    /** Initialises the service with its config, then sends it every event logged from now on. */
    public void registerService(StatisticsService service, Context context, Map<String, Object> config) {
        service.init(context, config);
        services.put(service.getIdentifier(), service);
    }

    public void logEvent(StatisticsEvent event) {
        for (StatisticsEventInterceptor interceptor : interceptors) {
            event = interceptor.onEvent(event);
        }
        for (StatisticsService service : services.values()) {
            service.logEvent(event);
        }
    }
}
