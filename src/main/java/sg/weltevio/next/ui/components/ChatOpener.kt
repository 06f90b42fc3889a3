/*
 * Sorts the action messages that open a chat into one of six cases, and supplies each case's
 * title, subtitle and canned greetings. The companion's from scans the messages and sets four
 * flags, split by who sent each message and whether it was a like or a comment. It then picks a
 * case by a fixed priority. greeting draws a random canned line other than one to avoid, and
 * isGreeting recognises an unedited canned line.
 */
package sg.weltevio.next.ui.components

import kotlin.random.Random
import sg.weltevio.next.domain.model.Message

/**
 * 把本场起聊的 action 序列按规则归成一种情形，取对应文案。
 */
enum class ChatOpener {
    MUTUAL_LIT,
    THEY_COMMENTED,
    THEY_LIT,
    I_COMMENTED,
    I_LIT,
    QUIET;

    /**
     * The peer name is inserted verbatim into each title.
     */
    fun title(peer: String): String =
        when (this) {
            MUTUAL_LIT -> "你和 $peer 互相点亮了动态！"
            THEY_COMMENTED -> "$peer 给你的动态留言了"
            THEY_LIT -> "$peer 点亮了你的动态！"
            I_COMMENTED -> "你给 $peer 的动态留了言"
            I_LIT -> "你点亮了 $peer 的动态"
            QUIET -> "和 $peer 打个招呼吧"
        }

    val subtitle: String
        get() =
            when (this) {
                MUTUAL_LIT -> "这么同频，不打个招呼吗？"
                THEY_COMMENTED -> "回 TA 一句，就聊起来了"
                THEY_LIT -> "打个招呼吧，说不定你们很聊得来"
                I_COMMENTED -> "再打个招呼，等 TA 回你"
                I_LIT -> "趁热打个招呼吧～"
                QUIET -> "第一句话，说什么都好"
            }

    /**
     * 每种场景预置的几条招呼语。
     */
    internal val greetings: List<String>
        get() =
            when (this) {
                MUTUAL_LIT ->
                    listOf(
                        "我们居然互相点亮了，好巧呀！你平时都在忙些什么？",
                        "互相点亮也太同频了吧～你最近怎么样呀？",
                    )
                THEY_COMMENTED ->
                    listOf(
                        "谢谢你的留言～你也是这样的吗？",
                        "看到你的留言好开心！能多说说吗？",
                    )
                THEY_LIT ->
                    listOf(
                        "谢谢你点亮我的动态～是哪一句让你有感觉呀？",
                        "被你点亮啦，好开心！你平时都在忙些什么呀？",
                        "谢谢你看到我呀～你也有过这种时候吗？",
                        "收到你的点亮啦！我们是不是挺同频的？",
                        "谢谢你的点亮～今天过得怎么样呀？",
                    )
                I_COMMENTED ->
                    listOf(
                        "刚给你留了言～你最近还好吗？",
                        "你那条我看了好几遍，能多说说吗？",
                    )
                I_LIT ->
                    listOf(
                        "看到这条好有共鸣，你最近还好吗？",
                        "我也有过差不多的时候！后来怎么样啦？",
                        "被你这条戳到了，今天过得怎么样呀？",
                        "这条我看了两遍，能多说说吗？",
                    )
                QUIET ->
                    listOf(
                        "感觉我们挺同频的诶，平时都在忙些什么呀？",
                        "很高兴遇见你～今天过得怎么样？",
                    )
            }

    /**
     * This is an exact, case-sensitive match, so callers must trim input first, as
     * chatOpenerGreetButton does.
     */
    fun isGreeting(text: String): Boolean = greetings.contains(text)

    /**
     * 随机抽一条招呼语，排除 [avoiding]；没有别的可选时返回第一条。
     */
    fun greeting(
        avoiding: String,
        random: Random = Random,
    ): String {
        // Every copy equal to avoiding is dropped. If avoiding is not one of the greetings, all of
        // them remain candidates.
        val candidates = greetings.filter { it != avoiding }
        // Every list holds at least two distinct lines, so filtering never empties it. For
        // example, MUTUAL_LIT avoiding its first line always returns the second, whatever random
        // gives.
        return if (candidates.isEmpty()) greetings[0] else candidates.random(random)
    }

    companion object {
        /**
         * 从这场起聊的 action 序列归场。出现非 action 或无法识别的事件时返回 null；没有任何事件时为 [QUIET]。
         */
        fun from(
            messages: List<Message>,
            myUserOid: String,
        ): ChatOpener? {
            var theyLit = false
            var iLit = false
            var theyCommented = false
            var iCommented = false
            for (message in messages) {
                // A single non-action message anywhere in the list makes the whole result null,
                // even after earlier valid actions.
                if (message.type != "action") return null
                val mine = message.userOid == myUserOid
                // A null payload, a missing event or a non-String event falls to the else branch
                // and also returns null.
                when (message.payload?.get("event") as? String) {
                    "like" -> if (mine) iLit = true else theyLit = true
                    "comment" -> if (mine) iCommented = true else theyCommented = true
                    else -> return null
                }
            }
            return when {
                theyLit && iLit -> MUTUAL_LIT
                theyCommented -> THEY_COMMENTED
                theyLit -> THEY_LIT
                iCommented -> I_COMMENTED
                iLit -> I_LIT
                else -> QUIET
            }
        }
    }
}
