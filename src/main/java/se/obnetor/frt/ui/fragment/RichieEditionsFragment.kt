/*
 * Shows a grid of e-paper editions from a RichieEditionsManager and lets the user download, open,
 * cancel and delete them, while reader events go to StatisticsManager. onCreate resolves the
 * configs and manager, onCreateView builds the grid and CustomAdapter, and onResume either fills
 * the list at once or requests a feed update and waits for updateAdapter. Download state lives in
 * two maps: downloads holds cancel handles and progressTracker holds per-edition progress, which
 * the adapter reads back through a lambda. The config type picks the layout; DOWNLOADED adds a
 * remove/select toolbar handled by onClick.
 */
package se.obnetor.frt.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.Gson
import com.zalvetix.mobile.epaper.richie.R
import com.zalvetix.mobile.epaper.richie.databinding.EpaperRichieFragmentBinding
import com.zalvetix.mobile.tulo.TuloEvent
import com.zalvetix.mobile.tulo.TuloProvider
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.Edition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import se.obnetor.frt.config.RichieEditionsConfig
import se.obnetor.frt.config.RichieEditionsConfigWrapper
import se.obnetor.frt.config.RichieEditionsProvider
import se.obnetor.frt.config.RichieEditionsProviderWrapper
import se.obnetor.frt.integration.RichieEditionsDataProvider
import se.obnetor.frt.integration.RichieEditionsEventListener
import se.obnetor.frt.integration.RichieEditionsEventManager
import se.obnetor.frt.integration.RichieEditionsManager
import se.obnetor.frt.integration.RichieEditionsManager.ProductType
import se.obnetor.frt.moduleinterface.BaseModule
import se.obnetor.frt.statistics.StatisticsEvent
import se.obnetor.frt.statistics.StatisticsManager
import se.obnetor.frt.utils.Utils
import se.obnetor.frtutilities.ConfigManager
import se.obnetor.iap.epaper.ui.CustomAdapter
import se.obnetor.iap.epaper.ui.IOnItemClickListener
import se.obnetor.iap.theme.Theme
import se.obnetor.iap.theme.ktx.theme
import timber.log.Timber
import java.util.UUID

class RichieEditionsFragment : BaseModule(), RichieEditionsEventListener, IOnItemClickListener,
    View.OnClickListener {
    /**
     * Assigned in listener(), which setAdapter calls before handing this to the adapter; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var onItemClick: View.OnClickListener

    companion object {
        /**
         * Compared with moduleTitle in setAdapter; a PRODUCTS module with this exact title skips
         * the full-width-first layout.
         */
        val MODULE_NAME_NAKOISLEHDET = "Näköislehdet"
    }

    /**
     * Per-edition progress shown by the adapter; the adapter looks it up through the lambda passed
     * in setAdapter, so an edition with no entry gets null. The idle value (false, -1, false)
     * marks a finished or failed download.
     */
    val progressTracker = HashMap<Edition, CustomAdapter.IssueViewModel>()
    /**
     * Cancel handles for downloads in progress; an entry here is what makes a second tap on an
     * undownloaded issue cancel instead of restarting.
     */
    val downloads = HashMap<Edition, Cancelable>()
    var adapter: CustomAdapter? = null
    private lateinit var richieEditionsManager: RichieEditionsManager
    private lateinit var richieEditionsProvider: RichieEditionsProvider
    private lateinit var richieConfig: RichieEditionsConfig
    lateinit var binding: EpaperRichieFragmentBinding
    private val editionsDataProvider = RichieEditionsDataProvider()
    private var latestIssueTapped: Edition? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager is fetched by the app id from the core config, so onCreate must finish
        // before onCreateView, which reads richieConfig and the manager.
        richieConfig = getModuleConfig(RichieEditionsConfigWrapper::class.java).richieEditions
        richieEditionsProvider = ConfigManager.getInstance(this.context)
            .getConfig("core", RichieEditionsProviderWrapper::class.java).richieEditionsProvider
        richieEditionsManager = RichieEditionsManager.getManager(this.context, richieEditionsProvider.appId)
        richieEditionsManager.setAnalyticsListener(object : IAnalyticsEventRichie {
            override fun onEvent(event: AnalyticsEvent) {
                filterEvent(event)
            }
        })
        // Logged only on first creation, so a recreated fragment (rotation or process restore)
        // does not count a second page view.
        if (savedInstanceState == null) {
            StatisticsManager.getInstance().logEvent(
                StatisticsEvent.Builder()
                    .viewShow()
                    .moduleId(moduleIdentifier.toString())
                    .moduleName(moduleName)
                    .moduleTitle(moduleTitle)
                    .viewName("epaperPageView")
                    .event("epaperPageView")
                    .build()
            )
        }
    }


    /**
     * Logs every analytics event's parameters as JSON, then forwards only page navigation and
     * reading-activity destruction to statistics; all other event names are dropped.
     */
    private fun filterEvent(event: AnalyticsEvent) {
        Log.d("TuloService filterEvent", "filterEvent" + Gson().toJson(event.parameters) + " event.name "+event.name)

        when (event.name) {
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE -> {
                logStatisticsEvent(
                    "epaperNavigateToPage",
                    event.parameters,
                    "epaperNavigateToPage"
                )
            }
            AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY -> {
                logStatisticsEvent("epaperClosed", event.parameters, "epaperClosed")
            }
            else -> {

            }
        }
    }

    /**
     * Shows the loading spinner until setEditions has filled the adapter and hidden it. Adapter
     * setup must run before setConfigType, because adapter stays null until setAdapter creates it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = EpaperRichieFragmentBinding.inflate(inflater, container, false)
        binding.issuesLoadingProgress.visibility = View.VISIBLE
        // Pull-to-refresh only rebuilds the list from the manager's current data; it does not call
        // updateFeed.
        binding.swipeRefreshLayout.setOnRefreshListener {
            setEditions()
        }
        (binding.issuesGrid.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        setAdapter(binding)
        adapter?.setConfigType(richieConfig.type)
        val theme: Theme by theme()
        val view = binding.root
        theme.apply(view)
        return view
    }

    /**
     * Takes a whole attribute map, as delivered by AnalyticsEvent.parameters.
     */
    private fun logStatisticsEvent(
        viewName: String,
        attributesMap: Map<String, String>, eventName: String
    ) {
        StatisticsManager.getInstance().logEvent(
            StatisticsEvent.Builder()
                .viewShow()
                .moduleId(moduleIdentifier.toString())
                .moduleName(moduleName)
                .moduleTitle(moduleTitle)
                .viewName(viewName)
                .attributes(attributesMap)
                .event(eventName)
                .build()
        )
        Log.d(" TuloService", "filterEvent staticsManager====>")
    }

    /**
     * Variant for a single attribute, used for the edition id on open and download.
     */
    private fun logStatisticsEvent(
        viewName: String,
        attributeKey: String,
        attributeValue: String,
        eventName: String
    ) {
        StatisticsManager.getInstance().logEvent(
            StatisticsEvent.Builder()
                .viewShow()
                .moduleId(moduleIdentifier.toString())
                .moduleName(moduleName)
                .moduleTitle(moduleTitle)
                .viewName(viewName)
                .attribute(attributeKey, attributeValue)
                .event(eventName)
                .build()
        )
    }

    /**
     * For PRODUCTS the feed is reloaded first. If the manager reports the feed as current, the
     * list is built right away; otherwise an update is requested and this fragment subscribes, so
     * updateAdapter rebuilds the list when the update event arrives.
     */
    private fun refreshEpaper() {
        Log.d("RichieEditionFragment", "onResume  RichieEditionFragment")
        if (richieConfig.type == ProductType.PRODUCTS.tag) {
            richieEditionsManager.reloadFeed()
        }
        if (richieEditionsManager.isFeedUpdated()) {
            setEditions()
        } else {
            richieEditionsManager.updateFeed()
            richieEditionsManager.subscribe(RichieEditionsEventManager.EVENT_TYPE_UPDATE_FEED, this@RichieEditionsFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshEpaper()
    }

    /**
     * Unsubscribing in both onPause and onStop keeps feed events from reaching a fragment that is
     * not in the foreground; onResume subscribes again when needed.
     */
    override fun onPause() {
        super.onPause()
        richieEditionsManager.unSubscribe(RichieEditionsEventManager.EVENT_TYPE_UPDATE_FEED, this@RichieEditionsFragment)
    }

    /**
     * Chooses one of three grid layouts by config type and module title, then creates the adapter
     * with callbacks into this fragment.
     */
    private fun setAdapter(binding: EpaperRichieFragmentBinding) {
        binding.issuesGrid.layoutManager = getLayoutManager()
        // PRODUCTS with any other title: screen-dependent column count, where position 0 spans
        // every column. For example, with spanCount 3, rows are [0], then [1,2,3], [4,5,6].
        if (richieConfig.type == ProductType.PRODUCTS.tag && moduleTitle != MODULE_NAME_NAKOISLEHDET) {
            (binding.issuesGrid.layoutManager as GridLayoutManager).setAutoMeasureEnabled(false)
            // The first item spans the whole row
            (binding.issuesGrid.layoutManager as GridLayoutManager).spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (position == 0) {
                            Utils.ScreenSize.spanCount(activity)
                        } else {
                            1
                        }
                    }
                }
        } else {
            // DOWNLOADED: shows the selection toolbar frame and uses two columns with a full-width
            // first item, giving [0], [1,2], [3,4].
            if (richieConfig.type == ProductType.DOWNLOADED.tag) {
                binding.frameSelection.visibility = View.VISIBLE
                binding.issuesGrid.layoutManager = GridLayoutManager(context, 2)
                (binding.issuesGrid.layoutManager as GridLayoutManager).spanSizeLookup =
                    object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return if (position == 0) {
                                2
                            } else {
                                1
                            }
                        }
                    }

            } else {
                // Two half-width items, then one full-width item, then three per row
                binding.issuesGrid.layoutManager = GridLayoutManager(context, 6)
                (binding.issuesGrid.layoutManager as GridLayoutManager).spanSizeLookup =
                    object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return if (position == 0) {
                                3
                            } else if (position == 1) {
                                3
                            } else if (position == 2) {
                                6
                            } else {
                                2
                            }
                        }
                    }
            }
        }
        // The lambdas connect adapter taps to onIssueSelected and onDeleteIssue, the downloaded
        // badge to isIssueDownloaded, and progress rendering to progressTracker. The list starts
        // empty until setEditions fills it.
        adapter = CustomAdapter(
            context,
            arrayListOf<Edition>(),
            { issue, position -> onIssueSelected(issue, position) },
            { issue, position -> onDeleteIssue(issue, position) },
            { issue -> isIssueDownloaded(issue) },
            { progressTracker[it] },
            richieEditionsManager.editionsInstance.editionCoverProvider,
            richieEditionsManager.editionsInstance.editionsDiskUsageProvider,
            activity
        )

        // Ends running animations and sets change duration to zero as well, so rebinding for
        // progress does not animate.
        binding.issuesGrid.itemAnimator?.endAnimations();
        (binding.issuesGrid.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        binding.issuesGrid.itemAnimator?.changeDuration = 0
        binding.issuesGrid.adapter = adapter

        // Must run before setListener, because it is what assigns the lateinit onItemClick.
        listener(binding)
        adapter?.setListener(onItemClick)

        adapter?.setModuleTitle(moduleTitle)
        adapter?.setItemClickListener(this)
        adapter?.setRichieManager(richieEditionsManager)

    }

    private fun getLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, Utils.ScreenSize.spanCount(activity))
    }


    /**
     * Toolbar state machine. manageViewVisibility takes Remove, Delete, SelectAll, DisSelectAll,
     * Close in that order. Close and a successful Delete bring back the Remove-only state. Remove
     * and DisSelectAll show Delete, SelectAll and Close. SelectAll swaps SelectAll for
     * DisSelectAll.
     */
    override fun onClick(v: View?) {
        if (v === binding.tvClose) {
            manageViewVisibility(
                View.VISIBLE,
                View.GONE,
                View.GONE,
                View.GONE,
                View.GONE
            )
            selectDeselectView(binding.issuesGrid, false)
            // Close also empties the manager's selection set, so the next selection session starts
            // with nothing chosen.
            richieEditionsManager.selectedDownloadedEditions.clear()
        } else if (v === binding.tvRemove) {
            manageViewVisibility(
                View.GONE,
                View.VISIBLE,
                View.VISIBLE,
                View.GONE,
                View.VISIBLE
            )
        } else if (v === binding.tvDisSelectAll) {
            manageViewVisibility(
                View.GONE,
                View.VISIBLE,
                View.VISIBLE,
                View.GONE,
                View.VISIBLE
            )
            selectDeselectView(binding.issuesGrid, false)
        } else if (v === binding.tvDelete) {
            // With an empty list, Delete does nothing and the toolbar stays in selection mode.
            if (adapter!!.list.size > 0) {
                adapter?.deleteSelection(richieEditionsManager)
                manageViewVisibility(
                    View.VISIBLE,
                    View.GONE,
                    View.GONE,
                    View.GONE,
                    View.GONE
                )
            }
        } else if (v === binding.tvSelectAll) {
            manageViewVisibility(
                View.GONE,
                View.VISIBLE,
                View.GONE,
                View.VISIBLE,
                View.VISIBLE
            )
            selectDeselectView(binding.issuesGrid, true)
        }

    }
    /**
     * Selects or clears every item through the adapter. Delete is enabled only after selecting all
     * from a non-empty list; clearing disables it.
     */
    private fun selectDeselectView(
        issuesGrid: RecyclerView,
        isSelectAll: Boolean
    ) {
        adapter?.selectAllEdition(binding.issuesGrid, isSelectAll)
        if (adapter!!.list.size>0){
            if (isSelectAll) {
                binding.tvDelete.isEnabled = true
                binding.tvDelete.isClickable = true
                binding.tvDelete.setTextColor(Color.RED)
            } else {
                binding.tvDelete.isEnabled = false
                binding.tvDelete.isClickable = false
                binding.tvDelete.setTextColor(Color.GRAY)
            }

        }


    }

    /**
     * The argument order must match the five toolbar views assigned below; onClick relies on that
     * order.
     */
    private fun manageViewVisibility(
        viewRemove: Int,
        viewDelete: Int,
        viewSelectAll: Int,
        viewDisSelectAll: Int,
        viewClose: Int
    ) {
        binding.tvRemove.visibility = viewRemove
        binding.tvDelete.visibility = viewDelete
        binding.tvSelectAll.visibility = viewSelectAll
        binding.tvDisSelectAll.visibility = viewDisSelectAll
        binding.tvClose.visibility = viewClose
    }


    private fun listener(binding: EpaperRichieFragmentBinding) {
        binding?.tvClose?.setOnClickListener(this)
        binding?.tvDelete?.setOnClickListener(this)
        binding?.tvRemove?.setOnClickListener(this)
        binding?.tvDisSelectAll?.setOnClickListener(this)
        binding?.tvSelectAll?.setOnClickListener(this)
        // Item clicks that the adapter routes here only refresh the empty-state view.
        onItemClick = View.OnClickListener {
            showNoDownloadEpaperView()

        }
    }

    /**
     * A downloaded issue opens and is logged. Otherwise a second tap while downloading cancels the
     * download and resets its tracker entry to idle at 0%, and a first tap starts the download.
     */
    private fun onIssueSelected(issue: Edition, position: Int) {
        if (isIssueDownloaded(issue)) {

            openIssue(issue, position)
            logStatisticsEvent(
                "epaperOpen",
                "editionId",
                issue.id.toString(),
                "epaperOpened"
            )
            latestIssueTapped = issue
        } else {
            if (downloads.containsKey(issue)) {
                downloads[issue]?.cancel()
                downloads.remove(issue)
                progressTracker[issue] = CustomAdapter.IssueViewModel(false, 0, false)
                purgeTracker()
            } else {
                downloadIssue(issue, position)
            }
        }
    }

    /**
     * Acts only when TuloProvider supplies an instance. Opened and downloaded event strings each
     * log the matching statistics event with the edition id; any other string logs nothing.
     */
    private fun trackTuloEvent(event: String?, issueId: UUID) {
        val codaTuloProvider = TuloProvider.provideInstance()
        if (codaTuloProvider != null) {
            val trackingData = JSONObject()
            val epaper= JSONObject()
            epaper.put("editionId", issueId)
            if (event.equals(TuloEvent.EPAPEROPENED.event)) {
                trackingData.put("epaper",epaper)
                logStatisticsEvent("epaperOpen","editionId",issueId.toString(), "epaperOpened")
            } else if (event.equals(TuloEvent.EPAPERDOWNLOADED.event)) {
                trackingData.put("epaper",epaper)
                logStatisticsEvent("epaperDownloaded","editionId",issueId.toString(), "epaperDownloaded")
            }
        }
    }


    /**
     * Ignored for issues not on disk. After the delete completes, the callback refreshes that
     * adapter position and drops the id from the manager's downloaded-info map.
     */
    private fun onDeleteIssue(issue: Edition, position: Int) {
        if (isIssueDownloaded(issue)) {
            richieEditionsManager.editionsInstance.downloadedEditionsManager.deleteEdition(issue.id) {
                adapter?.refresh(position)
                richieEditionsManager.downloadedRichieEditionsInfoMap?.remove(issue.id)
            }
        }
    }

    /**
     * Without an attached context nothing opens. The completion callback always drops the
     * edition's tracker entry and purges, and it shows a toast only when an error is returned.
     */
    private fun openIssue(issue: Edition, position: Int) {

        val context = this@RichieEditionsFragment.context

        if (context != null) {
            richieEditionsManager.editionsInstance.editionPresenter.openEdition(
                issue, context
            ) { error ->
                progressTracker.remove(issue)
                purgeTracker()
                if (error != null) {
                    Toast.makeText(
                        context,
                        "Error opening edition ${error.name}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            Log.d("Richi", "Open issues context is null")
        }
    }

    /**
     * Shows the prepare spinner at once, before any callback. The returned handle is stored only
     * when non-null, so a null result leaves the issue neither cancellable nor tracked as
     * downloading.
     */
    private fun downloadIssue(issue: Edition, position: Int) {

        updateIssuePrepareProgressBar(true, position)
        val download = richieEditionsManager.editionsInstance.editionPresenter.downloadEdition(
            issue,
            object : DownloadProgressListener {
                override fun editionWillStartDownload(edition: Edition) {
                    progressTracker[edition] = CustomAdapter.IssueViewModel(true, 0, false)
                    updateIssuePrepareProgressBar(true, position)
                }

                override fun editionDownloadProgress(
                    edition: Edition,
                    progress: Float,
                    isBeingPreparedForPresentation: Boolean,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long
                ) {
                    // Truncates to a whole percent, for example 0.456 gives 45 and keeps
                    // isDownloading true. Only progress 1.0 gives 100, which clears isDownloading
                    // and records the downloaded event.
                    val percent = (progress * 100).toInt()
                    progressTracker[edition] = CustomAdapter.IssueViewModel(
                        progress < 1.0f,
                        percent,
                        isBeingPreparedForPresentation
                    )
                    // Order matters: the prepare update sets the button to processing, and the
                    // download update that follows replaces it with the downloaded label at 100%.
                    updateIssuePrepareProgressBar(false, position)
                    updateIssueDownloadProgressBar(position, progress, downloadedBytes)
                    if (percent == 100) {
                        trackTuloEvent(TuloEvent.EPAPERDOWNLOADED.event, edition.id)
                    }
                }

                override fun editionDidFailDownload(edition: Edition, exception: Exception?) {
                    Timber.d("richie download failed")
                    progressTracker[edition] = CustomAdapter.IssueViewModel(false, -1, false)
                    downloads.remove(edition)
                    // -0.1 gives a label of -10, which takes the non-positive branch and hides the
                    // percentage frame.
                    updateIssueDownloadProgressBar(position, -0.1f, 0L)
                    updateIssuePrepareProgressBar(false, position)
                    // The prepare bar update sets the processing label; the edition that failed
                    // shows the download label again.
                    (binding.issuesGrid.findViewHolderForAdapterPosition(position) as CustomAdapter.ViewHolder?)?.button?.text =
                        getString(R.string.txt_download)
                    // Retries at most once per set flag: the flag is cleared before downloadIssue
                    // runs again, so a second failure shows the toast instead of looping.
                    if(richieEditionsManager.retryDownloadForEntitlementsExpired == true){
                        Timber.d("richie retrying download")
                        richieEditionsManager.retryDownloadForEntitlementsExpired = false
                        downloadIssue(edition,position)
                    }else{
                        Timber.d(exception?.stackTraceToString())
                        val message = exception?.message ?: "unknown error downloading issue"
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    }
                }

                @Deprecated(message = "Use editionDidFailDownload instead.")
                override fun editionDidFailWithNoEntitlements(edition: Edition) {
                }

                override fun editionDidDownload(edition: Edition) {

                    // Marks the edition idle and hands it to the data provider with the configured
                    // download limit.
                    progressTracker[edition] = CustomAdapter.IssueViewModel(false, -1, false)
                    editionsDataProvider.updateDownloadedEditionsList(richieEditionsManager, richieConfig, richieEditionsProvider.downloadLimit, edition)
                    // Auto-opens only when this is the sole tracked edition. Finished entries stay
                    // until purgeTracker finds everything idle, so while another download runs,
                    // size exceeds 1 and nothing opens by itself.
                    if (progressTracker.size == 1) {
                        openIssue(edition, position)
                    }
                    downloads.remove(edition)
                    purgeTracker()
                }
            })
        if (download != null) {
            downloads[issue] = download
            progressTracker[issue] = CustomAdapter.IssueViewModel(true, 0, false)
        }
    }

    /**
     * Works only on a view holder currently laid out; off-screen positions are skipped and show
     * the state the adapter reads from progressTracker when rebound.
     */
    private fun updateIssueDownloadProgressBar(
        position: Int,
        progress: Float,
        downloadedBytes: Long
    ) {
        val findViewHolderForAdapterPosition =
            binding.issuesGrid.findViewHolderForAdapterPosition(position)
        if (findViewHolderForAdapterPosition != null) {
            // Example: progress 0.5 with 12,900,000 bytes shows "50%", tabs, then "12MB", because
            // the integer divisions floor 12.3 to 12.
            val downloadLabel = (progress * 100).toInt()
            if (downloadLabel > 0) {
                (findViewHolderForAdapterPosition as CustomAdapter.ViewHolder).downloadProgressBar?.visibility =
                    View.VISIBLE
                findViewHolderForAdapterPosition.downloadProgressBar?.progress = downloadLabel
                findViewHolderForAdapterPosition.framePercentage.visibility = View.VISIBLE
                findViewHolderForAdapterPosition.tvDownloadPercentage.text =
                    "$downloadLabel%" + "\t\t\t" + downloadedBytes / 1024 / 1024 + "MB"
                // At 100% the bar and percentage frame are hidden and the button reads as
                // downloaded.
                if (downloadLabel == 100) {
                    findViewHolderForAdapterPosition.downloadProgressBar?.visibility = View.GONE
                    findViewHolderForAdapterPosition.framePercentage.visibility = View.GONE
                    findViewHolderForAdapterPosition.button.text =
                        getString(R.string.txt_epaper_downloaded)
                }
            } else {
                (findViewHolderForAdapterPosition as CustomAdapter.ViewHolder).framePercentage.visibility =
                    View.GONE
            }
        }

    }

    /**
     * Shows or hides the spinner, but sets the processing label in both cases; callers that need
     * another label must set it afterwards.
     */
    private fun updateIssuePrepareProgressBar(updating: Boolean, position: Int) {
        val findViewHolderForAdapterPosition =
            binding.issuesGrid.findViewHolderForAdapterPosition(position)
        if (findViewHolderForAdapterPosition != null) {
            if (updating) {
                (findViewHolderForAdapterPosition as CustomAdapter.ViewHolder).prepareProgressBar?.visibility =
                    View.VISIBLE
            } else {

                (findViewHolderForAdapterPosition as CustomAdapter.ViewHolder).prepareProgressBar?.visibility =
                    View.GONE
            }
            (findViewHolderForAdapterPosition as CustomAdapter.ViewHolder).button.text =
                getString(R.string.txt_epaper_processing)
        }
    }

    /**
     * Callback for the subscribed feed-update event from refreshEpaper.
     */
    override fun updateAdapter(eventType: String?) {
        Log.d("Richi", "updateAdapter called")
        setEditions()
    }

    /**
     * Stops the pull-to-refresh indicator first, so the indicator clears even before the rebuilt
     * list arrives.
     */
    private fun setEditions() {
        if (binding.swipeRefreshLayout.isRefreshing) {
            binding.swipeRefreshLayout.isRefreshing = false
        }
        // The list is built off the main thread. Adapter and views are then updated on the main
        // thread, where views may be touched; both are cancelled with the fragment's view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            val editions = editionsDataProvider.getEditionsInfoList(richieEditionsManager, richieConfig)
            launch(Dispatchers.Main) {
                adapter?.setEditions(editions)
                binding.issuesLoadingProgress.visibility = View.GONE
                // Runs after the adapter has the new list, because the empty-state check reads
                // adapter.list.size.
                showNoDownloadEpaperView()

            }
        }
    }


    // Clears the tracker once no edition is downloading or being processed
    private fun purgeTracker() {
        // Failed and finished entries (both flags false) count as clear. An empty tracker also
        // passes all(), so the clear then does nothing.
        val allClear = progressTracker.entries.map { it.value }
            .all { !it.isProcessing && !it.isDownloading }
        if (allClear) {
            progressTracker.clear()
        }
    }

    override fun onAppBarPressed() {
    }

    /**
     * Returns false so the back press is not consumed here.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    override fun shouldDisplayToolbar(): Boolean {
        return true
    }

    override fun onStop() {
        super.onStop()
        richieEditionsManager.unSubscribe(RichieEditionsEventManager.EVENT_TYPE_UPDATE_FEED, this@RichieEditionsFragment)
    }

    /**
     * Adapter item taps in the DOWNLOADED grid arrive here as positions.
     */
    override fun onClick(position: Int) {
        selectDisSelectViewOnPosition(binding.issuesGrid, position)
    }

    override fun onDeleteItem() {
        showNoDownloadEpaperView()
    }

    private fun selectDisSelectViewOnPosition(issuesGrid: RecyclerView, position: Int) {
        val findViewHolderForAdapterPosition =
            issuesGrid.findViewHolderForAdapterPosition(position)
        val items = adapter?.list!!
        // A hidden Remove button means the toolbar is in selection mode; otherwise the tap acts
        // like a normal issue tap.
        if (binding.tvRemove.visibility == View.GONE) {
            // Selection mode: toggle the edition in the delete selection
            if (richieEditionsManager.selectedDownloadedEditions.contains(items[position].id)) {
                richieEditionsManager.selectedDownloadedEditions.remove(items[position].id)
                (findViewHolderForAdapterPosition as CustomAdapter.ViewHolder).frameGradient.visibility =
                    View.GONE
                // Delete is disabled on every removal and then re-enabled below if anything is
                // still selected, so it ends up enabled exactly when the selection is non-empty.
                binding.tvDelete.isEnabled = false
                binding.tvDelete.isClickable = false
                binding.tvDelete.setTextColor(Color.GRAY)
            } else if (!richieEditionsManager.selectedDownloadedEditions.contains(items[position].id)) {
                richieEditionsManager.selectedDownloadedEditions.add(items[position].id)
                (findViewHolderForAdapterPosition as CustomAdapter.ViewHolder).frameGradient.visibility =
                    View.VISIBLE
            }
            if (richieEditionsManager.selectedDownloadedEditions.isNotEmpty()) {
                binding.tvDelete.isEnabled = true
                binding.tvDelete.isClickable = true
                binding.tvDelete.setTextColor(Color.RED)
            }
        } else {
            onIssueSelected(items[position], position)
        }

    }

    /**
     * DOWNLOADED: an empty list shows the no-downloads message and disables Remove, while a
     * non-empty list enables Remove in blue. PRODUCTS: an empty list hides the grid behind the
     * no-epaper message. Other types change nothing.
     */
    fun showNoDownloadEpaperView() {
        if (richieConfig.type == ProductType.DOWNLOADED.tag) {
            binding.tvNoDownload.text =
                getString(R.string.txt_no_downloaded_epaper_found)
            if (adapter!!.list.size == 0) {
                binding.tvRemove.isClickable = false
                binding.tvRemove.isEnabled = false
                binding.tvRemove.isLongClickable = false
                binding?.tvNoDownload?.visibility = View.VISIBLE
                binding?.tvRemove?.setTextColor(Color.GRAY)
            } else {
                binding.tvRemove.isClickable = true
                binding.tvRemove.isEnabled = true
                binding.tvRemove.isLongClickable = true
                binding?.tvNoDownload?.visibility = View.GONE
                binding?.tvRemove?.setTextColor(Color.BLUE)
            }
        } else if (richieConfig.type == ProductType.PRODUCTS.tag) {
            binding?.tvNoDownload?.text =
                getString(R.string.txt_no_epaper_found)
            if (adapter!!.list.size == 0) {
                binding?.tvNoDownload?.visibility = View.VISIBLE
                binding?.issuesGrid?.visibility = View.GONE

            } else {
                binding?.tvNoDownload?.visibility = View.GONE
                binding?.issuesGrid?.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Compares by id against the provider's full downloaded list, so each call walks that list;
     * editions are matched even if they are different Edition objects.
     */
    private fun isIssueDownloaded(issue: Edition): Boolean {
        return richieEditionsManager.editionsInstance.downloadedEditionsProvider.downloadedEditions()
            .map { it.id }.contains(issue.id)
    }
}
