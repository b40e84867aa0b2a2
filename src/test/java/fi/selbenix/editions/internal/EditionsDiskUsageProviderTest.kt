/*
 * Checks that the disk-usage provider counts an edition's size as the total bytes of every file
 * under that edition's folder in the internal issues cache, and reports zero for an edition that
 * has no folder. The provider answers through a callback that runs on executors. The usage helper
 * therefore waits with idleUntil until the callback has stored its value.
 */
package fi.selbenix.editions.internal

import com.zalvetix.mobile.epaper.richie.idleUntil
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.internal.util.DataStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EditionsDiskUsageProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The storage choice always returns INTERNAL, so the provider reads the same issues cache
     * folder that the test writes into.
     */
    private val provider = EditionsDiskUsageProviderImpl(context, { StorageOption.INTERNAL }, UiThreadExecutor, ExecutorPool.fsExecutor)

    @Test fun aDownloadedEditionTakesTheSizeOfAllFilesInItsFolder() {
        val id = UUID.randomUUID()
        val folder = File(DataStorage.issuesCacheDir(context, StorageOption.INTERNAL), id.toString())
        File(folder, "pages").mkdirs()
        File(folder, "metadata.json").writeBytes(ByteArray(1000))
        File(folder, "pages/1.png").writeBytes(ByteArray(2345))
        File(folder, "pages/2.png").writeBytes(ByteArray(655))
        // 1000 + 2345 + 655 = 4000 bytes. The two page files sit in a subfolder, so files below
        // the edition folder are counted too.
        assertEquals(4000L, usage(id))
        assertEquals(0L, usage(UUID.randomUUID()))
    }

    private fun usage(id: UUID): Long {
        var bytes: Long? = null
        provider.diskUsageByDownloadedEdition(id) { bytes = it }
        // Waits until the callback has run. The result is read only after that, so the !! below
        // relies on the provider always answering.
        idleUntil { bytes != null }
        return bytes!!
    }
}
