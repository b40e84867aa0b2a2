/*
 * Wraps the URL that a memory download Single fetches.
 */
package fi.selbenix.common.rx

import java.net.URL

class URLDownloadRequest(val url: URL)
