package fi.selbenix.editions.internal.provider

import java.security.MessageDigest

/**
 * A feed's id, safe as a file name and preference key suffix: the hex SHA-1 of its URL, so one
 * URL always gives the same id and different URLs different ids.
 */
internal fun urlToId(url: String): String =
    MessageDigest.getInstance("SHA-1").digest(url.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
