/*
 * Checks that the first row of the e-paper grid ends up showing a bitmap cover fetched from the
 * local backend, and that its loading spinner is hidden. The cover is re-read from the view holder
 * on every poll, because the row may be bound or rebound while loading. The decoded bitmap is
 * compared with the PNG file on disk by size and by one pixel.
 */
package com.zalvetix.mobile.epaper.richie

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A row shows its edition's cover, downloaded from the backend, in place of the spinner. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditionCoverScreenTest {
    private val app = AppHarness()

    @After fun stop() = app.stop()

    @Test fun firstRowShowsItsCover() {
        val activity = app.launch("epaper")
        val grid = activity.findViewById<RecyclerView>(R.id.issuesGrid)
        val row = { grid.findViewHolderForAdapterPosition(0)?.itemView }
        // Null until the row exists and its ImageView holds a BitmapDrawable, so the wait below
        // covers both binding and loading.
        val cover = { row()?.findViewById<ImageView>(R.id.coverImageView)?.drawable as? BitmapDrawable }
        assertTrue(idleUntil(60000) { cover() != null })
        assertEquals(View.GONE, row()!!.findViewById<ProgressBar>(R.id.pgrImage).visibility)
        // The first row is Harbour Times 15.12.2026, whose cover is the backend's green 150x200 PNG.
        val expected = File("stubs/backend/data/cover-green.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val bitmap = cover()!!.bitmap
        assertEquals(150 to 200, bitmap.width to bitmap.height)
        // (75, 100) is the centre of the 150x200 image; comparing one decoded pixel checks the
        // colour without comparing encoded bytes.
        assertEquals(expected.getPixel(75, 100), bitmap.getPixel(75, 100))
    }
}
