/*
 * Wraps each onboarding endpoint of OnboardingApi and turns its JSON envelope into typed results
 * or OnboardingError values. Every request goes through call, which maps HTTP, IO and parse
 * failures to errors and then checks two layers of error codes: a top-level code and an error
 * field inside data. The public methods then pull the fields they need out of the returned data
 * object, either by hand or through Gson. Methods that take a token send it in the form built by
 * auth. The phone number always passes through e164 first.
 */
package sg.weltevio.next.ui.screens.onboarding

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException
import sg.weltevio.next.data.model.UserDto

/**
 * Holds no state between calls except the Gson instance, so methods can be called in any order.
 */
class OnboardingRepository(private val api: OnboardingApi) {

    /**
     * Parses HTTP error bodies in call and turns data fields into typed results in read and in the
     * public methods.
     */
    private val gson = Gson()

    /**
     * Builds the auth value with a "token " prefix, so "abc" becomes "token abc".
     */
    private fun auth(token: String) = "token $token"

    /** Digits only, then +86. */
    private fun e164(phone: String): String =
        "+86" + phone.filter { it.isDigit() }

    /**
     * Executes a request and unwraps the envelope. With allowInnerError,
     * an error reported inside data is returned to the caller instead of
     * thrown; a 403 is reported as an expired session.
     */
    private suspend fun call(
        allowInnerError: Boolean = false,
        block: suspend () -> JsonObject,
    ): JsonObject {
        // Only failures thrown by block are translated here. The envelope checks below run after
        // this try.
        val root = try {
            block()
        } catch (e: CancellationException) {
            // Rethrows cancellation so that a cancelled coroutine is not reported as an Invalid
            // response by the catch-all below.
            throw e
        } catch (e: HttpException) {
            if (e.code() == 403) {
                throw OnboardingError.Api(6, "登录已失效，请重新验证手机号")
            }
            // An unreadable or missing error body gives null instead of throwing, and control
            // falls through to the status-based error.
            val body = runCatching {
                gson.fromJson(e.response()?.errorBody()?.string(), JsonObject::class.java)
            }.getOrNull()
            if (body != null) {
                val msg = messageOf(body)
                if (msg != null) {
                    // Uses the code from the body when it has one, and the HTTP status otherwise.
                    // For example, a 422 whose body has no code but has msg "E: bad" becomes
                    // Api(422, "bad").
                    throw OnboardingError.Api(
                        body.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: e.code(),
                        readable(msg),
                    )
                }
            }
            // A 5xx with no usable message counts as a network problem. Other statuses count as an
            // invalid response.
            throw if (e.code() >= 500) OnboardingError.Network else OnboardingError.Invalid
        } catch (e: IOException) {
            throw OnboardingError.Network
        } catch (e: Exception) {
            throw OnboardingError.Invalid
        }
        // A missing or null code counts as success (0).
        val code = root.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val data = root.get("data")?.takeIf { !it.isJsonNull }?.asJsonObject
        if (code != 0) {
            // A non-zero top-level code wins before data is checked, so such a response is never
            // treated as a missing-data Invalid.
            throw OnboardingError.Api(code, readable(messageOf(root) ?: ""))
        }
        // A success envelope must carry a data object.
        if (data == null) throw OnboardingError.Invalid
        val inner = data.get("error")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        if (inner != 0 && !allowInnerError) {
            // Unlike the top-level message, this inner msg is passed on as it is, without
            // readable.
            throw OnboardingError.Api(inner, data.get("msg")?.takeIf { !it.isJsonNull }?.asString ?: "")
        }
        return data
    }

    /**
     * Prefers data.msg when data is an object, and falls back to the top-level msg. It returns
     * null when neither exists.
     */
    private fun messageOf(body: JsonObject): String? =
        body.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("msg")?.takeIf { !it.isJsonNull }?.asString
            ?: body.get("msg")?.takeIf { !it.isJsonNull }?.asString

    /**
     * Keeps the text after the first ": ", so "E1001: wrong code" becomes "wrong code". A message
     * without ": " is returned whole.
     */
    private fun readable(msg: String): String =
        msg.substringAfter(": ", msg)

    /**
     * Returns null for a missing key or a JSON null. Otherwise Gson turns the value into T.
     */
    private inline fun <reified T> JsonObject.read(key: String): T? =
        get(key)?.takeIf { !it.isJsonNull }
            ?.let { gson.fromJson(it, T::class.java) }

    // ── Public endpoint (no token) ───────────────────────────────

    suspend fun isEnabled(): Boolean? = runCatching {
        // Any failure, including an error envelope, makes the result null. A missing "enabled"
        // field also gives null.
        call { api.config() }.get("enabled")?.asBoolean
    }.getOrNull()

    // ── Signup + auth ────────────────────────────────────────────

    /** Reports whether the phone belongs to an existing user; an error
     *  inside data is returned rather than thrown. */
    suspend fun checkPhone(phone: String): OnboardingPhoneCheck {
        val data = call(allowInnerError = true) {
            api.checkPhone(mapOf("phone" to e164(phone)))
        }
        // The inner error has to be read here again because call(allowInnerError = true) left it
        // in data.
        val inner = data.get("error")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val status = data.get("user_status")?.takeIf { !it.isJsonNull }?.asString
        val err = if (inner != 0) {
            OnboardingError.Api(inner, data.get("msg")?.takeIf { !it.isJsonNull }?.asString ?: "")
        } else {
            null
        }
        // Only the exact status "EXISTING_USER" counts as registered. An absent status counts as
        // not registered.
        return OnboardingPhoneCheck(
            isRegistered = status == "EXISTING_USER",
            sendError = err,
        )
    }

    suspend fun verifySignupCode(phone: String, code: String): OnboardingVerify {
        val data = call {
            api.verifyCode(mapOf("phone" to e164(phone), "code" to code))
        }
        // A token and a user_oid are both required. The onboarding summary is optional and may be
        // null.
        val token = data.get("token")?.takeIf { !it.isJsonNull }?.asString
            ?: throw OnboardingError.Invalid
        val userOid = data.get("user_oid")?.takeIf { !it.isJsonNull }?.asString
            ?: throw OnboardingError.Invalid
        val summary = data.get("onboarding")?.takeIf { !it.isJsonNull }
            ?.let { gson.fromJson(it, OnboardingSummary::class.java) }
        return OnboardingVerify(token, userOid, summary)
    }

    suspend fun sendLoginCode(phone: String) {
        call { api.sendLoginCode(mapOf("phone" to e164(phone))) }
    }

    /**
     * Both login paths share login for parsing, so they need the same response shape.
     */
    suspend fun loginWithCode(phone: String, code: String): OnboardingLogin =
        login(call { api.loginWithCode(mapOf("phone" to e164(phone), "code" to code)) })

    suspend fun loginWithPassword(phone: String, password: String): OnboardingLogin =
        login(call {
            api.loginWithPassword(mapOf("phone" to e164(phone), "password" to password))
        })

    /**
     * Fails with Invalid when the token or the user is missing. The summary may be absent.
     */
    private fun login(data: JsonObject): OnboardingLogin {
        val token = data.get("token")?.takeIf { !it.isJsonNull }?.asString
            ?: throw OnboardingError.Invalid
        val user = data.get("user")?.takeIf { !it.isJsonNull }
            ?.let { gson.fromJson(it, UserDto::class.java) }
            ?: throw OnboardingError.Invalid
        val summary = data.get("onboarding")?.takeIf { !it.isJsonNull }
            ?.let { gson.fromJson(it, OnboardingSummary::class.java) }
        return OnboardingLogin(token, user, summary)
    }

    suspend fun sendResetCode(phone: String) {
        call { api.sendResetCode(mapOf("phone" to e164(phone))) }
    }

    suspend fun resetPassword(phone: String, code: String, password: String) {
        call {
            api.resetPassword(
                mapOf("phone" to e164(phone), "code" to code, "password" to password),
            )
        }
    }

    // ── Panels ───────────────────────────────────────────────────

    suspend fun state(token: String): OnboardingState =
        call { api.state(auth(token)) }
            .let { it.read<OnboardingState>("state") ?: throw OnboardingError.Invalid }

    suspend fun answer(
        token: String,
        field: String,
        value: String,
        round: String? = null,
    ): Pair<OnboardingState, Boolean> {
        // "round" is added only when the caller supplies it, so the body has two or three keys.
        val body = mutableMapOf("field" to field, "value" to value)
        round?.let { body["round"] = it }
        val data = call { api.answer(auth(token), body) }
        val state = data.get("state")?.takeIf { !it.isJsonNull }
            ?.let { gson.fromJson(it, OnboardingState::class.java) }
            ?: throw OnboardingError.Invalid
        // A missing activated flag reads as false.
        val activated = data.get("activated")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        return state to activated
    }

    /**
     * Sends through answerObject because the value is a nested map, not a plain string.
     */
    suspend fun quiz(token: String, totalMs: Int, count: Int): OnboardingState =
        call {
            api.answerObject(
                auth = auth(token),
                body = mapOf(
                    "field" to "quiz",
                    "value" to mapOf("ms" to totalMs, "count" to count),
                ),
            )
        }.let { it.read<OnboardingState>("state") ?: throw OnboardingError.Invalid }

    suspend fun sourceDetail(
        token: String,
        key: String,
        detail: String,
    ): OnboardingState =
        call {
            api.answerObject(
                auth = auth(token),
                body = mapOf(
                    "field" to "source",
                    "value" to mapOf("key" to key, "detail" to detail),
                ),
            )
        }.let { it.read<OnboardingState>("state") ?: throw OnboardingError.Invalid }

    /**
     * days is null unless data.invite is an object with a non-null "days".
     */
    suspend fun invite(token: String, value: String): Pair<OnboardingState, Int?> {
        val data = call { api.answer(auth(token), mapOf("field" to "invite", "value" to value)) }
        val state = data.get("state")?.takeIf { !it.isJsonNull }
            ?.let { gson.fromJson(it, OnboardingState::class.java) }
            ?: throw OnboardingError.Invalid
        val days = data.get("invite")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("days")?.takeIf { !it.isJsonNull }?.asInt
        return state to days
    }

    /**
     * A missing intro becomes an empty string instead of an error.
     */
    suspend fun intro(token: String, variant: Int): String =
        call { api.intro(auth(token), mapOf("variant" to variant)) }
            .get("intro")?.asString ?: ""

    /**
     * Returns the oid of the published diary. A response without one counts as Invalid.
     */
    suspend fun publish(token: String, content: String): String =
        call { api.publish(auth(token), mapOf("content" to content)) }
            .get("diary_oid")?.asString ?: throw OnboardingError.Invalid

    suspend fun greeting(
        token: String,
        matchedDiaryOid: String,
        variant: Int,
        previous: List<String>,
    ): String? {
        val data = call {
            api.greeting(
                auth = auth(token),
                body = mapOf(
                    "matched_diary_oid" to matchedDiaryOid,
                    "variant" to variant,
                    "previous" to previous,
                ),
            )
        }
        // A disabled source yields no greeting.
        if (data.get("source")?.takeIf { !it.isJsonNull }?.asString == "off") return null
        // null means the source is switched off, while an empty string means no greeting text came
        // back.
        return data.get("greeting")?.asString ?: ""
    }

    // ── Flags / profile ──────────────────────────────────────────

    /** Failures are swallowed, so a failed milestone flag never blocks
     *  the flow. */
    suspend fun progress(token: String, milestone: String) {
        runCatching {
            call { api.progress(auth(token), mapOf("milestone" to milestone)) }
        }
    }

    /**
     * Swallows every failure, so null covers both a failed request and a response without a user.
     */
    suspend fun userInfo(token: String): UserDto? = runCatching {
        call { api.userInfo(auth(token)) }
            .get("user")?.takeIf { !it.isJsonNull }
            ?.let { gson.fromJson(it, UserDto::class.java) }
    }.getOrNull()
}
