package fi.selbenix.editions.internal.model

/** The kind of push notification that started the app; ALERT skips the entitlements refresh. */
public enum class NotificationType {
    ALERT,
}
