/*
 * Wraps the next-step API so that each call stays bound to the user session that started it. Every
 * public call goes through perform. It checks that the owner is still the current session before
 * the request, after any failure and after a response arrives. A changed account becomes a
 * CancellationException. HTTP failures become either a session-expired exception or a
 * NextStepException, with text taken from the error body by the top-level helpers.
 */
package sg.weltevio.next.data.repository

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.api.NextStepApi
import sg.weltevio.next.data.api.accountBoundClient
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.NextStepData
import sg.weltevio.next.data.model.NextStepDetailRequest
import sg.weltevio.next.data.model.NextStepEnvelope
import sg.weltevio.next.data.model.NextStepLikeRequest
import sg.weltevio.next.data.model.NextStepListRequest
import sg.weltevio.next.data.model.NextStepOpinionRequest
import sg.weltevio.next.data.model.NextStepParticipant
import sg.weltevio.next.data.model.NextStepStanceRequest

class NextStepRepository(
    private val api: NextStepApi,
    private val userStore: UserStore
) : NextStepDataSource {
    override val sessions: Flow<UserSession?> = userStore.session

    override suspend fun isCurrent(owner: UserSession): Boolean {
        // Compares by UserSession equality against the store's present value, so a null current
        // session never matches any owner.
        return sessions.first() == owner
    }

    override suspend fun list(owner: UserSession, sort: String, page: Int): NextStepData {
        return perform(owner) { api.list(owner, NextStepListRequest(sort, page)) }
    }

    override suspend fun detail(owner: UserSession, oid: String, page: Int): NextStepData {
        return perform(owner) { api.detail(owner, NextStepDetailRequest(oid, page)) }
    }

    override suspend fun stance(owner: UserSession, request: NextStepStanceRequest): NextStepData {
        return perform(owner) { api.stance(owner, request) }
    }

    override suspend fun opinion(owner: UserSession, request: NextStepOpinionRequest): NextStepData {
        return perform(owner) { api.opinion(owner, request) }
    }

    override suspend fun like(owner: UserSession, request: NextStepLikeRequest): NextStepData {
        return perform(owner) { api.like(owner, request) }
    }

    override suspend fun participant(owner: UserSession, request: NextStepParticipant): NextStepData {
        return perform(owner) { api.participant(owner, request) }
    }

    private suspend fun ensureCurrent(owner: UserSession) {
        // Because this is a CancellationException, coroutine code treats an account switch as
        // cancellation rather than as a failure.
        if (!isCurrent(owner)) throw CancellationException("Account changed")
    }

    private suspend fun perform(
        owner: UserSession,
        execute: suspend () -> NextStepEnvelope
    ): NextStepData {
        ensureCurrent(owner)
        val envelope = try {
            execute()
        } catch (error: CancellationException) {
            throw error
        } catch (error: HttpException) {
            // Checked again before any error is reported, so a failure belonging to a stale
            // account surfaces as cancellation instead.
            ensureCurrent(owner)
            // Reading the error body can fail on its own, so any failure here just leaves the body
            // null.
            val body = runCatching { error.response()?.errorBody()?.string() }.getOrNull()
            if (nextStepAuthExpired(error.code(), body)) throw NextStepSessionExpiredException()
            throw NextStepException(nextStepHttpMessage(error.code(), body))
        } catch (error: Exception) {
            ensureCurrent(owner)
            // Any other failure, such as I/O or conversion, gets the same fixed message.
            throw NextStepException("网络暂时不稳定，请稍后重试。")
        }
        // A successful response is also dropped if the account changed while the request was in
        // flight.
        ensureCurrent(owner)
        // Errors are reported at two levels, envelope.code and then data.error, and both must be
        // 0; a blank msg falls back to a fixed text.
        if (envelope.code != 0) {
            throw NextStepException(envelope.msg?.takeIf(String::isNotBlank) ?: "暂时无法完成，请重试。")
        }
        val data = envelope.data ?: throw NextStepException("内容暂时没有加载出来，请重试。")
        if (data.error != 0) {
            throw NextStepException(data.msg?.takeIf(String::isNotBlank) ?: "暂时无法完成，请重试。")
        }
        return data
    }

    companion object {
        fun create(userStore: UserStore): NextStepRepository {
            val api = Retrofit.Builder()
                .baseUrl(NetworkModule.BASE_URL)
                .client(accountBoundClient(userStore))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NextStepApi::class.java)
            return NextStepRepository(api, userStore)
        }
    }
}

/**
 * Returns the server's msg only if it is a JSON string that is non-empty after trimming, capped at
 * 300 characters. Otherwise it tries the status-code fallback, then a generic text. For example,
 * {"data":{"msg":5},"msg":"x"} yields no server text, because data.msg wins but is not a string.
 */
fun nextStepHttpMessage(httpCode: Int, responseBody: String?): String {
    return runCatching {
        val body = responseBody
            ?.take(8192)
            .orEmpty()
        JsonParser()
            .parse(body)
            .asJsonObject
            .let { root ->
                val data = root.get("data")
                    ?.takeIf { it.isJsonObject }
                    ?.asJsonObject
                // A "msg" inside "data" takes precedence over the top-level one, even if it is unusable.
                (data?.get("msg") ?: root.get("msg"))
                    .getStringOrNull()
                    ?.takeMeaningfulServerMessage()
            }
    }.getOrNull() ?: fallbackNextStepHttpMessage(httpCode) ?: "暂时无法完成，请稍后重试。"
}

fun nextStepAuthExpired(httpCode: Int, responseBody: String?): Boolean {
    // 401 always counts as expired. 403 counts only when the body is a JSON object with "error"
    // but neither "data" nor "msg": {"error":1} gives true, while {"error":1,"msg":"x"} gives
    // false.
    if (httpCode == 401) return true
    if (httpCode != 403) return false
    return runCatching {
        val body = responseBody
            ?.take(8192)
            .orEmpty()
        val json = JsonParser().parse(body).asJsonObject
        json.has("error") && !json.has("data") && !json.has("msg")
    }.getOrDefault(false)
}

/**
 * Only 503, 404, 401 and 403 have fallbacks; any other code returns null, and the caller then uses
 * its generic message.
 */
private fun fallbackNextStepHttpMessage(httpCode: Int): String? =
    when (httpCode) {
        503 -> "下一步暂未开放，请稍后再来看看。"
        404 -> "这项提案暂时不可用，请返回列表看看。"
        401, 403 -> "暂时无法参与，请返回小客服重新进入。"
        else -> null
    }

private fun JsonElement?.getStringOrNull(): String? {
    val value = this ?: return null
    // Numbers and booleans return null rather than being turned into text.
    return if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
        value.asJsonPrimitive.asString
    } else {
        null
    }
}

private fun String.takeMeaningfulServerMessage(): String? =
    trim()
        .takeIf { value -> value.isNotEmpty() }
        ?.take(300)
