package sg.weltevio.next.data.model

/**
 * 把接口返回的"分钟数"转换成更易读的"时长"显示。
 *
 * 形如 30 → "30 分钟"、60 → "1 小时"、90 → "90 分钟"（非整点小时仍按分钟显示）。
 *
 * 用法：
 * - FreeProDuration(minutes = 30).compact  # "30分钟"
 * - FreeProDuration(minutes = 60).text     # "1 小时"
 */
data class FreeProDuration(val minutes: Int) {
    /**
     * Zero counts as whole hours and shows "0 小时"; 120 shows "2 小时", while 90 stays in minutes.
     */
    private val wholeHours: Boolean get() = minutes % 60 == 0

    /** 数值部分，单位是分钟时即原值，否则按小时折算的整数 */
    val amount: String get() = if (wholeHours) (minutes / 60).toString() else minutes.toString()

    /** 单位字样（"小时"/"分钟"），带中文 */
    val unit: String get() = if (wholeHours) "小时" else "分钟"

    /** 带空格的完整显示：30 分钟/ 1 小时 */
    val text: String get() = "$amount $unit"

    /** 紧凑显示：30分钟 / 1小时 */
    val compact: String get() = "$amount$unit"
}
