package sg.weltevio.next.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.data.repository.PushRepository
import sg.weltevio.next.data.repository.SSEManager
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.push.PushManager

/** Where the stored session stands: no token, a pending token after the code check, or an account. */
private enum class SessionPhase { LOGGED_OUT, PENDING, ACTIVE }

/**
 * The app's navigation graph. The session decides the screen: logged out starts at the onboarding
 * chat when the backend enables it (else Landing), a pending token goes to sign-up and an account
 * goes home. The sign-in screens don't navigate on success; the graph follows the session instead,
 * so login, sign-up, the onboarding chat and logout all land here.
 */
@Composable
fun NextApp(
    authRepository: AuthRepository,
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    friendRepository: FriendRepository,
    pushRepository: PushRepository,
    sseManager: SSEManager,
    stickerRepository: StickerRepository,
) {
    val context = LocalContext.current
    val app = context.applicationContext as NextApplication
    val navController = rememberNavController()
    val currentUser = authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    val socialEnabled = authRepository.socialEnabled.collectAsState(initial = false)
    var startRoute by remember { mutableStateOf<String?>(null) }
    var consentDeclined by rememberSaveable { mutableStateOf(false) }
    val openChatDetail: (String) -> Unit = { chatOid -> navController.navigate("chat_detail/$chatOid") }

    // Token and status are two reads of one store and may disagree for a moment while it is
    // written (a token without its status yet); such a pair is skipped.
    val phase by remember {
        combine(authRepository.isLoggedIn, authRepository.userStatus) { loggedIn, status ->
            when {
                !loggedIn -> SessionPhase.LOGGED_OUT
                status == "pending" -> SessionPhase.PENDING
                status == "active" -> SessionPhase.ACTIVE
                else -> null
            }
        }.filterNotNull().distinctUntilChanged()
    }.collectAsState(initial = null)
    // The logged-out start is asked of the onboarding config once, when first needed; no answer
    // in time keeps the last known setting.
    var loggedOutRoute by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(phase == SessionPhase.LOGGED_OUT) {
        if (phase == SessionPhase.LOGGED_OUT && loggedOutRoute == null) {
            loggedOutRoute = if (checkOnboarding(app) ?: ChatOnboardingStore.chatEnabled) "onboarding" else "landing"
        }
    }
    val sessionRoute = when (phase) {
        SessionPhase.LOGGED_OUT -> loggedOutRoute
        SessionPhase.PENDING -> "signup"
        SessionPhase.ACTIVE -> "home"
        null -> null
    }
    LaunchedEffect(sessionRoute) {
        val route = sessionRoute ?: return@LaunchedEffect
        if (startRoute == null) {
            startRoute = route
        } else {
            // A new session phase replaces the whole back stack, so back never returns to a
            // sign-in screen after login or to home after logout.
            navController.navigate(route) {
                popUpTo(navController.graph.id) { inclusive = true }
            }
            if (route == "home") PushManager.onLoggedIn(app)
        }
    }

    LaunchedEffect(Unit) {
        sseManager.events.collect(
            GlobalSseCollector(Ref.ObjectRef<Job?>(), this, Ref.ObjectRef<Job?>(), diaryRepository, chatRepository)
        )
    }

    if (!PrivacyConsentStore.hasAccepted.value && !consentDeclined) {
        PrivacyConsentDialog(
            onAccept = { app.acceptPrivacyConsent() },
            onDecline = { consentDeclined = true },
        )
    }

    val start = startRoute ?: return
    NavHost(navController = navController, startDestination = start) {
        composable("onboarding") { OnboardingChatContent(app, authRepository, context) }
        composable("landing") { with(NextAppLandingRoute(navController)) { invoke(it) } }
        composable("phone_check") { with(NextAppPhoneCheckRoute(authRepository, navController)) { invoke(it) } }
        composable("login/{phone}") { with(NextAppLoginRoute(authRepository, navController)) { invoke(it) } }
        composable("otp/{phone}") { with(OtpRoute(authRepository, navController)) { invoke(it) } }
        composable("forgot_password/{phone}") { with(ForgotPasswordRoute(authRepository, navController)) { invoke(it) } }
        composable("signup") { with(SignupRoute(authRepository)) { invoke(it) } }
        composable("home") {
            with(
                HomeRoute(
                    authRepository, diaryRepository, chatRepository, stickerRepository, sseManager,
                    context, socialEnabled, navController, openChatDetail,
                )
            ) { invoke(it) }
        }
        composable("create_diary") { with(CreateDiaryRoute(diaryRepository, authRepository, navController)) { invoke(it) } }
        composable("diary_detail/{diaryOid}") {
            DiaryDetailContent(it, diaryRepository, authRepository, chatRepository, context, navController)
        }
        composable("chat_search") {
            with(NextAppChatSearchRoute(chatRepository, navController, openChatDetail, socialEnabled)) { invoke(it) }
        }
        composable("chat_search_users/{query}") {
            with(NextAppChatSearchUsersRoute(chatRepository, navController, openChatDetail, socialEnabled)) { invoke(it) }
        }
        composable("friend_list") {
            NextAppContent12(it, friendRepository, authRepository, navController, openChatDetail, context, socialEnabled)
        }
        composable("friend_requests") { NextAppContent13(it, friendRepository, navController, context, socialEnabled) }
        composable("chat_detail/{chatOid}") {
            NextAppContent15(it, navController, chatRepository, stickerRepository, sseManager, context, currentUser, socialEnabled)
        }
    }
}
