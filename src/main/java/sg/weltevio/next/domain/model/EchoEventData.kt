/*
 * Links one diary oid to the list of diaries matched to it.
 */
package sg.weltevio.next.domain.model

data class EchoEventData(
    val diary_oid: String,
    val matched_diaries: List<MatchedDiary>
)
