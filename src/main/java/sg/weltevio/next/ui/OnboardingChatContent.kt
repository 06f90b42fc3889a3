/*
 * Shows the onboarding chat screen and, when it finishes, starts a logged-in session for the new
 * user. When the screen first appears, it copies the repository's enabled flag into the chat
 * onboarding store. A finish that carries a logged-in user starts the session at once. A published
 * finish first prepares the onboarding tour, then fetches the user profile before starting the
 * session.
 */
package sg.weltevio.next.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatScreen
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

@Composable
internal fun OnboardingChatContent(
    app: NextApplication,
    authRepository: AuthRepository,
    context: Context,
) {
    // The scope is tied to this composable, so finish handling still running when the content
    // leaves composition is cancelled.
    val coroutineScope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // A null result leaves the store's current flag unchanged; only a definite answer
        // overwrites it.
        app.onboardingRepository.isEnabled()?.let { enabled ->
            ChatOnboardingStore.chatEnabled = enabled
        }
    }
    // The callback receives the finish result and a rect, which is handed to the tour as the card
    // position.
    OnboardingChatScreen(onboardingRepository = app.onboardingRepository) { finish, rect ->
        coroutineScope.launch {
            when (finish) {
                is OnboardingChatModel.Finish.LoggedIn -> authRepository.activateSession(finish.token, finish.user)
                is OnboardingChatModel.Finish.Published -> {
                    // The tour is prepared before the profile lookup, so it is set even when
                    // loading the user fails.
                    OnboardingTour.prepare(
                        userOid = OnboardingChatModel.userOid(finish.token).orEmpty(),
                        diaryOid = finish.diaryOid,
                        post = finish.post,
                        cardRect = rect,
                    )
                    // With the retries below, there are at most three lookups and at most 1.6
                    // seconds of added delay (two waits of 800 ms).
                    var user = app.onboardingRepository.userInfo(finish.token)
                    // The new account's profile may not be available yet, so retry a few times.
                    repeat(2) {
                        if (user == null) {
                            delay(800)
                            user = app.onboardingRepository.userInfo(finish.token)
                        }
                    }
                    // Copying the retried var into a val lets the null check smart-cast it to a
                    // non-null user.
                    val loadedUser = user
                    if (loadedUser != null) {
                        authRepository.activateSession(finish.token, loadedUser)
                    } else {
                        // When every lookup fails, no session is started and only a short toast is
                        // shown.
                        Toast.makeText(context, "网络不太好，请稍后再打开 53Hz", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
