package se.obnetor.frtutilities.template

import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template

object TemplateProvider {
    /**
     * Compiles [template]. A value it names that is missing or null renders as [defaultValue].
     * Values are written as they are (no HTML escaping): the results are JSON texts, not pages.
     */
    fun getMustache(template: String, defaultValue: String): Template =
        Mustache.compiler().defaultValue(defaultValue).escapeHTML(false).compile(template)
}
