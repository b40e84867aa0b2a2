package se.obnetor.iap.theme.view

/** A view that [se.obnetor.iap.theme.Theme] styles by its theme key. */
interface Themeable {
    fun themeKey(): String?
}
