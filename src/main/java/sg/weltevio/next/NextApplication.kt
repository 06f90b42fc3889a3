/*
 * Builds the app's process-wide objects at startup and keeps them in fields for the rest of the
 * app to read: local stores, a Room database, API clients from NetworkModule and the repositories
 * built on them. Crash diagnostics are set up in attachBaseContext, before onCreate, so the
 * diagnostics store exists for the uncaught-exception handler and for NetworkModule from the
 * earliest point. The ad SDK and the realtime stream start only after privacy consent, either at
 * launch for returning users or through acceptPrivacyConsent. A process lifecycle observer gates
 * the splash ad and refreshes ad config on foreground, and flushes ad stats and pull signals on
 * background. The class also supplies Coil's app-wide ImageLoader.
 */
package sg.weltevio.next

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import sg.weltevio.next.ads.AdTracker
import sg.weltevio.next.ads.AppForegroundActivity
import sg.weltevio.next.ads.PangleAdManager
import sg.weltevio.next.ads.SplashAdGate
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.AdGateStateStore
import sg.weltevio.next.data.local.AppDatabase
import sg.weltevio.next.data.local.AppPopupStore
import sg.weltevio.next.data.local.ChatDraftStore
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.data.local.FeedbackClientContextFactory
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.local.FeedbackTurnOutbox
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.HomeUsageHelpStore
import sg.weltevio.next.data.local.MIGRATION_33_34
import sg.weltevio.next.data.local.MIGRATION_34_35
import sg.weltevio.next.data.local.MIGRATION_35_36
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.local.ProductAssistantChatStore
import sg.weltevio.next.data.local.ProductAssistantQuickContentStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.payment.PaymentGateway
import sg.weltevio.next.data.payment.PaymentSessionStore
import sg.weltevio.next.data.payment.WechatPayManager
import sg.weltevio.next.data.repository.AdConfigRepository
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.CommerceRepository
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.data.repository.ProductFeedbackRepository
import sg.weltevio.next.data.repository.PushRepository
import sg.weltevio.next.data.repository.SSEManager
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.data.repository.createDiaryDraftSyncCoordinator
import sg.weltevio.next.pull.PullSignalUploader
import sg.weltevio.next.push.PushManager
import sg.weltevio.next.ui.screens.onboarding.OnboardingRepository
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

/**
 * Implementing ImageLoaderFactory lets Coil ask this Application for its shared loader through
 * newImageLoader.
 */
class NextApplication : Application(), ImageLoaderFactory {

    /**
     * SupervisorJob keeps one failing child, such as an ad refresh, from cancelling the other jobs
     * in this scope. Work runs on Dispatchers.Default unless a launch names another dispatcher.
     * Nothing in this class cancels the scope, so it lives as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * These lateinit fields are assigned in onCreate, except feedbackDiagnosticsStore, which
     * attachBaseContext sets. Reading any of them before that point throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userStore: UserStore
    lateinit var authRepository: AuthRepository
    lateinit var diaryRepository: DiaryRepository
    lateinit var diaryDraftSyncCoordinator: DiaryDraftSyncCoordinator
    lateinit var chatRepository: ChatRepository
    lateinit var productFeedbackRepository: ProductFeedbackRepository
    lateinit var feedbackTurnOutbox: FeedbackTurnOutbox
    lateinit var feedbackDiagnosticsStore: FeedbackDiagnosticsStore
    lateinit var friendRepository: FriendRepository
    lateinit var pushRepository: PushRepository
    lateinit var sseManager: SSEManager
    lateinit var stickerRepository: StickerRepository
    lateinit var onboardingRepository: OnboardingRepository
    lateinit var adConfigRepository: AdConfigRepository
    lateinit var commerceRepository: CommerceRepository
    lateinit var paymentSessionStore: PaymentSessionStore
    lateinit var paymentGateway: PaymentGateway
    lateinit var database: AppDatabase
    lateinit var pullSignalUploader: PullSignalUploader

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // The store is created here rather than in onCreate because the crash handler installed
        // next and NetworkModule both reference it. If the handler were installed first, a crash
        // would read an unset lateinit field.
        feedbackDiagnosticsStore = FeedbackDiagnosticsStore(this)
        NetworkModule.feedbackDiagnostics = feedbackDiagnosticsStore
        installCrashDiagnosticsHandler()
    }

    override fun onCreate() {
        super.onCreate()
        // This runs first so that the onStart observer below can ask which activity came to the
        // front.
        AppForegroundActivity.install(this)

        userStore = UserStore(this)
        // Recovering system exits does disk work, so it runs on IO instead of blocking onCreate.
        appScope.launch(Dispatchers.IO) {
            feedbackDiagnosticsStore.recoverSystemExits(this@NextApplication)
        }
        // This keeps the crash record's account in step with the signed-in user.
        // distinctUntilChanged skips repeats of the same id. runCatching stops a failed update
        // from ending the collection.
        appScope.launch(Dispatchers.IO) {
            userStore.userOid
                .distinctUntilChanged()
                .collect { userOid ->
                    runCatching { feedbackDiagnosticsStore.updateCrashAccount(userOid) }
                }
        }
        feedbackTurnOutbox = FeedbackTurnOutbox(this)
        val productAssistantStore = ProductAssistantChatStore(this)
        // PrivacyConsentStore is initialised here, before its hasAccepted value is read further
        // down in onCreate.
        PrivacyConsentStore.init(this)
        ThemeStore.init(this)
        HomeModeStore.init(this)
        HomeUsageHelpStore.init(this)
        OnboardingStore.init(this)
        ChatOnboardingStore.init(this)
        AppPopupStore.init(this)
        AdConfigStore.init(this)
        AdGateStateStore.init(this)
        paymentSessionStore = PaymentSessionStore(this)
        paymentGateway = WechatPayManager(this, paymentSessionStore)

        // This opens "next_db". Upgrades from 33 to 34, 34 to 35 and 35 to 36 keep their data. Any
        // version change without a registered migration drops and recreates the tables, which
        // loses local data.
        database = Room.databaseBuilder(
            this, AppDatabase::class.java, "next_db"
        )
            .addMigrations(MIGRATION_33_34, MIGRATION_34_35, MIGRATION_35_36)
            .fallbackToDestructiveMigration()
            .build()

        val authApi = NetworkModule.provideAuthApi(userStore)
        onboardingRepository = OnboardingRepository(NetworkModule.provideOnboardingApi(userStore))
        OnboardingTour.setRepository(onboardingRepository)
        // runBlocking blocks the calling thread until userStore emits its first token value. A
        // call from the main thread stalls the UI for that read.
        OnboardingTour.setTokenProvider { runBlocking { userStore.authToken.first() } }
        val userMediaApi = NetworkModule.provideUserMediaApi(userStore)
        val diaryApi = NetworkModule.provideDiaryApi(userStore)
        val diaryMediaApi = NetworkModule.provideDiaryMediaApi(userStore)
        val chatApi = NetworkModule.provideChatApi(userStore)
        val unifiedFeedbackApi = NetworkModule.provideProductFeedbackApi(userStore)
        val friendApi = NetworkModule.provideFriendApi(userStore)
        val pushApi = NetworkModule.providePushApi(userStore)
        val stickerApi = NetworkModule.provideStickerApi(userStore)
        val adsApi = NetworkModule.provideAdsApi(userStore)
        val commerceApi = NetworkModule.provideCommerceApi(userStore)

        // Pull events are sent through diaryApi.reportPullEvents. Upload failures are logged as
        // warnings under the "PullSignals" tag.
        pullSignalUploader = PullSignalUploader(
            scope = appScope,
            transport = diaryApi::reportPullEvents,
            onLog = { message, throwable -> Log.w("PullSignals", message, throwable) },
        )

        // sseManager is built before DiaryRepository because the repository takes it as a
        // constructor argument.
        sseManager = SSEManager(userStore)
        diaryRepository = DiaryRepository(
            this, diaryApi, diaryMediaApi,
            database.diaryDao(), database.momentDao(),
            userStore, sseManager,
        )
        diaryDraftSyncCoordinator = this.createDiaryDraftSyncCoordinator(diaryRepository, userStore)

        chatRepository = ChatRepository(
            chatApi,
            database.chatListDao(),
            database.chatDictionaryDao(),
            database.cachedChatMessageDao(),
            database.friendUpdateDao(),
            userStore,
            ChatDraftStore(this),
            productAssistantStore,
            feedbackDiagnosticsStore,
        )
        // The lambdas below read fields only when AuthRepository calls them, not now. That is why
        // stickerRepository and pullSignalUploader can be assigned after this point.
        authRepository = AuthRepository(
            authApi = authApi,
            userMediaApi = userMediaApi,
            userStore = userStore,
            diaryRepository = diaryRepository,
            clearLocalAccountState = { userOid ->
                runCatching { feedbackDiagnosticsStore.updateCrashAccount(null) }
                runCatching { chatRepository.clearAccountMemoryState() }
                runCatching {
                    // A null or blank userOid clears the outbox and assistant chat for every user.
                    // Otherwise only that user's entries are removed. Each clearing step in this
                    // lambda has its own runCatching, so one failing step does not skip the rest.
                    if (userOid.isNullOrBlank()) {
                        feedbackTurnOutbox.clearAll()
                        productAssistantStore.clearAll()
                    } else {
                        feedbackTurnOutbox.clearUser(userOid)
                        productAssistantStore.clearUser(userOid)
                    }
                }
                runCatching { feedbackDiagnosticsStore.clear() }
                runCatching { pullSignalUploader.clear() }
                runCatching { stickerRepository.clear() }
                runCatching { sseManager.disconnect() }
            },
            activateAccount = { userOid ->
                runCatching { feedbackDiagnosticsStore.updateCrashAccount(userOid) }
                chatRepository.activateAccountMemoryState(userOid)
                connectRealtime()
            },
            recordLogoutDiagnostic = { name, result ->
                feedbackDiagnosticsStore.record(
                    "action",
                    name,
                    result,
                    mapOf("endpoint" to "/api/v1/auth/logout/"),
                )
            },
        )

        // storeFlavorProvider reads userStore.storeFlavor each time it is called, not once at
        // construction.
        productFeedbackRepository = ProductFeedbackRepository(
            api = unifiedFeedbackApi,
            userStore = userStore,
            chatRepository = chatRepository,
            clientContextFactory = FeedbackClientContextFactory(
                diagnosticsStore = feedbackDiagnosticsStore,
                storeFlavorProvider = { userStore.storeFlavor },
            ),
            diagnosticsStore = feedbackDiagnosticsStore,
            assistantChatStore = productAssistantStore,
            quickContentStore = ProductAssistantQuickContentStore(this),
        )

        friendRepository = FriendRepository(friendApi, userStore)
        pushRepository = PushRepository(pushApi)
        commerceRepository = CommerceRepository(commerceApi)
        stickerRepository = StickerRepository(stickerApi, this)
        adConfigRepository = AdConfigRepository(adsApi)
        // AdTracker is initialised whether or not consent has been given.
        AdTracker.init(this, adsApi, userStore, appScope)
        // Ad config refresh runs only after privacy consent is accepted.
        if (PrivacyConsentStore.hasAccepted.value) {
            // Refresh ad config only for logged-in sessions.
            appScope.launch {
                // first() waits for the first token emission. A null or empty token means no
                // session, so the refresh is skipped.
                val token = userStore.authToken.first()
                if (!token.isNullOrEmpty()) adConfigRepository.refresh()
            }
        }
        // This is the launch path for users who consented earlier. Users who consent later get the
        // same init-then-start pair from acceptPrivacyConsent.
        if (PrivacyConsentStore.hasAccepted.value) {
            // Returning users who already consented still need ads booted.
            PangleAdManager.init(this)
            PangleAdManager.start(this)
        }

        // Push initialisation runs on every launch, independent of consent. acceptPrivacyConsent
        // calls it again and adds onLoggedIn.
        appScope.launch {
            PushManager.initialize(this@NextApplication)
        }

        // Foreground/background signals: splash ad gating and ad config refresh
        // on foreground; ad stats flush and pull signal upload on background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Membership suppression is read again on every foreground, so a change in
                // membership applies the next time the app comes back.
                val suppressForMembership = userStore.shouldSuppressAdsForMembership()
                // Only MainActivity draws the splash, so it is asked for only when MainActivity is
                // the activity coming back to the front.
                if (AppForegroundActivity.lastStarted() is MainActivity &&
                    SplashAdGate.requestShow(suppressForMembership, false)
                ) {
                    Log.d("NextApplication", "splash ad enabled (foreground)")
                }
                // Background ad refresh on foregrounding (logged-in users only)
                if (PrivacyConsentStore.hasAccepted.value) {
                    // At launch, a logged-in user's ad config always refreshes. On later
                    // foregrounds it refreshes only through refreshIfStale.
                    appScope.launch {
                        val token = userStore.authToken.first()
                        if (!token.isNullOrEmpty()) adConfigRepository.refreshIfStale()
                    }
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                // On every background, the splash gate is marked first, then ad stats are flushed,
                // then pending pull signals are handed to the uploader.
                SplashAdGate.markAppBackgrounded()
                AdTracker.flush()
                pullSignalUploader.onAppBackground()
            }
        })
    }

    /**
     * Records the user's privacy consent, then starts the ad SDK and
     * initializes push for the logged-in user.
     */
    fun acceptPrivacyConsent() {
        // The early return makes repeated calls no-ops, so the ad SDK is not initialised twice.
        if (PrivacyConsentStore.hasAccepted.value) return  // already done
        PrivacyConsentStore.accept()
        PangleAdManager.init(this)
        PangleAdManager.start(this)
        appScope.launch {
            PushManager.initialize(this@NextApplication)
            PushManager.onLoggedIn(this@NextApplication)
        }
        // Consent is now recorded, so the consent check inside connectRealtime passes.
        connectRealtime()
    }

    /**
     * Opens the real-time stream and refreshes the chat list, as MainActivity.onResume does, once
     * consent is given and a session is active.
     */
    private fun connectRealtime() {
        if (!PrivacyConsentStore.hasAccepted.value) return
        // The stream is opened without checking for a token. Only the chat list refresh below
        // depends on login state.
        sseManager.connect()
        appScope.launch {
            val token = userStore.authToken.first()
            // Youth mode skips the forced chat list refresh even when a token is present.
            if (!token.isNullOrEmpty() && !userStore.youthModeEnabled.first()) {
                chatRepository.getChatsV2(forceRefresh = true)
            }
        }
    }

    /**
     * Records unhandled exceptions into [FeedbackDiagnosticsStore], then
     * chains to the previous default handler. Nothing is installed when
     * there is no previous handler.
     */
    private fun installCrashDiagnosticsHandler() {
        // The elvis return means no handler is installed when the platform reports no default
        // handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { feedbackDiagnosticsStore.recordUnhandledException(throwable) }
            // Chaining keeps the platform's normal crash behaviour after the exception is
            // recorded.
            previous.uncaughtException(thread, throwable)
        }
    }

    /**
     * Image requests go through the OkHttp client that NetworkModule builds for userStore, so they
     * share its configuration.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                // The memory cache is capped at 15% of the memory Coil calculates as available to
                // the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.15)
                    .build()
            }
            .diskCache {
                // The disk cache lives under cacheDir, so the system may clear it when storage
                // runs low.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    // 256 MiB disk cache.
                    .maxSizeBytes(256L * 1024L * 1024L)
                    .build()
            }
            .okHttpClient { NetworkModule.provideOkHttpClient(userStore) }
            // Ignore server `Cache-Control` headers; cached images are reused
            // regardless of what the server says.
            .respectCacheHeaders(false)
            .build()
    }
}
