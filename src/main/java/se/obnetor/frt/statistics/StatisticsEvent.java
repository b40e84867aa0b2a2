package se.obnetor.frt.statistics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A statistics event: its name and its attributes, made with {@link Builder} and handed to
 * {@link StatisticsManager#logEvent(StatisticsEvent)}. Immutable; {@link #buildUpon()} copies it.
 */
public class StatisticsEvent {

    private final String eventName;
    private final Map<String, Object> attributes;

    private StatisticsEvent(String eventName, Map<String, Object> attributes) {
        this.eventName = eventName;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public String getEventName() {
        return eventName;
    }

    /** The attributes in the order they were added; a value may be null. */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /** A builder holding this event's name and attributes, to make a changed copy. */
    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.eventName = eventName;
        builder.attributes.putAll(attributes);
        return builder;
    }

    public static class Builder {

        private String eventName;
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        /** Names the event "viewShow" (a view was shown); a later {@link #event(String)} renames it. */
        public Builder viewShow() {
            eventName = "viewShow";
            return this;
        }

        public Builder moduleId(String id) {
            return attribute("moduleID", id);
        }

        public Builder moduleName(String name) {
            return attribute("moduleName", name);
        }

        public Builder moduleTitle(String title) {
            return attribute("moduleTitle", title);
        }

        public Builder viewName(String viewName) {
            return attribute("viewName", viewName);
        }

        public Builder event(String eventName) {
            this.eventName = eventName;
            return this;
        }

        /** Sets one attribute; a later value for the same key replaces the earlier one. */
        public Builder attribute(String key, Object value) {
            attributes.put(key, value);
            return this;
        }

        public Builder attributes(Map<String, ?> attributes) {
            this.attributes.putAll(attributes);
            return this;
        }

        public StatisticsEvent build() {
            return new StatisticsEvent(eventName, attributes);
        }
    }
}
