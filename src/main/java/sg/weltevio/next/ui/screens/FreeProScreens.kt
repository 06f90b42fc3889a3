/*
 * Builds the free-Pro screen from one FreeProUiState and a set of callbacks, and keeps no state of
 * its own. videoButtonTitle and VideoRewardNote turn flags such as primaryClaims, isClaiming,
 * isBusy and cooldownRemainingSeconds into a single main button that either watches a video or
 * claims Pro. FreeProScreen places the body built by FreeProPullToRefreshContent under a top bar
 * and adds two overlays whose presence the caller controls: the reward-history sheet while
 * rewardHistory is non-null, and the celebration dialog while state.celebration is set.
 * FreeProRewardHistoryRow formats one granted reward for that history.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sg.weltevio.next.data.model.FreeProDuration
import sg.weltevio.next.data.model.ProOrderItemDto
import sg.weltevio.next.ui.viewmodel.FreeProUiState

/** Pro order types that count as free Pro rewards: redeemed video fragments and invitations. */
internal val freeProRewardOrderTypes = setOf("FREE_PRO", "INVITE")

/**
 * Label of the main free-Pro button: claim when the state's primary action claims, otherwise the
 * video state (playing, cooldown, unavailable, or the fragment count).
 */
internal fun videoButtonTitle(state: FreeProUiState): String {
    // Branches are checked in order, so claiming beats playback, playback beats cooldown, and
    // cooldown beats unavailability; for example, with primaryClaims and isBusy false and
    // cooldownRemainingSeconds 30, the result is "30 秒后可再看" even when disabledReason is set.
    val status = state.status
    return when {
        state.primaryClaims && state.isClaiming -> "正在领取 Pro…"
        // The claimable tier's reward text is preferred over the status reward; with no status the
        // amount is empty and only the surrounding claim wording remains.
        state.primaryClaims -> "领取 ${status?.claimableTier?.reward?.text ?: status?.reward?.text.orEmpty()} Pro"
        state.isBusy -> "正在播放视频…"
        state.cooldownRemainingSeconds > 0 -> "${state.cooldownRemainingSeconds} 秒后可再看"
        // A missing status or any disabledReason marks the task unavailable; past this branch
        // status is non-null, so the fallback can show collected over required fragments, e.g. 3
        // of 10 as （3/10）.
        status == null || state.disabledReason != null -> "视频任务暂不可用"
        else -> "看视频领碎片（${status.fragmentCount}/${status.requiredFragments}）"
    }
}

/**
 * 免费拿 Pro：看视频攒碎片兑换，或邀请朋友。右上角查看领取记录；兑换成功后弹出庆祝。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FreeProScreen(
    state: FreeProUiState,
    onRefresh: () -> Unit,
    onWatchVideo: () -> Unit,
    onClaimReward: () -> Unit,
    onInvite: () -> Unit,
    onClose: () -> Unit,
    rewardHistory: FreeProRewardHistoryState?,
    onLoadRewardHistory: () -> Unit,
    onReloadRewardHistory: () -> Unit,
    onClearRewardHistory: () -> Unit,
    onDismissCelebration: () -> Unit,
) {
    // Every colour on the screen, including the sheet and dialog below, comes from this one
    // palette.
    val palette = rememberXhsPalette()
    // Zero contentWindowInsets means the Scaffold adds no system-bar insets to the padding it
    // passes to the body, so that padding covers only the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("免费拿 Pro", color = palette.ink, fontFamily = StickerFont, fontSize = 20.sp) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = palette.ink)
                    }
                },
                actions = {
                    IconButton(onClick = onLoadRewardHistory) {
                        // Tapping history only asks the caller to load it; the sheet appears once
                        // a non-null rewardHistory comes back in.
                        Icon(Icons.Default.History, contentDescription = "领取记录", tint = palette.ink)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = palette.page),
            )
        },
        containerColor = palette.page,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        FreeProPullToRefreshContent(state, onRefresh, palette, onWatchVideo, onClaimReward, onInvite).invoke(padding)
    }

    // The sheet exists only while rewardHistory is non-null; a swipe or scrim tap calls
    // onClearRewardHistory, and the caller must clear the history for the sheet to stay closed.
    if (rewardHistory != null) {
        ModalBottomSheet(onDismissRequest = onClearRewardHistory, containerColor = palette.page) {
            // The sheet content object is built from the palette, the history state and the reload
            // callback, and its Content is drawn inside the sheet.
            with(FreeProRewardHistorySheetContent(palette, rewardHistory, onReloadRewardHistory)) { Content() }
        }
    }

    // The dialog shows while state.celebration is set; both an outside dismiss and the confirm
    // button call onDismissCelebration, so the caller clears it in one place.
    state.celebration?.let { celebration ->
        AlertDialog(
            onDismissRequest = onDismissCelebration,
            containerColor = palette.paper,
            title = { Text("🎉 领到啦", color = palette.ink, fontFamily = StickerFont) },
            text = {
                Text(
                    "已获得 ${celebration.reward.text} Pro，时长已自动累加。",
                    color = palette.ink,
                    fontFamily = HandFont,
                )
            },
            confirmButton = {
                TextButton(onClick = onDismissCelebration, content = ComposableSingletons.FreeProScreenKt.lambda_1)
            },
        )
    }
}

/**
 * Yellow note that names both ways to earn Pro; it takes only the palette and offers no actions.
 */
@Composable
internal fun FreeProIntroduction(palette: XhsPalette) {
    StickyNote(color = palette.yellow, palette = palette, rotation = -1f) {
        Text("不花钱，也能用 Pro ✨", color = palette.ink, fontSize = 22.sp, fontFamily = StickerFont)
        Spacer(Modifier.height(8.dp))
        Text(
            "两种方式：看完短视频攒 Pro 碎片，集满即可兑换；或者邀请朋友注册，你和朋友都能拿到 Pro。",
            color = palette.ink,
            fontSize = 14.sp,
            fontFamily = HandFont,
            lineHeight = 22.sp,
        )
    }
}

/**
 * The video task: fragment progress, the main button (watch or claim), a claim-now button when a
 * lower tier is already reached, and the current notice (unavailable, error or message).
 */
@Composable
internal fun VideoRewardNote(
    state: FreeProUiState,
    palette: XhsPalette,
    onRefresh: () -> Unit,
    onWatchVideo: () -> Unit,
    onClaimReward: () -> Unit,
) {
    // Nearly everything in the note reads status, so a null status gets its own short branch.
    val status = state.status
    StickyNote(color = palette.pink, palette = palette, rotation = 0.6f) {
        if (status == null) {
            // While status is missing, the text is chosen in this order: the loading message, then
            // disabledReason, then errorMessage, then a generic not-loaded line.
            Text(
                if (state.isLoading) "正在读取任务进度…" else state.disabledReason ?: state.errorMessage ?: "任务进度没加载到",
                color = palette.ink,
                fontSize = 14.sp,
                fontFamily = HandFont,
                lineHeight = 21.sp,
            )
            // The reload pill is hidden during loading, so this note gives no way to start a
            // second refresh while one runs.
            if (!state.isLoading) {
                Spacer(Modifier.height(10.dp))
                Pill("重新加载", palette, icon = Icons.Default.Refresh, onClick = onRefresh)
            }
            // Leaves only the StickyNote content lambda, so the progress bar, buttons and notice
            // below are skipped.
            return@StickyNote
        }
        Text(
            "集满 ${status.requiredFragments} 枚碎片，兑换 ${status.reward.text} Pro",
            color = palette.ink,
            fontSize = 16.sp,
            fontFamily = StickerFont,
        )
        Spacer(Modifier.height(10.dp))
        // Progress is passed as a lambda that reads status.progress; the track uses the paper
        // colour and has rounded caps.
        LinearProgressIndicator(
            progress = { status.progress },
            modifier = Modifier.fillMaxWidth().height(8.dp),
            color = palette.accent,
            trackColor = palette.paper,
            strokeCap = StrokeCap.Round,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "已收集 ${status.fragmentCount}/${status.requiredFragments} 枚",
            color = palette.inkSoft,
            fontSize = 12.sp,
            fontFamily = HandFont,
        )
        Spacer(Modifier.height(12.dp))
        // primaryClaims picks both the callback and the enabled flag, so a claim button is gated
        // by canClaimReward and a watch button by canWatchVideo, and the two are never mixed.
        val primaryClaims = state.primaryClaims
        Button(
            onClick = if (primaryClaims) onClaimReward else onWatchVideo,
            enabled = if (primaryClaims) state.canClaimReward else state.canWatchVideo,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.ink, contentColor = palette.page),
        ) {
            // FreeProAccentButtonContent returns row content, which is invoked with the button's
            // RowScope as receiver.
            FreeProAccentButtonContent(state, primaryClaims, palette)(this)
        }
        // claimableTier is a tier already reached; while the main button still watches videos,
        // this outlined button lets the user claim that tier now.
        val claimNow = status.claimableTier
        if (!primaryClaims && claimNow != null) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = onClaimReward,
                enabled = state.canClaimReward,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, palette.line),
            ) {
                FreeProVideoRewardButtonContent(state, palette, claimNow)
            }
        }
        // Only one notice is shown: disabledReason outranks errorMessage, which outranks message,
        // and when none is set nothing is added.
        val notice = state.disabledReason ?: state.errorMessage ?: state.message
        if (notice != null) {
            Spacer(Modifier.height(10.dp))
            Text(notice, color = palette.inkSoft, fontSize = 12.sp, fontFamily = HandFont, lineHeight = 18.sp)
        }
    }
}

/**
 * Green note for the invitation task; enabled comes from the caller and gates only the invite
 * button.
 */
@Composable
internal fun InvitationRewardNote(
    enabled: Boolean,
    palette: XhsPalette,
    onInvite: () -> Unit,
) {
    StickyNote(color = palette.green, palette = palette, rotation = -0.6f) {
        Text(
            "朋友注册时填了你的邀请码，你得 30 天 Pro，朋友得 7 天。",
            color = palette.ink,
            fontSize = 14.sp,
            fontFamily = HandFont,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(10.dp))
        // The invite button is paper-filled with a line border, unlike the ink-filled main button
        // in VideoRewardNote.
        Button(
            onClick = onInvite,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.paper, contentColor = palette.ink),
            border = BorderStroke(1.dp, palette.line),
            content = ComposableSingletons.FreeProScreenKt.lambda_2,
        )
    }
}

/**
 * The caller's modifier is applied before the background and border, so any padding the caller
 * passes lands outside the card.
 */
@Composable
internal fun FreeProRewardNotes(palette: XhsPalette, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(palette.paper, RoundedCornerShape(12.dp))
            .border(1.dp, palette.line, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("💡 说明", color = palette.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = HandFont)
        // Each note is its own Text, and the column's spacedBy puts 6 dp between the heading and
        // every note.
        listOf(
            "视频完整看完、并经服务器确认后，碎片才会到账。",
            "兑换的 Pro 时长会自动累加到会员有效期。",
            "看视频兑换和邀请好友获得的 Pro，都能在右上角的领取记录里查看。",
        ).forEach {
            Text(it, color = palette.inkSoft, fontSize = 13.sp, fontFamily = HandFont, lineHeight = 19.sp)
        }
    }
}

/**
 * One reward in the history: its title or type, the day it was granted (epoch seconds) and the
 * Pro time it added.
 */
@Composable
internal fun FreeProRewardHistoryRow(order: ProOrderItemDto, palette: XhsPalette) {
    // Duration falls back from minutes to hours times 60 to days times 1440; e.g. null minutes
    // with 2 hours gives 120, and null minutes and hours with 7 days gives 10080.
    val minutes = order.durationMinutes ?: order.durationHours?.times(60) ?: order.days * 1440
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Column(Modifier.weight(1f)) {
            // Without a title, FREE_PRO reads as a video redemption and any other order type as a
            // friend invitation.
            Text(
                order.title ?: if (order.orderType == "FREE_PRO") "看视频兑换" else "邀请好友",
                color = palette.ink,
                fontSize = 14.sp,
                fontFamily = HandFont,
            )
            // createdAt is in epoch seconds, so it is multiplied by 1000 for Date; the formatter
            // is built on each composition with the device's default locale and time zone.
            Text(
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(order.createdAt * 1000)),
                color = palette.inkSoft,
                fontSize = 11.sp,
                fontFamily = HandFont,
            )
        }
        // FreeProDuration turns the minute total into display text, and the plus sign marks it as
        // time added.
        Text(
            "+${FreeProDuration(minutes).text}",
            color = palette.ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = HandFont,
        )
    }
}
