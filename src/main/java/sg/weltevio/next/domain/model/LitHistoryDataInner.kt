/*
 * Holds the lit-history items, which default to an empty list, never null, when omitted.
 */
package sg.weltevio.next.domain.model

data class LitHistoryDataInner(
    val items: List<LitHistoryItem> = emptyList()
)
