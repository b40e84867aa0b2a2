package fi.selbenix.common

/** Wraps a value that may be null, for streams that cannot carry null. */
class Optional<T>(val value: T?)
