package fi.selbenix.editions.internal.ads

/** How the reader places ads between pages: fixed by the edition, or chosen at read time. */
internal enum class EpaperAdPlacementMode {
    STATIC,
    DYNAMIC,
}

/** Reads the app config value ("static"/"dynamic", any case); a missing or unknown value is STATIC. */
internal fun String?.getEpaperAdPlacementMode(): EpaperAdPlacementMode =
    EpaperAdPlacementMode.values().firstOrNull { it.name.equals(this?.trim(), ignoreCase = true) }
        ?: EpaperAdPlacementMode.STATIC
