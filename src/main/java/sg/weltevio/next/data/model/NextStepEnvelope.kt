/*
 * Outer response wrapper: a code, a message, and an optional NextStepData payload.
 */
package sg.weltevio.next.data.model

data class NextStepEnvelope(
    val code: Int = -1,
    val msg: String? = null,
    val data: NextStepData? = null
)
