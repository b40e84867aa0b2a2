package fi.selbenix.editions.internal.model

/** Where publisher data from the issues authorization would be kept; the SDK passes none. */
public class PublisherDataStore
