/*
 * Configuration values for Editions, holding only a maximum zoom factor.
 */
package fi.selbenix.editions

public data class EditionsConfiguration(val maxZoomFactor: Float)
