/*
 * Builds the app's Retrofit service instances and the OkHttp clients behind them. Each provide
 * call creates a new Retrofit and a new OkHttpClient through buildOkHttpClient, pointed at
 * BASE_URL or FILE_BASE_URL; the clients differ only in timeouts. Every client's interceptor adds
 * the saved auth token, unless the request already has an Authorization header, and a User-Agent
 * carrying the store flavor, device model, OS version and a persisted device id. Requests to a
 * fixed set of chat paths also get an X-Request-ID, and their start, outcome and duration are
 * recorded into feedbackDiagnostics when it is set.
 */
package sg.weltevio.next.data.api

import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sg.weltevio.next.data.import_.KehuaImportApi
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.ui.screens.onboarding.OnboardingApi

object NetworkModule {
    /**
     * Marked volatile so a store assigned on one thread is seen by the network threads running
     * interceptors; while it is null, recordChatDiagnostic does nothing.
     */
    @Volatile
    var feedbackDiagnostics: FeedbackDiagnosticsStore? = null
    /** The system property `next.server` (e.g. `http://127.0.0.1:8080/`), when set, serves all three. */
    private val server: String? get() = System.getProperty("next.server")
    /**
     * These getters re-read the system property on each access, but a Retrofit instance keeps the
     * base URL it was built with, so only services created afterwards see a change.
     */
    val BASE_URL get() = server ?: "https://api.service.example/"
    val FILE_BASE_URL get() = server ?: "https://files.service.example/"
    val SSE_BASE_URL get() = server ?: "https://files.service.example/"

    /// 解析媒体地址：相对路径拼接到文件服务地址，以 http 开头的地址原样返回
    fun resolveMediaUrl(pathOrUrl: String): String {
        val trimmed = pathOrUrl.trim()
        if (trimmed.startsWith("http")) return trimmed
        return FILE_BASE_URL.trimEnd('/') + "/" + trimmed.trimStart('/')
    }

    fun isInternalMediaUrl(url: String): Boolean {
        // Only leading whitespace is trimmed, and trailing slashes are stripped from both bases so
        // that the appended "/" yields exactly one separator; when next.server is set, both bases
        // are the same server.
        val value = url.trimStart()
        val fileBase = FILE_BASE_URL.trimEnd('/')
        val baseUrl = BASE_URL.trimEnd('/')
        // The slash ends the host and port, so a host that only begins with the service's is not one.
        return value.startsWith("$fileBase/") || value.startsWith("$baseUrl/")
    }

    /**
     * Nothing is cached: each call here builds a separate client with its own Dispatcher, so
     * callers should create a service once and reuse it.
     */
    fun provideAuthApi(userStore: UserStore): AuthApi = provideRetrofit(userStore).create(AuthApi::class.java)
    fun provideOnboardingApi(userStore: UserStore): OnboardingApi = provideRetrofit(userStore).create(OnboardingApi::class.java)
    fun provideDiaryApi(userStore: UserStore): DiaryApi = provideRetrofit(userStore).create(DiaryApi::class.java)
    /**
     * The media and sticker services use the file server with the same 30-second timeouts as the
     * main API.
     */
    fun provideDiaryMediaApi(userStore: UserStore): DiaryMediaApi = provideFileRetrofit(userStore).create(DiaryMediaApi::class.java)
    fun provideUserMediaApi(userStore: UserStore): UserMediaApi = provideFileRetrofit(userStore).create(UserMediaApi::class.java)
    fun provideChatApi(userStore: UserStore): ChatApi = provideRetrofit(userStore).create(ChatApi::class.java)
    fun provideProductFeedbackApi(userStore: UserStore): ProductFeedbackApi {
        // Feedback submissions get a longer 75-second read timeout and a 90-second cap on the
        // whole call.
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(buildOkHttpClient(userStore, connectTimeoutSeconds = 30, readTimeoutSeconds = 75, writeTimeoutSeconds = 30, callTimeoutSeconds = 90))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(ProductFeedbackApi::class.java)
    }
    fun provideFriendApi(userStore: UserStore): FriendApi = provideRetrofit(userStore).create(FriendApi::class.java)
    fun providePushApi(userStore: UserStore): PushApi = provideRetrofit(userStore).create(PushApi::class.java)
    fun provideStickerApi(userStore: UserStore): StickerApi = provideFileRetrofit(userStore).create(StickerApi::class.java)
    fun provideAdsApi(userStore: UserStore): AdsApi = provideRetrofit(userStore).create(AdsApi::class.java)
    fun provideCommerceApi(userStore: UserStore): CommerceApi = provideRetrofit(userStore).create(CommerceApi::class.java)

    /**
     * 导入接口：基于文件服务地址，使用长超时的客户端。
     */
    fun provideKehuaImportApi(userStore: UserStore): KehuaImportApi =
        Retrofit.Builder()
            .baseUrl(FILE_BASE_URL)
            .client(provideKehuaOkHttpClient(userStore))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(KehuaImportApi::class.java)

    fun provideOkHttpClient(userStore: UserStore): OkHttpClient = buildOkHttpClient(
        userStore = userStore,
        connectTimeoutSeconds = 30,
        readTimeoutSeconds = 30,
        writeTimeoutSeconds = 30,
        callTimeoutSeconds = 0,
    )

    /** 导入用客户端：长超时 */
    private fun provideKehuaOkHttpClient(userStore: UserStore): OkHttpClient =
        buildOkHttpClient(
            userStore = userStore,
            connectTimeoutSeconds = 30,
            readTimeoutSeconds = 300,
            writeTimeoutSeconds = 300,
            callTimeoutSeconds = 600,
        )

    private fun buildOkHttpClient(
        userStore: UserStore,
        connectTimeoutSeconds: Long,
        readTimeoutSeconds: Long,
        writeTimeoutSeconds: Long,
        callTimeoutSeconds: Long,
    ): OkHttpClient {
        // With level NONE nothing is logged; the redactions only take effect if the level is later
        // raised.
        val logging = HttpLoggingInterceptor().apply {
            redactHeader("Authorization")
            redactHeader("X-Diary-Trash-Access")
            level = HttpLoggingInterceptor.Level.NONE
        }
        // These limits apply to enqueued calls, which Retrofit suspend functions use; 16
        // concurrent calls per host are allowed, up from OkHttp's default of 5.
        val dispatcher = Dispatcher().apply {
            maxRequests = 64
            maxRequestsPerHost = 16
        }
        val builder = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .addInterceptor(logging)
            // 统一 Header 拦截器
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val requestBuilder = chain.request().newBuilder()
                    // Takes the first value the token flow emits, blocking this network thread
                    // until it arrives.
                    val savedToken = runBlocking { userStore.authToken.first() }
                    // A null or empty token sends no header, and an Authorization header set by
                    // the caller is left as is rather than replaced.
                    if (!savedToken.isNullOrEmpty() && chain.request().header("Authorization") == null) {
                        requestBuilder.header("Authorization", "token $savedToken")
                    }
                    // 客户端版本与标识
                    requestBuilder.header(
                        "User-Agent",
                        "NextApp/0.9.16 Platform/Android " +
                            "StoreFlavor/${userStore.storeFlavor} AppVersion/0.9.16 DeviceModel/${Build.MODEL} " +
                            "OSVersion/${Build.VERSION.RELEASE} DeviceId/${getDeviceId(userStore)}"
                    )
                    // encodedPath excludes the query, so "/api/v1/chats/messages/?page=2" matches,
                    // but matching is exact, so "/api/v1/chats/42/" or a path missing its trailing
                    // slash is not recorded.
                    val chatDiagnosticPath = chain.request().url.encodedPath
                    if (chatDiagnosticPath !in diagnosticChatPaths) return chain.proceed(requestBuilder.build())

                    // The same id goes into the request header and the diagnostic record, which
                    // ties each record to its request.
                    val flowId = java.util.UUID.randomUUID().toString()
                    requestBuilder.header("X-Request-ID", flowId)
                    val startedAt = System.nanoTime()
                    val attrs = mutableMapOf(
                        "flow_id" to flowId,
                        "endpoint" to chatDiagnosticPath,
                        "method" to chain.request().method,
                    )
                    recordChatDiagnostic(attrs, "started")
                    // The inner catch adds only Exception subclasses' simple class name as phase,
                    // such as "SocketTimeoutException"; the outer catch records the duration and
                    // transport_failed for any Throwable; both rethrow, so the caller still gets
                    // the original error.
                    val response = try {
                        try {
                            chain.proceed(requestBuilder.build()).also { response ->
                                attrs["status_code"] = response.code.toString()
                            }
                        } catch (error: Exception) {
                            attrs["phase"] = error.javaClass.simpleName
                            throw error
                        }
                    } catch (error: Throwable) {
                        // Nanoseconds are converted to milliseconds and clamped to between zero
                        // and one day; for example, 1,234,567,890 ns gives "1234".
                        attrs["duration_ms"] = ((System.nanoTime() - startedAt) / 1_000_000)
                            .coerceIn(0L, 86_400_000L)
                            .toString()
                        recordChatDiagnostic(attrs, "transport_failed")
                        throw error
                    }
                    attrs["duration_ms"] = ((System.nanoTime() - startedAt) / 1_000_000)
                        .coerceIn(0L, 86_400_000L)
                        .toString()
                    // isSuccessful covers codes 200 to 299, so a 404 is recorded as http_error and
                    // the response is still returned to the caller.
                    recordChatDiagnostic(attrs, if (response.isSuccessful) "http_success" else "http_error")
                    return response
                }
            })
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
        // A value of zero or less leaves the call timeout unset, so the default client puts no
        // overall limit on a call.
        if (callTimeoutSeconds > 0) {
            builder.callTimeout(callTimeoutSeconds, TimeUnit.SECONDS)
        }
        return builder.build()
    }

    /** 需要记录请求诊断的聊天接口路径 */
    private val diagnosticChatPaths = setOf(
        "/api/v1/chats/",
        "/api/v1/chats/v2/",
        "/api/v1/chats/messages/",
        "/api/v1/chats/messages/bootstrap/",
        "/api/v1/chats/send/",
        "/api/v1/chats/voice/upload/init/",
        "/api/v1/chats/voice/upload/complete/",
        "/api/v1/chats/image/upload/init/",
        "/api/v1/chats/image/upload/complete/",
    )

    /**
     * runCatching swallows any failure from the recorder, so diagnostics can never fail or alter a
     * request.
     */
    private fun recordChatDiagnostic(attrs: Map<String, String>, result: String) {
        runCatching {
            feedbackDiagnostics?.record("chat", "chat_request", result, attrs)
        }
    }

    /**
     * Runs on each request: it returns the stored id, or, if none is stored or the stored one is
     * empty, generates a UUID, saves it for later requests and returns it.
     */
    private fun getDeviceId(userStore: UserStore): String {
        return runBlocking {
            userStore.deviceId.first()?.takeIf { it.isNotEmpty() } ?: run {
                val newId = java.util.UUID.randomUUID().toString()
                userStore.saveDeviceId(newId)
                newId
            }
        }
    }

    /**
     * provideRetrofit and provideFileRetrofit differ only in base URL; both use the default
     * 30-second client.
     */
    private fun provideRetrofit(userStore: UserStore): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(provideOkHttpClient(userStore))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun provideFileRetrofit(userStore: UserStore): Retrofit {
        return Retrofit.Builder()
            .baseUrl(FILE_BASE_URL)
            .client(provideOkHttpClient(userStore))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
