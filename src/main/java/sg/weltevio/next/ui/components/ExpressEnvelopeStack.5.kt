package sg.weltevio.next.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

private fun getGroupBounds(state: MutableState<FloatBounds>): FloatBounds = state.value

private fun getGroupText(state: MutableState<String>): String = state.value

private fun isGroupDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupFlagD(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onGroupCardPositioned(s: String, state: MutableState<FloatBounds>, coordinates: LayoutCoordinates) {
    val position = coordinates.positionOnScreen()
    // Bounds are stored before the tour check so that open requests always carry the latest
    // position.
    setGroupBounds(state, FloatBounds(position.x, position.y, coordinates.size.width.toFloat(), coordinates.size.height.toFloat()))
    if (!OnboardingTour.isActive) return
    // Spotlight area for the onboarding tour.
    val spotlight =
        Rect(position.x, position.y, position.x + coordinates.size.width, position.y + coordinates.size.height)
    // The first matching branch wins. With no diaryOid set, every non-"PULL" card overwrites
    // envelopeBounds, so the last one positioned is kept.
    when {
        OnboardingTour.diaryOid == s -> OnboardingTour.envelopeBounds = spotlight
        OnboardingTour.diaryOid == null && s != "PULL" -> OnboardingTour.envelopeBounds = spotlight
        s == "PULL" -> OnboardingTour.pullEnvelopeBounds = spotlight
    }
}

private fun onGroupCardTap(sheetRequested: Boolean, hapticsEnabled: Boolean, feedback: HapticFeedback, dialogRequested: Boolean, list: List<Moment>, function: (EnvelopeOpenRequest) -> Unit, s: String, origin: Offset, sheetOpen: MutableState<Boolean>, dialogOpen: MutableState<Boolean>, boundsState: MutableState<FloatBounds>) {
    // The sheet takes precedence over the dialog, and the dialog over opening. An empty list opens
    // nothing and skips the haptic.
    when {
        // Sheet taps are ignored during the WAITING step of the tour, with no haptic.
        sheetRequested -> { if (OnboardingTour.step == OnboardingTour.Step.WAITING) return@onGroupCardTap; if (hapticsEnabled) feedback.performHapticFeedback(HapticFeedbackType.LongPress); setGroupSheetOpen(sheetOpen, true) }
        dialogRequested -> { if (hapticsEnabled) feedback.performHapticFeedback(HapticFeedbackType.LongPress); setGroupDialogOpen(dialogOpen, true) }
        else -> { val moment = list.firstOrNull() ?: return@onGroupCardTap; if (hapticsEnabled) feedback.performHapticFeedback(HapticFeedbackType.LongPress); function(EnvelopeOpenRequest(moment, list, s, origin, getGroupBounds(boundsState))) }
    }
}

@Composable
private fun EnvelopeClearOverlay(state: EnvelopeClearState, origin: Offset, onClear: (EnvelopeClearState) -> Unit) {
    val density = LocalDensity.current
    // This is keyed on diaryOid, so a new oid restarts at 0. A new state with the same oid keeps
    // the current value, and if that is already 1 the animation ends at once and onClear runs
    // immediately.
    val progress = remember(state.diaryOid) { Animatable(0f) }
    LaunchedEffect(state) {
        progress.animateTo(1f)
        onClear(state)
    }
    val cardWidth = with(density) { 128.dp.toPx() }
    val cardHeight = with(density) { 80.dp.toPx() }
    // Without source bounds, a 128x80 dp card is assumed at origin, which makes both offsets 0.
    val source = state.sourceBounds ?: FloatBounds(origin.x, origin.y, cardWidth, cardHeight)
    val originDx = source.left - origin.x
    val originDy = source.top - origin.y
    val value = progress.value.coerceIn(0f, 1f)
    // The envelope and badge fade out over the first 18% of progress and then stay hidden. For
    // example, progress 0.09 gives alpha 0.5, and 0.18 or more gives 0.
    val binding = (1f - value / 0.18f).coerceIn(0f, 1f)
    val appMode = ThemeStore.appThemeMode.value
    // Only DARK, or SYSTEM while the system is dark, counts as dark. Every other mode is light.
    val isDarkTheme = when (appMode) { sg.weltevio.next.data.local.AppThemeMode.DARK -> true; sg.weltevio.next.data.local.AppThemeMode.SYSTEM -> isSystemInDarkTheme(); else -> false }
    val palette = resolveEnvelopePalette(isDarkTheme, MaterialTheme.colorScheme.primary).copy(state.color)
    Box(Modifier.offset { IntOffset(originDx.roundToInt(), originDy.roundToInt()) }.size(with(density) { source.width.toDp() }, with(density) { source.height.toDp() }), contentAlignment = Alignment.TopStart) {
        // The card shrinks to 92% at full progress.
        EnvelopeVisual(state.brief, palette, true, { 0f }, Modifier.matchParentSize().graphicsLayer { alpha = binding; val scale = 1f - value * 0.08f; scaleX = scale; scaleY = scale })
        CountBadge(0, Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp).graphicsLayer { alpha = binding })
        // The burst is hidden only while progress is exactly 0, then shown fully.
        WhitePoofBurst(value, Modifier.matchParentSize().graphicsLayer { alpha = if (value <= 0f) 0f else 1f })
    }
}
