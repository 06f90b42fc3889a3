package sg.weltevio.next.ui.components

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

@Composable
private fun EnvelopeGroupCard(
    diaryOid: String,
    moments: List<Moment>,
    item: MomentStatusItem?,
    repository: DiaryRepository,
    isDisabled: Boolean,
    onMatch: (String, String) -> Unit,
    onOpenRequest: (EnvelopeOpenRequest) -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = true,
    targetBounds: Rect? = null,
    onTargetBounds: ((Rect?) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hapticFeedback = LocalHapticFeedback.current
    val isHapticEnabled by ThemeStore.hapticEnabled
    // All per-card state is keyed on diaryOid, so reusing this slot for another diary resets
    // bounds, text, dialogs and the removed flag.
    var cardBounds by remember(diaryOid) { mutableStateOf<Rect?>(null) }
    var matchText by remember(diaryOid) { mutableStateOf<String?>(null) }
    var showRejectedDialog by remember(diaryOid) { mutableStateOf(false) }
    var showDeleteDialog by remember(diaryOid) { mutableStateOf(false) }
    var showProcessingDialog by remember(diaryOid) { mutableStateOf(false) }
    var isDeleting by remember(diaryOid) { mutableStateOf(false) }
    var isWorking by remember(diaryOid) { mutableStateOf(false) }
    var isRemoved by remember(diaryOid) { mutableStateOf(false) }

    // The "PULL" id has no stored match content, so no fetch is made for it. A failed fetch leaves
    // matchText null and the fallbacks below apply.
    LaunchedEffect(diaryOid) {
        if (diaryOid != "PULL") {
            repository.envelopeMatchContent(diaryOid).onSuccess { matchText = it }
        }
    }

    // Returning here also drops any dialog that was showing for this card.
    if (isRemoved) {
        // A removed card draws nothing and releases its first-run target
        SideEffect {
            onTargetBounds?.invoke(null)
        }
        return
    }

    val themeMode by ThemeStore.appThemeMode
    val isDark = themeMode == AppThemeMode.DARK || (themeMode == AppThemeMode.SYSTEM && isSystemInDarkTheme())
    val palette = resolveEnvelopePalette(isDark, MaterialTheme.colorScheme.primary)
    val accent = palette.body

    val message = item?.status
    val itemBrief = item?.brief

    // Text precedence: fetched match text, then the item brief, then the first moment's matched
    // content. Whitespace-only counts as blank. Only "PULL" gets a fixed fallback; other cards can
    // end up with empty text.
    val envText = remember(diaryOid, matchText, moments, message, itemBrief) {
        val mBrief = matchText?.trim().orEmpty()
        if (mBrief.isNotBlank()) mBrief
        else {
            val iBrief = itemBrief?.trim().orEmpty()
            if (iBrief.isNotBlank()) iBrief
            else if (diaryOid == "PULL") {
                moments.firstOrNull()?.matched_diary_content?.trim().orEmpty()
                    .ifBlank { "\u4e3a\u4f60\u53d1\u73b0\u7684\u5171\u9e23" }
            } else moments.firstOrNull()?.matched_diary_content?.trim().orEmpty()
        }
    }

    // "no_match" always replaces the text. "rejected" replaces it only when there is nothing else
    // to show.
    val displayText = remember(diaryOid, envText, message) {
        when {
            message == "no_match" -> "暂未匹配到同频"
            message == "rejected" && envText.isBlank() -> "这条动态暂时不能进入同频"
            else -> envText
        }
    }

    val isEmpty = moments.isEmpty()
    val isRejected = message == "rejected"
    val isReviewing = message == "reviewing"
    val isSearching = message == "searching"
    // Processing applies only while no moments exist. Once moments arrive, a "reviewing" or
    // "searching" status no longer counts.
    val isProcessing = isEmpty && (isReviewing || isSearching)
    // With no moments the badge uses the server count. For example, echoCount 3 shows 3, and a
    // null item shows 0. Otherwise it is the number of moments.
    val displayCount = if (isEmpty) item?.echoCount ?: 0 else moments.size

    var showConfetti by remember(diaryOid) { mutableStateOf(false) }
    // Re-runs whenever a key changes. The burst plays each time the card is settled with moments,
    // including on first composition. The two haptics are 20 ms apart and the confetti lasts 900
    // ms.
    LaunchedEffect(diaryOid, isProcessing, isEmpty, message) {
        if (!isProcessing && !isEmpty) {
            showConfetti = true
            if (isHapticEnabled) {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                delay(20)
                hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            delay(900)
            showConfetti = false
        }
    }

    // An empty card is tappable only to show the rejected or processing dialog. A disabled card
    // never opens.
    val canOpen = (!isEmpty || isRejected || isProcessing) && !isDisabled

    val isFirstRunTarget = highlighted && !isDisabled && !isRejected && (moments.firstOrNull()?.isFirstRunGuideTarget() == true)
    val targetModifier = firstRunTargetBounds(modifier, isFirstRunTarget, targetBounds, onTargetBounds)

    Box(
        modifier = targetModifier
            .onGloballyPositioned { coords ->
                cardBounds = coords.boundsInWindow()
            }
            .graphicsLayer {
                clip = false
                // Hidden while the onboarding flight for this diary has not landed yet
                val inFlight = OnboardingTour.diaryOid == diaryOid && OnboardingTour.flight?.landed == false
                // Disabled or in-flight cards keep their layout, so bounds are still reported, but
                // they draw nothing.
                alpha = if (!isDisabled && !inFlight) 1f else 0f
            }
            .clickable(enabled = canOpen) {
                if (isHapticEnabled) {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                when {
                    // Processing is checked before rejected, so a card that is both shows the
                    // processing dialog.
                    isProcessing -> showProcessingDialog = true
                    isRejected -> showRejectedDialog = true
                    else -> {
                        val request = EnvelopeOpenRequest(
                            moments = moments,
                            diaryHint = displayText,
                            diaryColor = accent,
                            sourceBounds = cardBounds
                        )
                        onOpenRequest(request)
                    }
                }
            },
    ) {
        val layerOffsets = listOf(
            0.dp to 0.dp,
            4.dp to (-4).dp,
            (-4).dp to 4.dp,
            (-4).dp to (-4).dp,
            4.dp to 4.dp
        )
        val layerRotations = listOf(0f, -1.2f, 1.2f, -0.9f, 0.9f)
        // Only the front layer is drawn
        for (index in 0 downTo 0) {
            val (dx, dy) = layerOffsets[index]
            FlatEnvelopeLayer(
                if (index == 0) displayText else "",
                palette,
                index == 0,
                0f,
                Modifier.matchParentSize().offset(dx, dy).graphicsLayer { rotationZ = layerRotations[index] }
            )
        }
        when {
            isProcessing -> PublishingBadge(modifier = Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp))
            isRejected -> RejectedBadge(modifier = Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp))
            else -> CountBadge(count = displayCount, modifier = Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp))
        }
        if (showConfetti) {
            MiniConfettiBurst(modifier = Modifier.align(Alignment.TopEnd).offset(22.dp, (-22).dp))
        }
    }

    if (showRejectedDialog) {
        AlertDialog(
            onDismissRequest = { if (!isWorking) showRejectedDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !isWorking,
                    onClick = {
                        isWorking = true
                        scope.launch {
                            runCatching { repository.deleteDiary(diaryOid) }
                                .onSuccess {
                                    // The card is hidden before onMatch is reported, and onMatch
                                    // runs only after a successful delete.
                                    isRemoved = true
                                    onMatch(diaryOid, displayText)
                                }
                                .onFailure { Toast.makeText(context, "操作失败，请稍后再试", Toast.LENGTH_SHORT).show() }
                            // Reset on both outcomes, so after a failure the card stays and the
                            // button is enabled again.
                            isWorking = false
                            showRejectedDialog = false
                        }
                    }
                ) { Text("重新编辑") }
            },
            title = { Text("未通过审核") },
            text = { Text("这条动态暂时不能进入同频，可以修改后重新发布") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    if (showProcessingDialog) {
        AlertDialog(
            onDismissRequest = { showProcessingDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !isWorking,
                    onClick = {
                        isWorking = true
                        scope.launch {
                            runCatching { repository.deleteDiary(diaryOid) }
                                .onSuccess { isRemoved = true }
                                .onFailure { Toast.makeText(context, "操作失败，请稍后再试", Toast.LENGTH_SHORT).show() }
                            isWorking = false
                            showProcessingDialog = false
                        }
                    }
                ) { Text(if (isReviewing) "撤回审核" else "停止匹配") }
            },
            dismissButton = {
                TextButton(
                    enabled = !isWorking,
                    onClick = { showProcessingDialog = false }
                ) { Text("继续等待") }
            },
            title = { Text("正在处理") },
            text = { Text(if (isReviewing) "这条动态正在审核中" else "正在为你寻找同频") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { if (!isDeleting) showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = {
                        isDeleting = true
                        scope.launch {
                            runCatching { repository.deleteDiary(diaryOid) }
                                .onSuccess { isRemoved = true }
                                .onFailure { Toast.makeText(context, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show() }
                            isDeleting = false
                            showDeleteDialog = false
                        }
                    }
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = { showDeleteDialog = false }
                ) { Text("取消") }
            },
            title = { Text("删除动态") },
            text = { Text("删除后无法恢复，确定要删除吗？") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
