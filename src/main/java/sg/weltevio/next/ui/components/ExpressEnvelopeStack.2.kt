package sg.weltevio.next.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sg.weltevio.next.R
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

@Composable
fun ExpressEnvelopeStack(
    moments: List<Moment>,
    statuses: List<MomentStatusItem> = emptyList(),
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    stickerRepository: StickerRepository,
    onNavigateToUserProfile: (userOid: String) -> Unit,
    onReEditRejectedDiary: (diaryId: String, existingDiaryOid: String) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    focusedDiaryOid: String? = null,
    onRectChanged: (Rect?) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current
    // On-screen bounds of the focused envelope.
    var focusedEnvelopeRect by remember { mutableStateOf<Rect?>(null) }
    // The dispose callback reads the latest onRectChanged, so a recomposition with a new lambda
    // doesn't leave a stale callback to be called later.
    val currentOnRectChanged by rememberUpdatedState(onRectChanged)
    // Whenever the focused diary changes or the stack leaves composition, the old rect is reported
    // as null before any new one arrives.
    DisposableEffect(focusedDiaryOid) {
        onDispose { currentOnRectChanged(null) }
    }
    // If two statuses share a diaryOid, associateBy keeps the last one.
    val statusByOid = remember(statuses) { statuses.associateBy { it.diaryOid } }
    // Moments from the moments list win. A status's own moments fill in only for a diary with no
    // grouped moments, and empty status lists are never added.
    val activeByOid = remember(moments, statuses) {
        moments.groupBy { it.diary_oid }.toMutableMap().apply {
            statuses.forEach { status ->
                if (status.moments.isNotEmpty() && get(status.diaryOid) == null) {
                    put(status.diaryOid, status.moments)
                }
            }
        }
    }

    // Envelope the user tapped; set while its clear flow runs.
    var envelopeClearState by remember { mutableStateOf<EnvelopeClearState?>(null) }
    // Clear state handed to DiaryDetail, settled by the result callback.
    val pendingSpin = remember { mutableStateOf<EnvelopeClearState?>(null) }

    // DiaryDetail is opened for a result so the clear state can be settled when it returns.
    val diaryDetailLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        handleActivityResult(scope, pendingSpin, envelopeClearState, diaryRepository, context, result)
    }

    // Used as a remember key, so starting or ending a clear recomputes the visible slots.
    val clearDiaryOid = envelopeClearState?.diaryOid

    // Drawer slots: every diary with active moments or a status badge
    // (rejected/reviewing/searching, or matched with moments). The envelope being
    // cleared always keeps its slot.
    val visibleDiaryOids = remember(activeByOid, statusByOid, clearDiaryOid) {
        // A diary can appear in both maps, so the union is deduplicated.
        val allOids = (activeByOid.keys + statusByOid.keys).distinct()
        allOids.filter { oid ->
            if (oid == clearDiaryOid) return@filter true
            // "no_match" hides a diary even if it has moments, unless it is being cleared. Unknown
            // statuses fall back to the active-moment check.
            val st = statusByOid[oid]?.status
            if (st != null) {
                when (st) {
                    "rejected", "reviewing", "searching" -> true
                    "matched" -> activeByOid[oid]?.isNotEmpty() == true
                    "no_match" -> false
                    else -> activeByOid[oid]?.isNotEmpty() == true
                }
            } else {
                // Ascending by moment count, with 0 when neither map has a list, so emptier
                // envelopes come first. The sort is stable, so ties keep union order.
                activeByOid[oid]?.isNotEmpty() == true
            }
        }.sortedBy { oid -> activeByOid[oid]?.size ?: statusByOid[oid]?.moments?.size ?: 0 }
    }

    // The onboarding tour's diary is shown here only when it has moments and isn't being cleared.
    val tourDiaryOid = OnboardingTour.diaryOid
    val showTourEnvelope = tourDiaryOid != null && tourDiaryOid != clearDiaryOid &&
        tourDiaryOid in visibleDiaryOids && activeByOid[tourDiaryOid].orEmpty().isNotEmpty()
    // Keyed on the boolean, so onEnvelopeReady fires each time the tour envelope becomes showable
    // again, not on every recomposition.
    LaunchedEffect(showTourEnvelope) {
        if (showTourEnvelope) {
            OnboardingTour.onEnvelopeReady()
        }
    }

    // Screen origin of the stack, added to each envelope's local rect to give screen coordinates.
    var stackPosition by remember { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                stackPosition = coords.positionOnScreen()
            },
    ) {
        // Available size in pixels, fed to radiateOffsets and envelopeElement for layout.
        val sw = with(LocalDensity.current) { maxWidth.toPx() }
        val sh = with(LocalDensity.current) { maxHeight.toPx() }

        Box(
            Modifier
                .fillMaxSize()
                .padding(contentPadding),
            contentAlignment = Alignment.Center,
        ) {
            if (visibleDiaryOids.isEmpty()) {
                Text(
                    text = stringResource(R.string.home_express_zone_empty),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = Controls.Text.copy(alpha = 0.68f),
                        textAlign = TextAlign.Center,
                    ),
                    modifier = Modifier.padding(horizontal = 24.dp),
                )
            } else {
                visibleDiaryOids.forEachIndexed { i, diaryOid ->
                    val count = activeByOid[diaryOid]?.size ?: 0
                    // Blank avatar URLs are dropped, so avatarUrls may be shorter than count.
                    val avatarUrls = activeByOid[diaryOid]
                        ?.mapNotNull { it.submitter_avatar_url?.takeIf { u -> u.isNotBlank() } }
                        .orEmpty()

                    // The offset depends only on slot index and slot count, so adding or removing
                    // a diary can move every envelope.
                    val position = radiateOffsets(i, visibleDiaryOids.size, sw, sh)
                    envelopeElement(
                        spec = EnvelopeSpec(
                            diaryOid = diaryOid,
                            badge = count,
                            avatarUrls = avatarUrls,
                        ),
                        position = position,
                        sw = sw,
                        sh = sh,
                        isFocused = focusedDiaryOid == diaryOid,
                        onClick = {
                            // Marks the envelope as being cleared, then spins and opens DiaryDetail.
                            val clearState = EnvelopeClearState(
                                diaryOid = diaryOid,
                            )
                            envelopeClearState = clearState
                            scope.launch {
                                // A null intent means no navigation happens, and pendingSpin is
                                // left untouched.
                                val intent = performGalaxySpinAndNavigate(context, view, clearState, diaryRepository)
                                    ?: return@launch
                                // Set just before launching so the result callback knows which
                                // clear state to settle.
                                pendingSpin.value = clearState
                                diaryDetailLauncher.launch(intent)
                            }
                        },
                        onRectChanged = { r ->
                            val onScreen = r.translate(stackPosition)
                            if (focusedDiaryOid == diaryOid && focusedEnvelopeRect != onScreen) {
                                // Reported only for the focused envelope and only when the rect
                                // actually changes, so repeated layout passes don't flood the
                                // callback.
                                focusedEnvelopeRect = onScreen
                                onRectChanged(onScreen)
                            }
                        },
                    )
                }
            }
        }
    }
}
