// Stands in for the e-paper reader SDK's reading screen (a page renderer that is not rebuilt here):
// it shows a downloaded edition's page images from its folder, one at a time with a button to the
// next page, and reports page turns and its close through the editions SDK's analytics.
package fi.selbenix.maggio.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import java.io.File
import org.json.JSONObject

class ReaderActivity : Activity() {
    private var pages: List<File> = emptyList()
    private var pageIndex = 0
    private var issueGuid = ""
    private var issueName = ""
    private var productTag = ""
    private lateinit var pageView: ImageView
    private lateinit var pageLabel: TextView
    private lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val issueDir = File(intent.getStringExtra(EXTRA_ISSUE_DIR).orEmpty())
        issueGuid = intent.getStringExtra(EXTRA_ISSUE_ID).orEmpty()
        productTag = intent.getStringExtra(EXTRA_PRODUCT_TAG).orEmpty()
        val metadata = runCatching { JSONObject(File(issueDir, METADATA_FILE).readText()) }.getOrNull()
        val pagePaths = metadata?.optJSONArray("pages")
        if (pagePaths == null || pagePaths.length() == 0) {
            finish()
            return
        }
        issueName = metadata.optString("title", intent.getStringExtra(EXTRA_TITLE).orEmpty())
        pages = (0 until pagePaths.length()).map { File(issueDir, pagePaths.getString(it)) }

        pageLabel = TextView(this)
        pageView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        nextButton = Button(this).apply {
            tag = TAG_NEXT_PAGE
            text = "›"
            setOnClickListener { nextPage() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pageLabel)
            addView(pageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(nextButton)
        })
        showPage()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (pages.isNotEmpty()) {
            AnalyticsEventWriter.write(AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY, issueParameters())
        }
    }

    private fun nextPage() {
        if (pageIndex >= pages.size - 1) return
        pageIndex++
        showPage()
        AnalyticsEventWriter.write(
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE,
            issueParameters() + mapOf(
                "IssuePageNumber" to (pageIndex + 1).toString(),
                "IssueContentPageNumber" to (pageIndex + 1).toString(),
                "IssuePageCount" to pages.size.toString(),
                "Orientation" to if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
            ),
        )
    }

    private fun showPage() {
        pageView.setImageBitmap(BitmapFactory.decodeFile(pages[pageIndex].path))
        pageLabel.text = "$issueName  ${pageIndex + 1} / ${pages.size}"
        nextButton.isEnabled = pageIndex < pages.size - 1
    }

    private fun issueParameters(): Map<String, String> = mapOf(
        "IssueGuid" to issueGuid,
        "IssueName" to issueName,
        "ProductTag" to productTag,
        AnalyticsEventWriter.PARAMETER_PRODUCT to productTag,
    )

    companion object {
        const val TAG_NEXT_PAGE = "readerNextPage"
        private const val METADATA_FILE = "metadata.json"
        private const val EXTRA_ISSUE_DIR = "issueDir"
        private const val EXTRA_ISSUE_ID = "issueId"
        private const val EXTRA_PRODUCT_TAG = "productTag"
        private const val EXTRA_TITLE = "title"

        /** The intent that opens the edition unpacked in issueDir. */
        fun intent(context: Context, issueDir: File, issueId: String, productTag: String?, title: String?): Intent =
            Intent(context, ReaderActivity::class.java)
                .putExtra(EXTRA_ISSUE_DIR, issueDir.absolutePath)
                .putExtra(EXTRA_ISSUE_ID, issueId)
                .putExtra(EXTRA_PRODUCT_TAG, productTag)
                .putExtra(EXTRA_TITLE, title)
    }
}
