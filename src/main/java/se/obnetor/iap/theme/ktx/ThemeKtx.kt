package se.obnetor.iap.theme.ktx

import androidx.fragment.app.Fragment
import se.obnetor.iap.theme.Theme

/** The app's [Theme], read on first use: `val theme: Theme by theme()`. */
fun Fragment.theme(): Lazy<Theme> = lazy { Theme(requireContext()) }
