package se.obnetor.frt.statistics

import java.io.StringWriter

import se.obnetor.frtutilities.template.TemplateProvider

/**
 * Renders the receiver as a Mustache template with the given attributes.
 */
private fun String.resolveMustache(attributes: Map<String, Any?>): String {
    val writer = StringWriter()
    val mustache = TemplateProvider.getMustache(this, "")
    mustache.execute(attributes, writer)
    return writer.toString()
}
