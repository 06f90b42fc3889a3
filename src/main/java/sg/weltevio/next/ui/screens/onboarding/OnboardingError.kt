/*
 * Defines the onboarding failures: fixed network and invalid cases, plus server errors that carry
 * a code.
 */
package sg.weltevio.next.ui.screens.onboarding

/** 错误携带可读 message；[Api] 另带服务端错误码。 */
sealed class OnboardingError(
    message: String,
) : Exception(message) {
    data object Network : OnboardingError("网络好像不太好")

    data object Invalid : OnboardingError("出了点小问题")

    data class Api internal constructor(
        val code: Int,
        val text: String,
    ) : OnboardingError(text)

    /**
     * Null for every case except Api.
     */
    val apiCode: Int?
        get() = (this as? Api)?.code
}
