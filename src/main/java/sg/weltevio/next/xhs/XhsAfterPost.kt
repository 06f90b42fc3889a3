/*
 * Holds fixed posting advice and a catalogue of canned reply templates, each tagged with a
 * ReplyKind, and draws one template per kind at random. The caller passes the previous round's
 * picks back into pick so repeats are avoided. Each returned Reply then has render called with the
 * user's invite code, which fills the {code} slot. The object keeps no mutable state, so the
 * caller must store the last result itself if it wants the no-repeat behaviour across rounds.
 */
package sg.weltevio.next.xhs

import kotlin.random.Random

/**
 * 小红书发帖后的操作建议和预写回复。
 */
object XhsAfterPost {

    /** 发帖前后的操作建议。 */
    val steps: List<String> = listOf(
        "发之前再扫一遍：标题、正文、图片、话题里都没有 App 名字，也没有邀请码。",
        "发出去的前几个小时多回评论。有人问「什么 App」就回名字，评论和转发比点赞更能把帖子推出去。",
        "回名字的时候顺手带上你的邀请码：对方注册时填了，你得 30 天 Pro，对方得 7 天。不带的话对方注册了也算不到你头上。",
        "有了自然流量（比如几十个赞）以后，把名字和邀请码补到置顶评论，后来的人一眼能看到。",
        "别反复改正文，改多了会重新审核；要补充就写在评论里。",
        "一周发一两篇就好，同一个角度别连着发。",
    )

    /**
     * 预写回复，按回复时机分组。
     * {code} 换成你的邀请码。
     */
    val replies: List<Reply> = listOf(
        // —— 有人问名字时发（ASKED）——
        Reply(
            kind = ReplyKind.ASKED,
            template = "叫 53Hz，应用商店直接搜就有～注册的时候填我邀请码 {code}，能多拿 7 天会员",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53Hz！商店搜得到。邀请码 {code}，注册页有一栏填的，送 7 天会员，不填也能用",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53Hz 哈，安卓苹果都有。注册时填邀请码 {code}，你 7 天我 30 天，一起薅😂",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "名字是 53Hz～邀请码 {code} 记得填，白送的会员不要白不要",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "就叫 53Hz，两个数字两个字母。注册时候有个填邀请码的地方，填 {code}",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53Hz，我评论区回了好多遍了哈哈。邀请码 {code}，注册填一下有 7 天会员",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53Hz！！邀请码 {code}，填了有会员天数，有问题再问我",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "搜 53Hz 就行。邀请码 {code}，注册页往下有一栏，填了送 7 天",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53Hz～邀请码 {code}，不填我也不会知道，但你会少 7 天会员😂",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "叫 53Hz。顺便：邀请码 {code}，注册时填，你我都有会员天数",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53hz，商店搜就有。邀请码 {code}，注册的时候填一下",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53Hz 呀，安卓苹果都能下。填邀请码 {code} 送 7 天会员，会员能导出 PDF 什么的",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53Hz，应用商店搜就行～注册时填 {code} 有 7 天会员，别问我为什么知道哈哈哈",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "名字 53Hz，我自己用了挺久了。注册的时候邀请码填 {code}，送会员",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "53Hz！先说好邀请码 {code} 记得填，7 天会员，不填亏了",
        ),
        Reply(
            kind = ReplyKind.ASKED,
            template = "叫 53Hz。邀请码 {code}，注册时有个地方填，填了你 7 天我 30 天，双赢",
        ),
        // —— 置顶评论（PINNED）——
        Reply(
            kind = ReplyKind.PINNED,
            template = "统一回复：App 叫 53Hz，应用商店能搜到。注册时填邀请码 {code} 有 7 天会员，不填也能用。别的问题评论区问～",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "名字：53Hz。邀请码：{code}（注册时填，送 7 天会员）。看到这条就不用再问啦哈哈",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "补一下名字 53Hz，搜就有。邀请码 {code}，注册页有一栏填，白送 7 天会员，不填也行",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "问名字的太多了置顶一下：53Hz。邀请码 {code}，填了有会员天数",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "53Hz。邀请码 {code}。注册填了送 7 天会员，就这些～有问题再问",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "叫 53Hz 哈，安卓苹果都有。邀请码 {code} 注册时填，能薅 7 天会员",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "置顶：53Hz，商店搜。注册时邀请码填 {code}，7 天会员到账，不填就是免费版（免费版也够用）",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "统一回答：53Hz！邀请码 {code}。你 7 天我 30 天，一起薅😂",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "名字在这：53Hz。邀请码 {code}，注册页那栏填一下。别的想问的评论区见",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "补充：App 叫 53Hz，商店直接搜。邀请码 {code}，注册时填，有 7 天会员",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "被问麻了哈哈，App 是 53Hz。注册时邀请码填 {code}，送 7 天会员",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "53Hz，安卓苹果都有，免费。想要会员的注册时填邀请码 {code}，送 7 天",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "来了来了：53Hz。邀请码 {code}。注册的时候填，7 天会员，我也能拿点，谢谢大家😂",
        ),
        Reply(
            kind = ReplyKind.PINNED,
            template = "名字 53Hz，评论区不用再问啦。邀请码 {code}，注册填了送会员，不填也没事",
        ),
        // —— 私信回复（DM）——
        Reply(
            kind = ReplyKind.DM,
            template = "叫 53Hz，应用商店搜一下就有～注册的时候填邀请码 {code}，送 7 天会员。用了有什么想法也可以来跟我聊",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "53Hz！搜得到的。邀请码 {code}，注册时填一下，白送 7 天会员。有问题随时问我",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "名字是 53Hz，安卓苹果都有。邀请码 {code}，注册页有一栏填，送会员天数。用起来不顺再来找我～",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "53Hz～注册时填邀请码 {code} 就行，能多 7 天会员。用了觉得怎么样也可以跟我说说哈哈",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "App 叫 53Hz，商店搜。邀请码 {code}，注册的时候填，你我都有会员天数。别的想问随时私信",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "53Hz 哈。邀请码 {code} 注册时填一下，送 7 天会员，不填也能正常用。有啥不懂再问我",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "叫 53Hz，直接搜就行～邀请码 {code}，注册时填，能拿 7 天会员，不用白不用",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "53Hz！记得注册时填邀请码 {code}，有 7 天会员，会员能导出 PDF 什么的。有问题再来问～",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "是 53Hz，商店搜就有。邀请码 {code}，注册时填了送 7 天会员。用了来跟我说说感觉呗",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "53Hz，我用了挺久的那个。注册的时候邀请码填 {code}，你 7 天我 30 天哈哈。有问题随时找我",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "名字 53Hz～下了以后注册页有个填邀请码的地方，填 {code}，送会员。别的不懂的问我就行",
        ),
        Reply(
            kind = ReplyKind.DM,
            template = "53Hz，安卓苹果都能下。邀请码 {code}，注册填了有 7 天会员。用着有啥想吐槽的也可以跟我说",
        ),
    )

    /**
     * 每种回复类型各抽一条，尽量不跟上一组重复。
     *
     * @param previous 上一轮抽到的回复，挑新组时会优先避开
     */
    fun pick(
        random: Random = Random.Default,
        previous: List<Reply> = emptyList(),
    ): List<Reply> = ReplyKind.entries.map { kind ->
        val pool = replies.filter { it.kind == kind }
        // Membership uses data-class equality, so a Reply with the same kind and template counts
        // as previous even if it is a different instance. For example, if previous holds last
        // round's three picks, the ASKED pool of 16 leaves 15 fresh candidates. If every template
        // of a kind was in previous, fresh is empty and the next line falls back to the whole
        // pool. The shown list has at least 12 templates per kind, so the pool is never empty and
        // random never throws here.
        val fresh = pool.filterNot { it in previous }
        (fresh.ifEmpty { pool }).random(random)
    }

    /**
     * @param template 含 {code} 占位，渲染时替换；无邀请码就显示一句兜底
     */
    data class Reply(val kind: ReplyKind, val template: String) {
        /**
         * Delegates to the kind's display text, so every reply of the same kind shows the same
         * label.
         */
        val label: String get() = kind.label

        /**
         * Null, empty or whitespace-only codes all produce the fallback text, so the result never
         * contains an empty gap where the code should be.
         */
        fun render(code: String?): String {
            // Trim runs before the emptiness check, so "  AB12 " becomes "AB12", while "   " trims
            // to empty and falls through to CODE_FALLBACK.
            val value = code?.trim()?.takeIf { it.isNotEmpty() } ?: CODE_FALLBACK
            // Replaces every occurrence of the literal "{code}", which is the same text as
            // CODE_PLACEHOLDER. A template without the placeholder is returned unchanged.
            return template.replace("{code}", value)
        }
    }

    /**
     * Declaration order sets the order of pick's result, because pick maps over entries: ASKED,
     * then PINNED, then DM, with one reply each. Adding a kind adds one more element to every pick
     * result, and that kind needs at least one template in replies or random will throw on its
     * empty pool.
     */
    enum class ReplyKind(val label: String) {
        ASKED("有人问名字时回复"),
        PINNED("置顶评论"),
        DM("私信回复"),
    }

    /** 回复模板里邀请码的占位。 */
    const val CODE_PLACEHOLDER = "{code}"
    /**
     * The text substituted for a missing code. It is private, so only render uses it.
     */
    private const val CODE_FALLBACK = "（你的邀请码）"
}
