package fi.selbenix.editions.internal.model

/** Where alert settings from the issues authorization would be kept; the SDK passes none. */
public class IssuesJsonAlertConfigurationStore
