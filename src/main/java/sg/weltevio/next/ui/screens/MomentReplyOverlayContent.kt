/*
 * Builds the bottom reply panel of a moment detail screen: a fade strip, an optional first-run
 * profile hint, then a padded panel holding the author row, optional sticker pills, an optional
 * tour slot, a submission status slot and the reply input bar. It talks to its caller through
 * mutable states. Layout callbacks write the measured heights and the author-row flag, and the
 * input bar's focus callback writes the focus and warmup flags. On the next composition those
 * values decide whether the hint is visible. The hint is drawn only once both that visibility and
 * the ready state, handled through a LaunchedEffect, are true.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.domain.model.MomentStickerItem
import sg.weltevio.next.ui.components.FirstRunHint
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun BoxWithConstraintsScope.MomentReplyOverlayContent(
    density: Density,
    showProfileHint: Boolean,
    keyboardLift: MomentKeyboardLift,
    profileHintReadyState: MutableState<Boolean>,
    authorPanelHeightState: MutableIntState,
    hintHeightState: MutableIntState,
    authorRowMeasuredState: MutableState<Boolean>,
    replyFocusedState: MutableState<Boolean>,
    focusKeyboardWarmupState: MutableState<Boolean>,
    panelColor: Color,
    onDismissProfileHint: () -> Unit,
    onProfileClick: () -> Unit,
    stickers: List<MomentQuickSticker>,
    sendingStickerOid: String,
    selectedStickerOid: String,
    chipColor: Color,
    panelInk: Color,
    visualTheme: MomentDetailVisualTheme,
    onStickerClick: (MomentStickerItem) -> Unit,
    tourPledge: (@Composable () -> Unit)?,
    submissionStatus: @Composable () -> Unit,
    value: String,
    isSending: Boolean,
    sendLabel: String,
    titleName: String,
    panelMuted: Color,
    inputColor: Color,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    avatarUrl: String,
    avatarFrameId: String,
    ownerIsPro: Boolean,
    diaryTimeText: String
) {
    // The profile hint is only shown when the author panel plus the hint fit below the status bar.
    val availableHeightPx = constraints.maxHeight - WindowInsets.statusBars.getTop(density) - with(density) { 24.dp.roundToPx() }
    // The reserve is the last measured hint height plus 30dp. The hint height is whatever was last
    // recorded, so before the hint has been laid out the reserve covers only what the state holds
    // plus 30dp. Example: a 60px hint at density 2 gives 60 + 60 = 120px.
    val measuredHintReserve = with(density) { hintHeightState.intValue + 30.dp.roundToPx() }
    // Both heights are read during composition, so a new measurement written by the layout
    // callbacks below triggers recomposition and a fresh total.
    val measuredTotalPanelPx = authorPanelHeightState.intValue + measuredHintReserve
    // Example: a 500px panel plus a 120px reserve gives 620px. With maxHeight 1000, a 48px status
    // bar and 24dp = 48px at density 2, the available height is 904px, so it fits. A panel height
    // of 0 (not yet measured) always fails.
    val measuredPanelFitsViewport: () -> Boolean = {
        authorPanelHeightState.intValue > 0 && measuredTotalPanelPx <= availableHeightPx
    }
    // Any active typing signal hides the hint: a lifted keyboard, a focused reply field or the
    // focus warmup flag. The hint then does not sit over the input while the user types.
    val profileHintVisible =
        showProfileHint &&
            authorRowMeasuredState.value &&
            measuredPanelFitsViewport() &&
            !keyboardLift.isVisible &&
            !replyFocusedState.value &&
            !focusKeyboardWarmupState.value

    // Keyed on visibility, so each change restarts the effect and passes the new value with the
    // ready state to litMomentReplyOverlayProfileHint. The ready state then gates drawing below.
    LaunchedEffect(profileHintVisible) {
        litMomentReplyOverlayProfileHint(profileHintReadyState, profileHintVisible)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        // A 30dp strip that fades from transparent to the panel colour at 0.96 alpha, blending
        // whatever is behind the overlay into the panel.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            panelColor.copy(alpha = 0.96f)
                        )
                    )
                )
        )
        // Visibility alone is not enough; the ready state set through the effect must also be
        // true.
        if (profileHintVisible && profileHintReadyState.value) {
            // Each layout of the hint writes its pixel height into hintHeightState, which feeds
            // the reserve used in the fit check above.
            FirstRunHint(
                text = "点这里，看看对方",
                onDismiss = onDismissProfileHint,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .widthIn(max = 280.dp)
                    .onGloballyPositioned { coordinates ->
                        hintHeightState.intValue = coordinates.size.height
                    },
                flipArrow = true
            )
        }

        // This modifier comes first in the panel's chain, so the recorded height includes the
        // navigation bar inset and the panel padding, not only the content.
        val measuredPanel: Modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates ->
                val coordinateHeight = coordinates.size.height
                authorPanelHeightState.intValue = coordinateHeight
                // Only while the onboarding tour is in its detail step, the panel's top edge in
                // screen pixels is published to the tour.
                if (OnboardingTour.isInDetail) {
                    OnboardingTour.replyPanelTop = coordinates.positionOnScreen().y
                }
            }
        // The background is applied before navigationBarsPadding, so the panel colour also fills
        // the area behind the navigation bar.
        val navInset: Modifier = Modifier
            .background(panelColor)
            .navigationBarsPadding()
        val panelPadding: Modifier = Modifier
            .padding(
                start = 34.dp,
                top = 18.dp,
                end = 34.dp,
                bottom = 18.dp
            )
        Column(
            modifier = measuredPanel
                .then(navInset)
                .then(panelPadding),
            horizontalAlignment = Alignment.Start
        ) {
            // The whole row opens the profile. The author-row flag becomes true only once the row
            // has a non-zero height, which is one of the hint's conditions. The vertical padding
            // comes after these modifiers, so it lies inside the tappable and measured area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onProfileClick)
                    .onGloballyPositioned { coordinates ->
                        authorRowMeasuredState.value = coordinates.size.height > 0
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title name is passed as the avatar's initial source.
                MomentReplyAvatar(
                    avatarUrl = avatarUrl,
                    avatarFrameId = avatarFrameId,
                    initial = titleName
                )
                Spacer(Modifier.width(14.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = titleName,
                        color = panelInk,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = wqyMicrohei,
                        lineHeight = 23.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // A blank time text drops both the line and its 2dp gap, leaving a single-line
                    // name.
                    if (diaryTimeText.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = diaryTimeText,
                            color = panelMuted,
                            fontSize = 12.sp,
                            fontFamily = wqyMicrohei,
                            lineHeight = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                // The badge and its 8dp gap appear only for owners with the pro flag, after the
                // weighted name column.
                if (ownerIsPro) {
                    Spacer(Modifier.width(8.dp))
                    MomentInlineProBadge()
                }
            }
            // Either branch leaves a 12dp gap under the author row. With stickers, the pill row
            // also gets another 12dp below it.
            if (stickers.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                MomentReplyStickerPillRow(
                    stickers = stickers,
                    sendingStickerOid = sendingStickerOid,
                    selectedStickerOid = selectedStickerOid,
                    stickerBg = chipColor,
                    stickerText = panelInk,
                    bubbleColor = visualTheme.accent,
                    onBubbleColor = visualTheme.onAccent,
                    panelBg = panelColor,
                    onStickerClick = onStickerClick
                )
                Spacer(Modifier.height(12.dp))
            } else {
                Spacer(Modifier.height(12.dp))
            }
            // The tour slot and its trailing 12dp gap are composed only when a pledge composable
            // is supplied.
            if (tourPledge != null) {
                tourPledge()
                Spacer(Modifier.height(12.dp))
            }
            submissionStatus()
            // Focus sets both the focus flag and the warmup flag to the same value. Either one
            // hides the hint, so focusing the input removes it on the next composition.
            val onReplyFocusChanged: (Boolean) -> Unit = { focused ->
                replyFocusedState.value = focused
                focusKeyboardWarmupState.value = focused
            }
            // The input bar is the last child, so it sits at the bottom of the panel just above
            // the padding and the navigation inset.
            MomentReplyInputBar(
                value = value,
                isSending = isSending,
                sendLabel = sendLabel,
                titleName = titleName,
                visualTheme = visualTheme,
                panelInk = panelInk,
                panelMuted = panelMuted,
                inputColor = inputColor,
                onValueChange = onValueChange,
                onSend = onSend,
                onFocusChanged = onReplyFocusChanged
            )
        }
    }
}
