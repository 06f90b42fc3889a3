/*
 * Holds a login token, its user, and optional onboarding summary.
 */
package sg.weltevio.next.ui.screens.onboarding

import sg.weltevio.next.data.model.UserDto

data class OnboardingLogin(val token: String, val user: UserDto, val onboarding: OnboardingSummary?)
