package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.mutableStateListOf
import sg.weltevio.next.data.model.UserDto
import org.json.JSONObject

class OnboardingChatModel
internal constructor(
    private val haptic: (Haptic) -> Unit,
) {

    private val messages = mutableStateListOf<Message>()
    private var nextId = 0
    private fun append(role: Message.Role, body: Message.Body): Int {
        // Shares the counter with makeId, so every message id is unique and the first is 1.
        val id = ++nextId
        messages += Message(id, role, body, System.currentTimeMillis())
        scrollTick++
        return id
    }

    private fun makeId(): Int = ++nextId


    // ===================== 气泡投递状态 =====================
    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    private fun setDelivery(id: Int, d: Delivery) {
        val i = messages.indexOfFirst { it.id == id }
        if (i < 0) return
        // READ 不会退回 DELIVERED。
        if (messages[i].delivery == Delivery.READ && d == Delivery.DELIVERED) return
        messages[i] = messages[i].copy(delivery = d)
        // 不是 FAILED 时一并清掉那条提示重试的系统消息。
        if (d != Delivery.FAILED) messages.removeAll {
            // Matches only a system message whose body equals this exact text, so other system
            // messages are kept.
            it.role == Message.Role.SYSTEM &&
                    it.body == Message.Body.Text("网络好像断开了，点一下没发出去的消息重试")
        }
    }

    /** 用户一句话的发送气泡：先置发送中，停顿后标为送达。返回消息 id。 */
    private suspend fun userSays(body: Message.Body, fast: Boolean = false): Int {
        val id = makeId()
        messages += Message(id, Message.Role.USER, body, System.currentTimeMillis(), Delivery.SENDING)
        scrollTick++
        haptic(Haptic.TAP)
        pause(if (fast) 120L else 220L)
        setDelivery(id, Delivery.DELIVERED)
        return id
    }

    /** 把最后一条用户消息的"送达"记成"已读"。 */
    private fun markLastUserRead() {
        val i = messages.indexOfLast { it.role == Message.Role.USER }
        // Only DELIVERED is promoted; SENDING and FAILED stay as they are.
        if (i >= 0 && messages[i].delivery == Delivery.DELIVERED)
            messages[i] = messages[i].copy(delivery = Delivery.READ)
    }

    /** 记下选中的选项，停顿后收起面板，再清掉选中状态。 */
    private suspend fun confirmPick(id: String) {
        pickedOptionId = id
        haptic(Haptic.TAP)
        pause(200L)
        hidePanel()
        pause(100L)
        pickedOptionId = null
    }

    private fun show(next: Panel) {
        // A newly shown panel never starts with an earlier choice highlighted.
        pickedOptionId = null
        panel = next
        scrollTick++
    }

    private fun hidePanel() {
        panel = Panel.None
        scrollTick++
    }

    private fun setProgress(index: Int, label: String, detail: String? = null, done: Boolean = false) {
        progress = Progress(index, label, detail, done)
    }

    private enum class CodePurpose { SIGNUP, LOGIN, RESET }

    enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

    interface Finish {
        data class LoggedIn(val token: String, val user: UserDto) : Finish
        data class Published(val token: String, val diaryOid: String, val post: String) : Finish
    }

    companion object {
        fun isValidPhone(digits: String): Boolean = digits.length == 11 && digits.first() == '1' && digits.all { it.isDigit() }

        fun formatPhone(digits: String): String = buildString {
            for ((i, c) in digits.take(11).withIndex()) {
                // Spaces go before positions 3 and 7: "13812345678" becomes "138 1234 5678". Input
                // past 11 characters is dropped.
                if (i == 3 || i == 7) append(' ')
                append(c)
            }
        }

        /** 6 位验证码按 3 + 3 加空格显示，其它原样返回。 */
        fun formatCode(code: String): String =
            if (code.length == 6) "${code.take(3)} ${code.takeLast(3)}" else code

        fun canSend(kind: InputKind, text: String): Boolean = when (kind) {
                // Counts digits only, so a phone shown as "138 1234 5678" still passes.
                InputKind.PHONE -> text.count { it.isDigit() } == 11
                InputKind.PASSWORD -> text.isNotEmpty()
                InputKind.NEW_PASSWORD -> text.length in 8..20
                InputKind.NAME -> text.isNotEmpty() && text.length <= 20
                InputKind.INTRO -> text.isNotEmpty() && text.length <= 2000
                InputKind.DETAIL -> text.isNotEmpty() && text.length <= 200
                InputKind.INVITE -> text.length in 1..10 && text.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }
            }

        /** 去掉首尾空白后给用户看；为空或带一长串英文字母时换成兜底文案。 */
        fun friendly(message: String): String {
            val msg = message.trim()
            // Six or more consecutive ASCII letters triggers the fallback, e.g. "timeout" does but
            // "OK" does not.
            return if (msg.isEmpty() || Regex("[A-Za-z]{6,}").containsMatchIn(msg)) "出了点小问题，再试一次？" else msg
        }

        fun quizComment(beat: Int?): String? {
            beat ?: return null
            return when {
                // A beat of 90 gets the middle comment.
                beat >= 95 -> "手速和直觉都在线！"
                beat >= 88 -> "很稳嘛～"
                else -> "慢慢选也很好，认真想过的答案更像你～"
            }
        }

        /** 从 JWT payload 里取 user_oid；取不到、为空白或解析失败时返回 null。 */
        fun userOid(token: String): String? {
            return try {
                // A JWT is header.payload.signature, so index 1 is the payload; a token without a
                // dot returns null.
                val payload = token.split(".").getOrNull(1) ?: return null
                // JWT segments are Base64url without padding, which these flags accept.
                val decoded = android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
                JSONObject(String(decoded)).optString("user_oid").takeIf { it.isNotBlank() }
            } catch (_: Throwable) { null }
        }
    }

}
