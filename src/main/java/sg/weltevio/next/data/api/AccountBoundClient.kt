/*
 * Builds an OkHttp client that sends a request only while the UserSession tagged on it still
 * equals the store's current session. It extends NetworkModule's client with a 25-second call
 * timeout and an interceptor. The interceptor reads the tag, compares it with the first value of
 * userStore.session, then either fails with IOException or sets the Authorization header from the
 * tagged session's token.
 */
package sg.weltevio.next.data.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.local.UserStore

/** OkHttp client pinned to the account that created the request. */
fun accountBoundClient(userStore: UserStore): OkHttpClient =
    NetworkModule.provideOkHttpClient(userStore).newBuilder()
        .callTimeout(25, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                // A request without a UserSession tag is rejected before it reaches the network.
                val expectedSession = request.tag(UserSession::class.java)
                    ?: throw IOException("Missing account")
                // runBlocking blocks the OkHttp call thread while the current session is read. The
                // match uses equals on the two sessions.
                val currentSession = runBlocking { userStore.session.first() }
                if (currentSession != expectedSession) {
                    throw IOException("Account changed")
                }
                // header() replaces any Authorization value already on the request, so the token
                // always comes from the tagged session.
                val authorized = request.newBuilder()
                    .header("Authorization", "token ${expectedSession.token}")
                    .build()
                return chain.proceed(authorized)
            }
        })
        .build()

/** The same client, for callers holding the store. */
@JvmName("accountBoundClientOf")
fun UserStore.accountBoundClient(): OkHttpClient = accountBoundClient(this)
