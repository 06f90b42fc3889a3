/*
 * Every field has a default, so an unset participant is unnamed and anonymous.
 */
package sg.weltevio.next.data.model

data class NextStepParticipant(
    val nickname: String = "",
    val anonymous: Boolean = true
)
