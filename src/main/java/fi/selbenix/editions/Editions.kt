/*
 * Sets up the editions SDK entry point in two stages. Construction wires storage, shared
 * networking, preferences, the app config updater and the providers that need no remote config.
 * initialize() then fetches the app config and builds the catalog-backed providers, the ad
 * manager, entitlements, the Maggio reader and the issue downloader. The outcome flows through
 * SingleSubjects: one in-flight subject is shared by overlapping initialize() calls, and
 * isInitCompleted releases updateFeed() callers. editionProvider, editionProductsProvider and the
 * updaters are lateinit and assigned only during a successful initialize(), so reading them
 * earlier throws.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UiThreadTokenProvider
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class Editions {
    /**
     * File-system work (on-disk editions, disk usage) runs on this executor, while
     * backgroundExecutor goes to the entitlements setup.
     */
    private val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor
    internal val backgroundExecutor: Executor = ExecutorPool.cpuExecutor
    internal val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    /**
     * Gets its value only at the very end of a successful initialization. initialize() checks it
     * to refuse a second run, and updateFeed() waits on it. After a failed run it stays empty, so
     * pending updateFeed() calls keep waiting until a later run succeeds.
     */
    internal val isInitCompleted: SingleSubject<Unit> = SingleSubject.create<Unit>()
    /**
     * Non-null only while an initialization is running. It is cleared by doFinally once the
     * subject emits, so a failed run can be started again.
     */
    private var initSubject: SingleSubject<Boolean>? = null

    /**
     * Used only to build the AppConfigUpdater.
     */
    private var appId: String
    internal lateinit var tokenProvider: TokenProvider
    private var analyticsListener: AnalyticsListener? = null
    /**
     * Set only by the Application constructor. It is needed to create an AdManager during
     * initialization and to look up the ConnectivityManager for cover loading.
     */
    internal var application: Application? = null
    internal lateinit var context: Context
    internal lateinit var appdataNetworking: IAppdataNetworking
    private lateinit var configuration: EditionsConfiguration
    internal lateinit var appconfigStore: AppconfigStore<EditionsConfig>
    internal lateinit var editionUpdater: EditionUpdater
    internal lateinit var onDiskEditionsProvider: OnDiskEditionsProvider
    internal lateinit var preferences: SharedPreferences
    private lateinit var issuesEtagStore: IssuesEtagStore
    private lateinit var issuesHashStore: IssuesHashStore
    /**
     * Either given by the Context constructor or created during initialization from the
     * appconfig's richieAppId. It remains set even if a later step fails, so a retry skips
     * creating it again.
     */
    internal var adManager: AdManager? = null
    internal lateinit var onDiskEditionsUpdater: OnDiskEditionsUpdater
    private lateinit var appConfigUpdater: AppConfigUpdater<EditionsConfig>

    /**
     * These seven providers are all public. The first, second, fourth and fifth are assigned in
     * init() and usable right after construction. The rest are assigned only once initialize()
     * reaches them.
     */
    public lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set
    public lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set
    public lateinit var editionCoverProvider: EditionCoverProvider
        private set
    public lateinit var editionPresenter: EditionPresenter
        private set
    public lateinit var editionProvider: EditionProvider
        private set
    public lateinit var editionProductsProvider: EditionProductsProvider
        private set
    public lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider
        private set

    /**
     * Application variant: no AdManager is passed in, so initialization creates one. That requires
     * the appconfig to carry a richieAppId.
     */
    public constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
    ) {
        this.appId = appId
        // The caller's token provider is wrapped in UiThreadTokenProvider, and the wrapper is also
        // what JwtTokenProvider receives later.
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = application
        this.context = application.applicationContext
        this.configuration = configuration
        init()
    }

    /**
     * Context variant: application stays null, so no AdManager is ever created and the supplied
     * one is used. Cover loading also treats the internet as always available.
     */
    public constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
    ) {
        this.appId = appId
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = null
        this.context = context
        this.adManager = adManager
        this.configuration = configuration
        init()
    }

    private fun init() {
        // Installed before any Rx work is set up in the steps below.
        RxJavaUtils.setUndeliverableExceptionHandler()

        // Storage is fixed to INTERNAL. The same lambda feeds the on-disk provider and the disk
        // usage provider, so both measure the same location.
        val storageLocationProvider = { StorageOption.INTERNAL }
        onDiskEditionsProvider =
            OnDiskEditionsProvider(context, mainThreadExecutor, fsBackgroundExecutor, storageLocationProvider)

        // Does nothing when no analytics listener was passed.
        configureAnalytics()

        // The networking instance is kept process-wide in EditionsStaticProvider. The first
        // Editions instance creates it, using its AdManager's networking if one was given. Later
        // instances reuse it as-is, so their own AdManager and the 20-download limit do not apply
        // again.
        val appdataNetworking = EditionsStaticProvider.appdataNetworking.let {
            if (it.isSet()) {
                it.get() as IAppdataNetworking
            } else {
                val appdataNetworking =
                    (adManager?.let { adManager ->
                        AdsPrivateApi.appdataNetworking(adManager)
                    } ?: AppdataNetworkingPrivateApi.createAppdataNetworking(context)).also {
                        it.setMaxConcurrentDownloads(20)
                    }

                it.set(appdataNetworking)
                appdataNetworking
            }
        }
        // This one instance is also passed twice to AppConfigUpdater, serving both networking
        // parameters.
        this.appdataNetworking = appdataNetworking

        // The etag and hash stores share the legacy preferences. The app config gets its own
        // private preferences file below.
        this.preferences = AndroidVersionUtils.legacyPreferences(context)
        this.issuesEtagStore = IssuesEtagStore(preferences)
        this.issuesHashStore = IssuesHashStore(preferences)
        val appConfigSharedPrefs = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        this.appconfigStore = AppconfigStore(EditionsConfig::class.java, appConfigSharedPrefs)

        this.appConfigUpdater =
            AppConfigUpdater(
                context,
                appId,
                appdataNetworking,
                appdataNetworking,
                appconfigStore,
                appConfigSharedPrefs,
                NetworkStateProvider(context),
            )

        this.downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)
        // Cover loading needs to know connectivity and local state, which are supplied as lambdas
        // evaluated on each request.
        this.editionCoverProvider =
            EditionCoverProviderImpl(
                appdataNetworking = appdataNetworking,
                context = context,
                isInternetAvailable = {
                    val connectivityManager = application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    if (connectivityManager != null) {
                        AndroidVersionUtils.isInternetConnectionAvailable(connectivityManager)
                    } else {
                        true
                    }
                },
                isIssueDownloaded = { editionId ->
                    downloadedEditionsProvider.downloadedEditions().map { it.id }.contains(editionId)
                },
            )
        this.editionPresenter =
            EditionPresenterImpl(
                context,
                onDiskEditionsProvider,
                downloadedEditionsProvider,
            )
        // The presenter and manager built here are later cast to their Impl types for
        // OnDiskEditionsUpdater. Those casts hold because init() always assigns these exact
        // classes.
        this.downloadedEditionsManager =
            DownloadedEditionsManagerImpl(
                context,
                downloadedEditionsProvider,
                mainThreadExecutor,
            )
        this.editionsDiskUsageProvider =
            EditionsDiskUsageProviderImpl(
                context,
                storageLocationProvider,
                mainThreadExecutor,
                fsBackgroundExecutor,
            )
    }

    /**
     * The downloader's config provider reads this field on every issueMaxZoomFactor() call. A new
     * configuration therefore takes effect even after initialization.
     */
    public fun setConfiguration(configuration: EditionsConfiguration) {
        this.configuration = configuration
    }

    /**
     * A repeat call after success only logs a warning and never invokes completion. Otherwise
     * completion receives false on any failed initialization step and true on success.
     */
    public fun initialize(completion: (Boolean) -> Unit) {
        if (isInitCompleted.hasValue()) {
            Log.warn {
                "Editions has already been initialized."
            }
            return
        }

        // Overlapping calls get the same in-flight subject, so each completion sees the one shared
        // result.
        performInit().subscribeBy(
            onSuccess = { completion(it) },
        )
    }

    private fun performInit(): SingleSubject<Boolean> {
        // Reusing the pending subject keeps two app config fetches and two setups from running
        // side by side.
        initSubject?.let { existing ->
            return existing
        }

        val subject = SingleSubject.create<Boolean>()

        // Everything below waits for the config refresh callback and runs in the main scope. It
        // reads the config from appconfigStore instead of from the callback, so a null stored
        // config fails initialization.
        appConfigUpdater.updateAppConfig {
            Scopes.main.launch {
                val appconfig = appconfigStore.appconfig
                if (appconfig == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    subject.onSuccess(false)
                    return@launch
                }

                // Runs before the catalog provider is built. Issue lists now come from SQLite
                // databases, so the old JSON catalog files are removed first.
                deleteJsonCatalogs()

                // Refreshed after the cleanup, before the updaters that read on-disk editions are
                // created.
                onDiskEditionsProvider.refresh()

                // Null when the appconfig lacks the list URL template or orgs, or the database
                // directory is unavailable.
                val editionListProvider = configureEditionsListProvider(appconfig, appdataNetworking)
                if (editionListProvider == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    subject.onSuccess(false)
                    return@launch
                }
                // Assigned before isInitCompleted emits, so updateFeed(), which waits on that
                // signal, always finds it set.
                editionUpdater =
                    EditionUpdater(
                        editionListProvider = editionListProvider,
                        editionsProvider = onDiskEditionsProvider,
                    )

                this@Editions.editionProvider =
                    EditionProviderImpl(
                        staticEditionListProvider = editionListProvider,
                    )
                this@Editions.editionProductsProvider =
                    EditionProductsProviderImpl(
                        staticEditionListProvider = editionListProvider,
                    )

                this@Editions.onDiskEditionsUpdater =
                    OnDiskEditionsUpdater(
                        editionListProvider = editionListProvider,
                        onDiskEditionsProvider = onDiskEditionsProvider,
                        downloadedEditionsManager = downloadedEditionsManager as DownloadedEditionsManagerImpl,
                        editionPresenter = editionPresenter as EditionPresenterImpl,
                    )

                // Created only when none was passed and an Application exists. With the Context
                // constructor the AdManager is always present, so this block is skipped.
                if (adManager == null) {
                    adManager =
                        this@Editions.application?.let {
                            val richieAppId = appconfig.richieAppId
                            if (richieAppId == null) {
                                RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                                subject.onSuccess(false)
                                return@launch
                            } else {
                                // createAdManager may return null. In that case the check below
                                // fails the initialization with the "Unable to create AdManager"
                                // breadcrumb.
                                AdsPrivateApi.createAdManager(it, richieAppId, StorageOption.INTERNAL, appdataNetworking, true)
                                    ?.apply {
                                        setUsesSlotAds()
                                    }
                            }
                        }
                }
                // The holder must be configured before configureMaggio(), which reads
                // AdManagerHolder.adManager().
                adManager?.also {
                    AdManagerHolder.configure(it)
                } ?: run {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Unable to create AdManager.")
                    subject.onSuccess(false)
                    return@launch
                }

                // When serverName is absent, DistUrlProvider is left untouched and the
                // entitlements are set up with useDistEntitlementsProvider false.
                appconfig.serverName?.let {
                    DistUrlProvider.configure(it)
                }

                // Only networking, JWTs from the wrapped token provider, preferences, executors
                // and the issue metadata URL are supplied. Every other hook is passed as null.
                DistEntitlementsInitializer.configure(
                    publisherDataStore = null,
                    issuesJsonAlertConfigurationStore = null,
                    httpAuthorizationProvider = { null },
                    maggioTokenProvider = { null },
                    onClearAuthorization = null,
                    onTokenAuthorizationReceived = null,
                    notificationTypeProvider = null,
                    analyticsAttributesHandler = null,
                    iapTokenProvider = null,
                    appdataNetworking = appdataNetworking,
                    jwtProvider =
                        JwtTokenProvider(
                            tokenProvider = tokenProvider,
                        ),
                    sharedPreferences = preferences,
                    context = context,
                    mainThreadExecutor = mainThreadExecutor,
                    backgroundExecutor = backgroundExecutor,
                    downloadInfoUrl = appconfig.editionsIssueMetadataUrl,
                    useDistEntitlementsProvider = appconfig.serverName != null,
                )

                this@Editions.configureMaggio(
                    epaperAdPlacementMode = appconfig.epaperAdPlacementMode.getEpaperAdPlacementMode(),
                    enableCrosswords = appconfig.enableCrosswords ?: false,
                )

                // An empty object, so every callback keeps the interface's default behaviour. The
                // errorHandler below likewise drops download errors.
                val eventListener = object : IssueDownloader.EventListener {}

                IssueDownloader.configure(
                    context = context,
                    storageOption = StorageOption.INTERNAL,
                    configProvider =
                        object : IssueDownloader.ConfigProvider {
                            override fun issueMaxZoomFactor(): Float {
                                return configuration.maxZoomFactor
                            }

                            override fun dataEncryptionKey(): String? {
                                return appconfig.key
                            }

                            override fun dataEncryptionIv(): String? {
                                return appconfig.iv
                            }

                            override fun isDebug(): Boolean {
                                return false
                            }
                        },
                    eventListener = eventListener,
                    errorHandler = { _, _ -> },
                    maggioConfigurator = { },
                    issueContentProvider = onDiskEditionsProvider,
                )

                // Emitted before the result subject, so completion callbacks and updateFeed() both
                // see initialization as finished when they run.
                isInitCompleted.onSuccess(Unit)
                subject.onSuccess(true)
            }
        }
        // Stored after updateAppConfig is called, so a second call arriving meanwhile reuses this
        // subject.
        initSubject = subject

        // This internal subscription drives the cleanup even if no caller subscribes. Once the
        // subject emits, initSubject returns to null.
        subject.doFinally {
            initSubject = null
        }.subscribe()

        return subject
    }

    /**
     * Waits for initialization, or runs at once if it has already succeeded. Completion is always
     * passed true once the editions update finishes.
     */
    public fun updateFeed(completion: (Boolean) -> Unit) {
        isInitCompleted.subscribeBy(onSuccess = {
            editionUpdater.updateEditions {
                completion(true)
            }
        })
    }

    /**
     * Needs AdManagerHolder to be configured first. The non-null assertion on the display throws
     * when AndroidVersionUtils.display returns null.
     */
    internal fun configureMaggio(
        epaperAdPlacementMode: EpaperAdPlacementMode,
        enableCrosswords: Boolean,
    ) {
        Maggio.configureInstance(
            AdManagerHolder.adManager(),
            AndroidVersionUtils.display(context)!!,
            context,
        )
        // Only DYNAMIC turns on preplaced ads mode, and every other placement mode turns it off.
        MaggioPrivateApi.injectPreplacedAdsMode(
            Maggio.getInstance(),
            epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC,
        )
        MaggioPrivateApi.injectEnableCrosswords(
            Maggio.getInstance(),
            enableCrosswords,
        )
    }

    /**
     * The early return means the listener is non-null where it is asserted below.
     */
    private fun configureAnalytics() {
        analyticsListener ?: return

        AnalyticsEventWriter.configure(
            shouldReportExceptions = true,
            analyticsSink = EventSink(analyticsListener!!),
            encodeProductId = null,
        )
    }

    /**
     * Returns null if any of its three inputs is missing, which makes performInit() report
     * failure. The catalog URL is derived from the JSON template. For example, a template ending
     * in "{org}/issues.json" becomes "{org}/issues.sqlite3". Every ".json" in the string is
     * replaced, not just the last one.
     */
    internal fun configureEditionsListProvider(
        appConfig: EditionsConfig,
        appdataNetworking: IAppdataNetworking,
    ): EditionsDatabaseListProvider? {
        val editionsIssueListUrlTemplate = appConfig.editionsIssueListUrlTemplate ?: return null
        val editionOrgs = appConfig.editionsOrgs ?: return null
        val databaseDir = DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL) ?: return null

        return EditionsDatabaseListProvider(
            catalogsDBPath = databaseDir.absolutePath,
            editionsIssueListUrlTemplate = editionsIssueListUrlTemplate.replace(".json", ".sqlite3"),
            editionOrgs = editionOrgs.toList(),
            downloadQueue = appdataNetworking,
        )
    }

    /**
     * Runs on the file-system coroutine context. It finds the directory that holds the issues JSON
     * file and deletes every file there whose name ends in "issues.json". A missing path, an
     * unreadable directory and failed deletions all leave it quietly doing nothing.
     */
    internal suspend fun deleteJsonCatalogs() {
        withContext(CoroutineContexts.fs) {
            try {
                val catalogDirPath: String? = DataStorage.issuesJsonFile(context, StorageOption.INTERNAL)?.parent
                if (catalogDirPath != null) {
                    val catalogDir = File(catalogDirPath)
                    catalogDir
                        .listFiles()
                        ?.filter { it.name.endsWith("issues.json") }
                        ?.forEach { file -> file.delete() }
                }
            } catch (e: Exception) {
                // Removing old JSON catalogs is only cleanup, so failures are ignored.
            }
        }
    }
}
