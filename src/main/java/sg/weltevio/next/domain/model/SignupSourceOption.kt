/*
 * Describes one answer to a signup-source question: a stable key, a display label, and whether
 * free-text detail may be entered.
 */
package sg.weltevio.next.domain.model

data class SignupSourceOption(
    val key: String,
    val label: String,
    val allowDetail: Boolean = false,
    val detailPlaceholder: String? = null
) {
    companion object {
        /**
         * Built-in choice list; only the "other" entry allows detail, with a placeholder hint.
         */
        val DEFAULTS: List<SignupSourceOption> = listOf(
            SignupSourceOption("bilibili", "B站"),
            SignupSourceOption("xiaohongshu", "小红书"),
            SignupSourceOption("zhihu", "知乎"),
            SignupSourceOption("friend", "朋友推荐"),
            SignupSourceOption(
                key = "other",
                label = "其他",
                allowDetail = true,
                detailPlaceholder = "简单说说（可不填）"
            )
        )
    }
}
