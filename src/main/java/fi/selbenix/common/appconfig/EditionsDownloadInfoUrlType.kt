/*
 * Names two kinds of download info URL: EDITIONS and DIST.
 */
package fi.selbenix.common.appconfig

enum class EditionsDownloadInfoUrlType {
    EDITIONS,
    DIST,
}
