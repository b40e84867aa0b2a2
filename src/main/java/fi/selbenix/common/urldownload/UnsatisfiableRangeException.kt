package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/** The server answered 416: the requested byte range lies beyond the end of the resource. */
class UnsatisfiableRangeException(message: String) : CronetException(message, null)
