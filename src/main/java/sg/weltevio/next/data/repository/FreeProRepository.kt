/*
 * Fetches video-task status, starts a video session, redeems minute rewards and refreshes
 * membership for one signed-in account. Every call takes the caller's UserSession and checks it
 * against the live session before and after network work, throwing CancellationException when the
 * account has changed. Redeem keeps a pending claim in FreeProClaimStore, keyed by user oid and
 * server, and clears it only on a confirmed reward or a server rejection. The create factory backs
 * that store with SharedPreferences and builds the Retrofit API on an account-bound HTTP client.
 */
package sg.weltevio.next.data.repository

import android.content.Context
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sg.weltevio.next.data.api.FreeProApi
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.api.accountBoundClient
import sg.weltevio.next.data.local.FreeProClaimStore
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.FreeProDataResponse
import sg.weltevio.next.data.model.FreeProStatusDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

class FreeProRepository(
    private val api: FreeProApi,
    val userStore: UserStore,
    private val claims: FreeProClaimStore,
    private val server: String = NetworkModule.BASE_URL
) {
    val account: Flow<UserSession?> = userStore.session

    /**
     * Compares the first value of the session flow with the given session, so a logout or account
     * switch makes this false.
     */
    suspend fun isCurrent(account: UserSession): Boolean =
        userStore.session.first() == account

    /**
     * Pending claims are keyed by both user oid and server, so the same user against another base
     * URL has a separate entry.
     */
    fun hasPendingClaim(account: UserSession): Boolean =
        claims.pendingId(account.userOid, server) != null

    suspend fun status(account: UserSession): FreeProStatusDto {
        val response = request(account) {
            api.status(account, mapOf("reward_unit" to "minute"))
        }
        // A successful envelope that carries no status is still treated as a failure.
        return response.status ?: throw FreeProException(
            "暂时无法加载视频任务，请稍后重试。"
        )
    }

    suspend fun startVideo(account: UserSession): FreeProDataResponse {
        // A fresh id for each start; unlike redeem, it is not stored.
        val clientRequestId = UUID.randomUUID().toString()
        val response = request(account) {
            api.startVideo(
                account,
                mapOf("client_request_id" to clientRequestId, "reward_unit" to "minute")
            )
        }
        if (
            response.status == null || response.session?.isValid() != true
        ) throw FreeProException(
            "视频任务配置暂不可用，请稍后重试。"
        )
        return response
    }

    suspend fun redeem(account: UserSession, fragments: Int?): FreeProDataResponse {
        // Both store calls run on IO because the backing write in create commits synchronously.
        // The fragments sent come from the store, not directly from the argument.
        val (attempt, pendingFragments) = withContext(Dispatchers.IO) {
            claims.begin(account.userOid, server, fragments) to
                claims.pendingFragments(account.userOid, server)
        }
        try {
            val body = buildMap {
                put("client_request_id", attempt)
                put("reward_unit", "minute")
                // The fragments key is omitted entirely when nothing is pending.
                pendingFragments?.let { put("fragments", it.toString()) }
            }
            val payload = request(account) {
                api.redeem(account, body)
            }
            // A reward of 0 minutes throws here without rejected = true, so the pending claim is
            // kept.
            if (payload.status == null || payload.reward == null || payload.reward.duration.minutes <= 0) {
                throw FreeProException(
                    "领取结果暂未确认，请稍后重试。"
                )
            }
            // The claim is cleared only after the reward is confirmed.
            withContext(Dispatchers.IO) {
                claims.clear(account.userOid, server)
            }
            return payload
        } catch (error: FreeProException) {
            // A rejected claim will not succeed on retry, so drop the pending request.
            if (error.rejected) withContext(Dispatchers.IO) {
                claims.clear(account.userOid, server)
            }
            throw error
        }
    }

    suspend fun refreshMembership(account: UserSession) {
        ensureCurrent(account)
        val response = api.userInfo(account)
        // The second check stops a response that arrives after an account switch from being
        // applied.
        ensureCurrent(account)
        val user = response.data.user?.toDomain()
        if (
            response.code != 0 ||
            response.data.error != 0 ||
            user == null ||
            user.oid != account.userOid
        ) throw FreeProException(
            "会员状态暂未刷新，请稍后重试。"
        )
        // Saving is guarded again, in case the account changes between this check and the write.
        if (!userStore.saveUserIfCurrent(user, account.token)) {
            throw CancellationException("Account changed")
        }
    }

    private suspend fun request(
        account: UserSession,
        send: suspend () -> ApiResponse<FreeProDataResponse>
    ): FreeProDataResponse {
        ensureCurrent(account)
        val response = try {
            send()
        } catch (error: HttpException) {
            // For example, a 404 marks the feature unavailable, while 401 or 403 asks the user to
            // log in again; other transport errors are not caught here.
            when (error.code()) {
                404, 405, 501 -> throw FreeProException(
                    "视频任务暂未开放，你仍可以邀请好友获得 Pro。",
                    unavailable = true
                )
                401, 403 -> throw FreeProException(
                    "请重新登录后再领取奖励。"
                )
                else -> throw FreeProException(
                    "视频任务暂时无法连接，请稍后重试。"
                )
            }
        }
        ensureCurrent(account)
        // Errors are reported at two levels, the envelope code and data.error; both are marked
        // rejected, and only the inner one carries the server's status.
        if (response.code != 0) {
            throw FreeProException(response.msg, rejected = true)
        }
        if (response.data.error != 0) {
            throw FreeProException(
                response.data.msg,
                status = response.data.status,
                rejected = true
            )
        }
        return response.data
    }

    private suspend fun ensureCurrent(account: UserSession) {
        if (!isCurrent(account)) throw CancellationException("Account changed")
    }

    companion object {
        fun create(context: Context, userStore: UserStore): FreeProRepository {
            val preferences = context.applicationContext.getSharedPreferences(
                "free_pro_claims",
                Context.MODE_PRIVATE
            )
            val claims = FreeProClaimStore(
                { preferences.getString(it, null) },
                { name, value ->
                    val editor = preferences.edit()
                    // A null value removes the key. A failed commit throws IOException so that a
                    // lost write is not silently ignored.
                    if (value == null) editor.remove(name) else editor.putString(name, value)
                    if (!editor.commit()) {
                        throw IOException("Unable to persist reward request")
                    }
                }
            )
            val client = accountBoundClient(userStore)
            // Uses the same BASE_URL as the default server argument, so claim keys match the
            // endpoint being called.
            val retrofit = Retrofit.Builder()
                .baseUrl(NetworkModule.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return FreeProRepository(
                retrofit.create(FreeProApi::class.java),
                userStore,
                claims
            )
        }
    }
}
