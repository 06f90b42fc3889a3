/*
 * Hosts the chat onboarding. It creates one OnboardingChatModel that turns model haptics into
 * platform feedback, installs the model's finish callback, starts the model, and draws the content
 * and the agreement dialog. Bubble rects gathered by the conversation list flow back through the
 * finish callback, so a published result carries the post's screen rect. The file also holds
 * helpers the other onboarding files use: the palette for the current light or dark mode, a spring
 * built from a response time and damping, and text in the app font.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.theme.themeFillColor
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 对话式引导页：小鲸鱼一问一答带用户登录或注册，直到发出第一条动态。
 *
 * [onFinish] 收到结束结果；发布结束时一并带上那张动态卡片在屏幕上的位置（给首页引导的飞入动画），
 * 其余情况为 null。
 */
@Composable
fun OnboardingChatScreen(
    onboardingRepository: OnboardingRepository,
    onFinish: (OnboardingChatModel.Finish, Rect?) -> Unit,
) {
    // This scope is cancelled when the screen leaves composition, and it is handed to the model.
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Remembered without keys, so one model lives for the whole composition and its haptic lambda
    // keeps the haptics instance from the first composition.
    val model = remember {
        OnboardingChatModel(scope, onboardingRepository) { haptic ->
            if (ThemeStore.hapticEnabled.value) {
                haptics.performHapticFeedback(
                    when (haptic) {
                        // Four model haptic kinds collapse onto two platform types.
                        OnboardingChatModel.Haptic.TAP, OnboardingChatModel.Haptic.SOFT -> HapticFeedbackType.TextHandleMove
                        OnboardingChatModel.Haptic.SUCCESS, OnboardingChatModel.Haptic.ERROR -> HapticFeedbackType.LongPress
                    }
                )
            }
        }
    }
    // Screen rects of the bubbles, keyed by message id; the published post's rect goes out with
    // the finish.
    val bubbleBounds = remember { mutableMapOf<Int, Rect>() }
    // The callback installed once below always calls the latest onFinish passed in.
    val finish by rememberUpdatedState(onFinish)
    // Keyed on the remembered model, so it runs once. The callback is assigned before start() so
    // it is in place for any finish the model reports after starting.
    LaunchedEffect(model) {
        // A rect is produced only for a Published result whose publishedMessageId has a measured
        // bubble; every other case passes null.
        model.onFinish = { result ->
            val rect = (result as? OnboardingChatModel.Finish.Published)
                ?.let { model.publishedMessageId }
                ?.let { bubbleBounds[it] }
            finish(result, rect)
        }
        model.start()
    }

    val accent = themeFillColor(ThemeStore.appPrimaryColor.value)
    val colors = rememberOnboardingColors(accent)
    OnboardingChatScreenContent(colors, accent, model, bubbleBounds)

    // The dialog stays up while the flag is set. Outside taps and "再想想" only clear the flag, while
    // the confirm button hands off to model.agreeAndContinue.
    if (model.showAgreementSheet) {
        AlertDialog(
            onDismissRequest = { model.showAgreementSheet = false },
            title = { OnbText("用户协议与隐私政策", 17, colors.ink, weight = FontWeight.SemiBold) },
            text = {
                OnbText(
                    "继续之前，请阅读并同意《用户协议》和《隐私政策》。手机号只用来登录，不会给任何人看。",
                    14,
                    colors.muted,
                )
            },
            confirmButton = {
                TextButton(onClick = { model.agreeAndContinue() }) {
                    OnbText("同意并继续", 15, colors.accentInk, weight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { model.showAgreementSheet = false }) {
                    OnbText("再想想", 15, colors.muted)
                }
            },
            containerColor = colors.bubble,
        )
    }
}

/** The onboarding palette for the current light/dark mode around [accent]. */
@Composable
internal fun rememberOnboardingColors(accent: Color): OnbColors {
    // An explicit DARK or LIGHT mode overrides the system setting, and only SYSTEM defers to it.
    val dark = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // The palette is rebuilt only when the mode or the accent changes.
    return remember(dark, accent) {
        if (dark) {
            // In dark mode, accent-coloured text is mixed 30% toward white; the light palette uses
            // the accent as is.
            OnbColors(
                dark = true,
                background = Color(0xFF121214),
                ink = Color(0xFFF2F2F5),
                muted = Color(0xFF8E8E93),
                bubble = Color(0xFF232326),
                hairline = Color(0xFF2C2C30),
                chip = Color(0xFF232326),
                skeleton = Color(0xFF2E2E32),
                systemChip = Color(0xFF2A2A2E),
                systemInk = Color(0xFFA0A0A6),
                accent = accent,
                onAccent = Color.White,
                accentInk = lerp(accent, Color.White, 0.3f),
                shadow = Color.Black.copy(alpha = 0.4f),
            )
        } else {
            OnbColors(
                dark = false,
                background = Color(0xFFF7F7F8),
                ink = Color(0xFF1C1C1E),
                muted = Color(0xFF8E8E93),
                bubble = Color.White,
                hairline = Color(0xFFE5E5EA),
                chip = Color.White,
                skeleton = Color(0xFFECECEF),
                systemChip = Color(0xFFE9E9EC),
                systemInk = Color(0xFF6D6D72),
                accent = accent,
                onAccent = Color.White,
                accentInk = accent,
                shadow = Color.Black.copy(alpha = 0.08f),
            )
        }
    }
}

/**
 * A spring given as a settle time ([response], seconds for one oscillation) and a damping
 * fraction, turned into Compose's stiffness and damping ratio.
 */
internal fun <T> onbSpring(response: Double, damping: Double): SpringSpec<T> {
    // Stiffness is omega squared for a unit mass: a response of 0.6 s gives omega ≈ 10.47 and
    // stiffness ≈ 109.7.
    val omega = 2 * PI / response
    return spring(dampingRatio = damping.toFloat(), stiffness = (omega * omega).toFloat())
}

/** Text in the app font at [size] sp. */
@Composable
internal fun OnbText(
    text: String,
    size: Int,
    color: Color,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Line height is 1.45 times the size, so 15 sp text gets 21.75 sp lines, and text past
    // maxLines ends in an ellipsis.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        lineHeight = (size * 1.45f).sp,
        fontWeight = weight,
        fontFamily = wqyMicrohei,
        textAlign = align,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}
