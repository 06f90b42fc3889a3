package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.SignupSourceOptionDto
import sg.weltevio.next.domain.model.SignupSourceOption

/**
 * A null limit is sent as -1, so the request always carries an Int.
 */
internal fun visibleDiaryLimitForRequest(limit: Int?): Int = limit ?: -1

internal fun mapSignupSourceOptions(rows: List<SignupSourceOptionDto>?): List<SignupSourceOption> {
    val seenKeys = HashSet<String>()
    return (rows.orEmpty()).mapNotNull { row ->
        val key = row.key?.trim().orEmpty()
        val label = row.label?.trim().orEmpty()
        // Trimmed blank keys or labels are dropped; for a duplicate key, only the first row
        // survives.
        if (key.isEmpty() || label.isEmpty() || !seenKeys.add(key)) {
            null
        } else {
            SignupSourceOption(
                key = key,
                label = label,
                allowDetail = row.allowDetail,
                detailPlaceholder = row.detailPlaceholder?.trim()?.takeIf(String::isNotEmpty),
            )
        }
    }
}
