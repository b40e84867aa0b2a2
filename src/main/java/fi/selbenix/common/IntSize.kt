/*
 * Holds a width and a height, each annotated as never negative.
 */
package fi.selbenix.common

import androidx.annotation.IntRange

data class IntSize(@IntRange(from = 0) val width: Int, @IntRange(from = 0) val height: Int)
