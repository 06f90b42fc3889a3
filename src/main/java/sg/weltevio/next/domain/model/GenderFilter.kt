/*
 * Gender filter choices, each with the lowercase value exchanged with the API and two sets of
 * Chinese labels, a shorter one and a longer one. fromApi turns an API value back into a choice.
 */
package sg.weltevio.next.domain.model

enum class GenderFilter(val apiValue: String) {
    NONE("none"),
    ONLY_M("only_m"),
    ONLY_F("only_f"),
    HIDE_M("hide_m"),
    HIDE_F("hide_f");

    fun derivedLabel(): String =
        when (this) {
            NONE -> "筛选"
            ONLY_M -> "只看男"
            ONLY_F -> "只看女"
            HIDE_M -> "不看男"
            HIDE_F -> "不看女"
        }

    fun optionLabel(): String =
        when (this) {
            NONE -> "不限"
            ONLY_M -> "只看男生"
            ONLY_F -> "只看女生"
            HIDE_M -> "不看男生"
            HIDE_F -> "不看女生"
        }

    companion object {
        /**
         * Only the input is lowercased, which matches the all-lowercase apiValues, so "ONLY_F"
         * gives ONLY_F; null or any unmatched value gives NONE.
         */
        fun fromApi(value: String?): GenderFilter = entries.firstOrNull { it.apiValue == (value ?: "").lowercase() } ?: NONE
    }
}
