/*
 * Shows a list of editions in a RecyclerView, in one of three modes chosen by the type tag and by
 * whether the module title equals "Näköislehdet": plain products with an enlarged first issue,
 * downloaded editions under a title row, or products with a heading row at position 2. setEditions
 * shapes the list for the mode by inserting a duplicate edition where the title or heading row
 * goes, so setConfigType and setModuleTitle must run first. ViewHolder binds each edition's cover,
 * download status, disk usage and selection, and routes clicks to the constructor callbacks or to
 * IOnItemClickListener. Selection lives in the shared RichieEditionsManager's
 * selectedDownloadedEditions, which selectAllEdition, clearAllSelection, deleteSelection and
 * binding all read or change.
 */
package se.obnetor.iap.epaper.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.zalvetix.mobile.epaper.richie.R

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.EditionsDiskUsageProvider

import se.obnetor.frt.integration.RichieEditionsManager
import se.obnetor.frt.utils.Utils

class CustomAdapter internal constructor(
    context: Context?,
    issues: List<Edition>,
    onIssueSelected: (Edition, position: Int) -> Unit,
    onDeleteIssue: (Edition, position: Int) -> Unit,
    editionIsDownloaded: (Edition) -> Boolean,
    issueStatusProvider: (Edition) -> IssueViewModel?,
    coverProvider: EditionCoverProvider,
    diskUsageProvider: EditionsDiskUsageProvider,
    activityFr: FragmentActivity?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    private val editionIsDownloaded: (Edition) -> Boolean
    private val coverProvider: EditionCoverProvider
    private val diskUsageProvider: EditionsDiskUsageProvider
    /**
     * Gives the download and processing state for an edition; a null result hides both progress
     * bars during binding.
     */
    private val issueStatusProvider: (Edition) -> IssueViewModel?
    lateinit var onClickListener: View.OnClickListener
    private val onIssueSelected: (Edition, position: Int) -> Unit
    private val onDeleteIssue: (Edition, position: Int) -> Unit
    /**
     * Nullable; when it is null, getString yields null and the button or title text is set to
     * null.
     */
    internal var context: Context?
    lateinit var iOnItemClickListener: IOnItemClickListener
    /**
     * Must be set through setRichieManager before binding DOWNLOADED rows, the first PRODUCTS row,
     * or any selection method, since each of these reads it.
     */
    lateinit var richieEditionsManager: RichieEditionsManager
    var issues: List<Edition>
    /**
     * Defaults to the PRODUCTS tag, so the products layouts are used until setConfigType says
     * otherwise.
     */
    var type: String = RichieEditionsManager.ProductType.PRODUCTS.tag
    var activity: FragmentActivity?
    var moduleTitl: String? = null
    /**
     * Picks the layout from the mode and the view type; since the view type is the position except
     * for the special rows, type 0 is position 0 and type 2 is position 2. A type tag that is
     * neither PRODUCTS nor DOWNLOADED gets the Näköislehdet issue layout for every row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (RichieEditionsManager.ProductType.PRODUCTS.tag == type && !moduleTitl.equals("Näköislehdet")) {
            if (viewType == TYPE_SINGLE_ARTICLE) {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_first_issue, parent, false)
                ViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_issue, parent, false)
                ViewHolder(view)
            }
        } else if (RichieEditionsManager.ProductType.DOWNLOADED.tag == type) {
            if (viewType == TYPE_SINGLE_ARTICLE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_title, parent, false)
                ViewHolderTitle(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_issue, parent, false)
                ViewHolder(view)
            }
        } else if (RichieEditionsManager.ProductType.PRODUCTS.tag == type && moduleTitl.equals("Näköislehdet")) {
            if (viewType == TYPE_ARTICLE_HEADING) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_title, parent, false)
                ViewHolderTitle(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_issue_nako, parent, false)
                ViewHolder(view)
            }
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_issue_nako, parent, false)
            ViewHolder(view)
        }
    }

    /**
     * Returns the position itself, so every row has its own view type and holders are only pooled
     * with rows of the same position. Both branches return the same value the fallthrough would
     * give: 0 for position 0 and 2 for position 2.
     */
    override fun getItemViewType(position: Int): Int {
        if (RichieEditionsManager.ProductType.DOWNLOADED.tag == type) {
            if (position == 0) {
                return TYPE_SINGLE_ARTICLE
            }
        } else if (RichieEditionsManager.ProductType.PRODUCTS.tag == type && moduleTitl.equals("Näköislehdet")) {
            if (position == 2) {
                return TYPE_ARTICLE_HEADING
            }
        }
        return position
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Binding assumes that a holder's layout matches its position's special role, and it
        // changes layout params on the first row; marking holders non-recyclable keeps such a
        // holder from being reused elsewhere.
        viewHolder.setIsRecyclable(false)
        // The cast must agree with onCreateViewHolder's choice for the same mode, or a
        // ClassCastException follows.
        if (RichieEditionsManager.ProductType.PRODUCTS.tag == type && moduleTitl.equals("Näköislehdet")) {
            if (getItemViewType(position) == TYPE_ARTICLE_HEADING) {
                val holder = viewHolder as ViewHolderTitle
                holder.bind(holder, position)
            } else {
                val holder = viewHolder as ViewHolder
                holder.bind(holder, position)
            }
        } else if (RichieEditionsManager.ProductType.DOWNLOADED.tag == type) {
            if (getItemViewType(position) == TYPE_SINGLE_ARTICLE) {
                val holder = viewHolder as ViewHolderTitle
                holder.bind(holder, position)
            } else {
                val holder = viewHolder as ViewHolder
                holder.bind(holder, position)
            }
        } else {
            val holder = viewHolder as ViewHolder
            holder.bind(holder, position)
        }
    }

    override fun getItemCount(): Int {
        return issues.size
    }

    /**
     * Call setConfigType and setModuleTitle before this; the title-row duplication only happens for
     * DOWNLOADED and the module titled "Näköislehdet".
     */
    fun setEditions(issues: List<Edition>) {
        // The passed list is kept and changed in place, not copied, and must be a MutableList or
        // the cast below throws. For example [A, B, C] becomes [A, A, B, C], and ViewHolderTitle
        // binds position 0.
        if (RichieEditionsManager.ProductType.DOWNLOADED.tag == type) {
            this.issues = issues
            if (issues.isNotEmpty()) {
                // Duplicate the first edition so position 0 can hold the title row
                (this.issues as MutableList<Edition>).add(0, issues[0])
            }
        } else if (RichieEditionsManager.ProductType.PRODUCTS.tag == type && moduleTitl.equals("Näköislehdet") && issues.size > 2) {
            // Duplicate the third edition so position 2 can hold the heading row; on a copy, as the
            // feed's list is cached
            this.issues = issues.toMutableList().apply { add(2, issues[2]) }
        } else {
            this.issues = issues
        }
        // Refreshes everything because the list length may have grown by the inserted row.
        notifyDataSetChanged()
    }

    fun setListener(onClickListener: View.OnClickListener) {
        this.onClickListener = onClickListener
    }

    //method to give the listener to the adapter
    fun setItemClickListener(iOnItemClickListener: IOnItemClickListener) {
        this.iOnItemClickListener = iOnItemClickListener
    }

    /**
     * Every edition is added to or removed from the selection. Only holders currently attached to
     * issuesGrid are found and redrawn; the others draw the selection when they are bound.
     */
    fun selectAllEdition(issuesGrid: RecyclerView, isSelectAll: Boolean) {
        // In DOWNLOADED mode the title row shares the first edition's id, so the contains check
        // keeps that id from being added twice.
        for ((index, edition) in issues.withIndex()) {
            val holder = (issuesGrid.findViewHolderForAdapterPosition(index)) as? ViewHolder
            if (!isSelectAll) {
                richieEditionsManager.selectedDownloadedEditions.remove(edition.id)
                holder?.frameGradient?.visibility = View.GONE
            } else {
                holder?.frameGradient?.visibility = View.VISIBLE
                if (!richieEditionsManager.selectedDownloadedEditions.contains(
                        edition.id
                    )
                ) {
                    richieEditionsManager.selectedDownloadedEditions.add(
                        edition.id
                    )
                }
            }
        }
    }

    /**
     * Exposes the adapter's list including any duplicated title or heading entry.
     */
    val list: List<Edition> get() {
        return issues
    }

    fun clearAllSelection() {
        richieEditionsManager.selectedDownloadedEditions.clear()
        notifyDataSetChanged()
    }

    /**
     * Works on the passed manager rather than the stored one; deletion is started without waiting
     * for its completion, and the list is updated at once. remove drops only the first element
     * equal to the map's value, so for the first edition in DOWNLOADED mode that is the position 0
     * copy, and a null lookup removes nothing.
     */
    fun deleteSelection(richieEditionsManager: RichieEditionsManager) {
        for (uuid in richieEditionsManager.selectedDownloadedEditions) {
            richieEditionsManager.editionsInstance.downloadedEditionsManager.deleteEdition(uuid, completion = {})
            val removedEdition = richieEditionsManager.downloadedRichieEditionsInfoMap[uuid]
            (issues as MutableCollection<Edition?>).remove(removedEdition)
            richieEditionsManager.downloadedRichieEditionsInfoMap.remove(uuid)
        }
        // Only the title row's copy is left once every edition is deleted
        if (issues.size == 1) {
            (issues as MutableList<Edition>).clear()
        }
        // Cleared after the loop, because the loop iterates this same collection.
        richieEditionsManager.selectedDownloadedEditions.clear()
        notifyDataSetChanged()
        // Tells the host after the list has been redrawn, so it can react to the new item count.
        iOnItemClickListener.onDeleteItem()
    }

    /**
     * Rebinds one row so its selection gradient reflects the change made by the click listener.
     */
    fun refresh(position: Int) {
        notifyItemChanged(position)
    }

    /**
     * Must be called before setEditions, since setEditions reads this tag to decide on the
     * duplicate row.
     */
    fun setConfigType(type: String) {
        this.type = type
    }

    // Sets module title value
    fun setModuleTitle(moduleTitle: String?) {
        moduleTitl = moduleTitle
    }

    fun setRichieManager(richieEditionsManager: RichieEditionsManager) {
        this.richieEditionsManager = richieEditionsManager
    }

    /**
     * Holds the title or heading row; its bind only acts in DOWNLOADED mode, so in the
     * Näköislehdet mode the heading shows whatever its layout provides.
     */
    private inner class ViewHolderTitle(v: View) : RecyclerView.ViewHolder(v) {
        var viewLine = v.findViewById<View>(R.id.viewLine)
        var textTitle = v.findViewById<TextView>(R.id.tvTitle)
        fun bind(viewHolder: ViewHolderTitle, position: Int) {
            if (RichieEditionsManager.ProductType.DOWNLOADED.tag == type) {
                if (position == 0) {
                    viewHolder.textTitle.text = context?.getString(R.string.txt_downloads)
                    viewHolder.textTitle.gravity = Gravity.START
                    viewHolder.viewLine.visibility = View.VISIBLE
                } else {
                    viewHolder.viewLine.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Holds one edition row; all of its fields are looked up once in init, so every issue layout
     * must contain each of these ids.
     */
    internal inner class ViewHolder(view: View) : RecyclerView.ViewHolder(
        view
    ), View.OnClickListener {
        val title: TextView
        val coverView: ImageView
        val downloadProgressBar: ProgressBar
        val prepareProgressBar: ProgressBar
        val downloadedIndicator: TextView
        /**
         * Left empty; bind replaces this listener on itemView with its own.
         */
        override fun onClick(view: View) {}
        /**
         * The pending cover request for this row, cancelled before a new one starts.
         */
        var coverCancelable: Cancelable? = null
        var frameImage: View
        var button: Button
        var frameGradient: View
        var pgrImage: ProgressBar
        var tvDownloadPercentage: TextView
        var framePercentage: View
        var linearContainer: LinearLayout
        fun bind(viewHolder: ViewHolder, position: Int) {
            val edition = issues[position]
            val isPRODUCTS = (RichieEditionsManager.ProductType.PRODUCTS.tag == type)
            val isDOWNLOADED = (RichieEditionsManager.ProductType.DOWNLOADED.tag == type)
            // Only the first row in the plain products mode is enlarged; on a 1080x1920 screen the
            // frame becomes 981 wide by 1129 high and the button 830 wide.
            if (isPRODUCTS && !moduleTitl.equals("Näköislehdet")) {
                // highlight first items data
                if (position == 0) {
                    val metrics = DisplayMetrics()
                    // activity must not be null here, otherwise the double-bang throws.
                    activity!!.windowManager.defaultDisplay.getMetrics(metrics)
                    val viewWidth = metrics.widthPixels
                    val viewHeight = metrics.heightPixels
                    val spanCount = Utils.ScreenSize.spanCount(activity)
                    viewHolder.frameImage.layoutParams.height = (viewHeight / 1.7).toInt()
                    viewHolder.frameImage.layoutParams.width = (viewWidth / 1.1).toInt()
                    viewHolder.button.layoutParams.width = (viewWidth / 1.3).toInt()
                    viewHolder.button.layoutParams.height =
                        activity!!.resources.getDimension(R.dimen.dp_70).toInt()
                    if (isEpaperAlreadyDownloaded(issues[position])) {
                        viewHolder.button.text = context?.getString(R.string.txt_epaper_downloaded)
                    } else {
                        viewHolder.button.text = context?.getString(R.string.txt_download)
                    }
                    // Clearing first keeps repeated binds of position 0 from stacking more than
                    // one header.
                    viewHolder.linearContainer.removeAllViews()
                    if (issues.size > 1) {
                        val header =
                            LayoutInflater.from(context).inflate(R.layout.epaper_header, null)
                        viewHolder.linearContainer.addView(header)
                    }
                }
            } else if (isDOWNLOADED) {
            }

            // Clears the old cover so an earlier image is not shown while the new bitmap loads.
            viewHolder.coverView.setImageDrawable(null)

            // Cancelling keeps a late callback for a previous request from drawing another
            // edition's cover into this row.
            if (viewHolder.coverCancelable != null) {
                viewHolder.coverCancelable!!.cancel()
            }
            // A missing cover size becomes 0 in each dimension.
            @SuppressLint("Range") val coverSize = IntSize(
                edition.coverSize?.width ?: 0, edition.coverSize?.height ?: 0
            )
            viewHolder.pgrImage.visibility = View.VISIBLE
            viewHolder.coverCancelable =
                coverProvider.coverBitmapForEdition(edition, coverSize) { bitmap, _ ->
                    bitmap?.apply {
                        viewHolder.coverView.setImageDrawable(
                            BitmapDrawable(
                                viewHolder.coverView.resources,
                                this
                            )
                        )
                        viewHolder.pgrImage.visibility = View.GONE
                    }
                }
            val issueViewModel = issueStatusProvider(edition)

            if (issueViewModel?.isDownloading == true) {
                viewHolder.downloadProgressBar.visibility = View.VISIBLE
                viewHolder.downloadProgressBar.progress = issueViewModel.progressDownload
            } else {
                viewHolder.downloadProgressBar.visibility = View.GONE
            }
            if (issueViewModel?.isProcessing == true) {
                viewHolder.prepareProgressBar.visibility = View.VISIBLE
            } else {
                viewHolder.prepareProgressBar.visibility = View.GONE
            }
            viewHolder.title.text = edition.title
            // The position is captured at bind time and passed unchanged to the callbacks.
            viewHolder.button.setOnClickListener { onIssueSelected(edition, position) }
            viewHolder.button.setOnLongClickListener {
                onDeleteIssue(edition, position)
                true
            }

            // In PRODUCTS mode a tap opens the edition; in any other mode it goes to
            // IOnItemClickListener, and the row is rebound so that it shows the new selection
            // state.
            viewHolder.itemView.setOnClickListener {
                if (RichieEditionsManager.ProductType.PRODUCTS.tag == type) {
                    onIssueSelected(edition, position)
                } else {
                    iOnItemClickListener.onClick(position)
                    refresh(position)
                }
            }
            // Returning true consumes the long press in every mode, although only PRODUCTS rows
            // trigger deletion.
            viewHolder.itemView.setOnLongClickListener {
                if (RichieEditionsManager.ProductType.PRODUCTS.tag == type) {
                    onDeleteIssue(edition, position)
                }
                true
            }
            // Both branches hide the indicator; for a downloaded edition its text is still filled
            // in asynchronously.
            if (editionIsDownloaded(edition)) {
                viewHolder.downloadedIndicator.visibility = View.GONE
                diskUsageProvider.diskUsageByDownloadedEdition(edition.id) { diskUsage ->
                    // Convert from bytes to megabytes.
                    val megabytes = diskUsage / 1024 / 1024
                    viewHolder.downloadedIndicator.text = "downloaded - ${megabytes}MB"
                }

            } else {
                viewHolder.downloadedIndicator.visibility = View.GONE
            }
            if (RichieEditionsManager.ProductType.DOWNLOADED.tag == type) {
                // The title row's duplicate shares the first edition's id, so both rows show the
                // same selection state.
                if (richieEditionsManager.selectedDownloadedEditions.contains(issues[position].id)) {
                    viewHolder.frameGradient.visibility = View.VISIBLE
                } else {
                    viewHolder.frameGradient.visibility = View.GONE
                }
            }
        }

        init {
            title = itemView.findViewById(R.id.titleTextView)
            coverView = itemView.findViewById(R.id.coverImageView)
            downloadProgressBar = itemView.findViewById(R.id.downloadingProgressBar)
            prepareProgressBar = itemView.findViewById(R.id.preparingProgressBar)
            downloadedIndicator = itemView.findViewById(R.id.downloadedIndicator)
            frameImage = itemView.findViewById(R.id.frameImage)
            button = itemView.findViewById(R.id.btnDownload)
            frameGradient = itemView.findViewById(R.id.frameGradient)
            pgrImage = itemView.findViewById(R.id.pgrImage)
            framePercentage = itemView.findViewById(R.id.framePercentage)
            tvDownloadPercentage = itemView.findViewById(R.id.downloadPercentage)
            linearContainer = itemView.findViewById(R.id.container)
            view.setOnClickListener(this)
        }
    }

    /**
     * Reads the full downloaded list from the provider on every call and compares ids, so each
     * call costs a pass over all downloaded editions.
     */
    fun isEpaperAlreadyDownloaded(edition: Edition): Boolean {

        val downloadedEditions = richieEditionsManager.editionsInstance.downloadedEditionsProvider.downloadedEditions()
        val editionUUIDs = downloadedEditions.map { it.id }

        return editionUUIDs.contains(edition.id)
    }

    /**
     * Per-edition state returned by issueStatusProvider; progressDownload is only shown while
     * isDownloading is true.
     */
    data class IssueViewModel(
        val isDownloading: Boolean,
        val progressDownload: Int,
        val isProcessing: Boolean,
    )

    /**
     * These view types are compared with getItemViewType's result, which equals the position, so 0
     * and 2 also mark positions 0 and 2.
     */
    companion object {
        private const val TYPE_SINGLE_ARTICLE = 0
        private const val TYPE_MULTIPLE_ARTICLE = 1
        private const val TYPE_ARTICLE_HEADING = 2
    }

    /**
     * Stores the constructor arguments; the lateinit listeners and the manager must still be set
     * through their setters before use.
     */
    init {
        this.context = context
        this.issues = issues
        this.onIssueSelected = onIssueSelected
        this.onDeleteIssue = onDeleteIssue
        this.editionIsDownloaded = editionIsDownloaded
        this.issueStatusProvider = issueStatusProvider
        this.coverProvider = coverProvider
        this.diskUsageProvider = diskUsageProvider
        this.activity = activityFr
    }
}
