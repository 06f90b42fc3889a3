/*
 * Constants to compare with OnboardingError.apiCode, which is null for non-Api errors.
 */
package sg.weltevio.next.ui.screens.onboarding

/** 服务端错误码（[OnboardingError.Api.code]）。 */
object OnboardingErrorCode {
    const val PARAM = 1
    const val PERM = 2
    const val LIMIT = 3
    const val NOT_FOUND = 4
    const val INVALID = 6
    const val EXPIRE = 7
    const val BANNED = 9
}
