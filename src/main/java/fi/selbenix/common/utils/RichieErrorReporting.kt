package fi.selbenix.common.utils

import fi.selbenix.common.Log

/** Error reporting: breadcrumbs and reports go to the log. */
object RichieErrorReporting {
    fun addBreadcrumb(message: String) {
        Log.info("Breadcrumb: $message")
    }

    fun sendErrorReport(message: String, contextName: String, context: Map<String, String>) {
        Log.error("Error report: $message [$contextName] $context")
    }
}
