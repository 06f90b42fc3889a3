package sg.weltevio.next.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.NextStepOpinion
import sg.weltevio.next.data.model.NextStepProposal
import sg.weltevio.next.ui.viewmodel.NextStepUiState
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

/**
 * 下一步：提案列表与详情。Back in the detail returns to the list; the help sheet's feedback action
 * leaves the page (onFinish) for the assistant chat.
 */
@Composable
fun NextStepScreen(
    state: NextStepUiState,
    viewModel: NextStepViewModel,
    onDismiss: () -> Unit,
    onFinish: () -> Unit,
    onContinueBeta: (String) -> Unit,
    continuingBeta: Boolean,
) {
    val helpOpen = remember { mutableStateOf(false) }
    val composerOpen = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(state.notice) {
        state.notice?.let { snackbar.showSnackbar(it) }
    }
    BackHandler(enabled = state.detailOid != null) { viewModel.backToList() }
    NextStepScaffold(
        helpOpen = helpOpen,
        onFeedback = onFinish,
        state = state,
        model = viewModel,
        composerOpen = composerOpen,
        onDismiss = onDismiss,
        snackbar = snackbar,
        onBeta = onContinueBeta,
        betaReturning = continuingBeta,
    )
}

/** 打开页：加载中或失败提示，失败时可重试。 */
@Composable
fun NextStepOpeningContent(
    message: String,
    onDismiss: () -> Unit,
    onRetry: (() -> Unit)?,
) {
    Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Box(modifier = Modifier.align(Alignment.TopStart)) { OpeningDismissButton(onDismiss) }
        Column(
            modifier = Modifier.align(Alignment.Center).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (onRetry != null) Button(onClick = onRetry) { Text("重试") }
        }
    }
}

@Composable
internal fun nextStepTitle() {
    Text("下一步", fontWeight = FontWeight.SemiBold)
}

/** 小字说明。 */
@Composable
internal fun Hint(text: String) {
    Text(text, fontSize = 12.sp, lineHeight = 18.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun StageChip(proposal: NextStepProposal) {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(
            proposal.stageLabel.ifBlank { proposal.stage },
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

@Composable
internal fun ExplanationBlock(label: String, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text, fontSize = 14.sp, lineHeight = 22.sp)
    }
}

/** An error message with a retry button; nothing is shown while message is null. */
@Composable
internal fun ErrorRow(message: String?, enabled: Boolean = true, onRetry: () -> Unit) {
    if (message == null) return
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(message, modifier = Modifier.weight(1f), fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onRetry, enabled = enabled) { Text("重试") }
    }
}

@Composable
internal fun ProposalCard(proposal: NextStepProposal, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            StageChip(proposal)
            Text(proposal.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            if (proposal.scenario.isNotBlank()) {
                Text(proposal.scenario, fontSize = 14.sp, maxLines = 2, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(proposal.heat, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                when (proposal.stance) {
                    "support" -> Text("已支持", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                    "concern" -> Text("已提顾虑", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/** One opinion; the heart likes or unlikes it. */
@Composable
internal fun OpinionRow(opinion: NextStepOpinion, enabled: Boolean, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(opinion.displayName, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(opinion.body, fontSize = 15.sp, lineHeight = 23.sp)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(onClick = onClick, enabled = enabled) {
                Icon(
                    if (opinion.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (opinion.liked) "取消点赞" else "点赞",
                    tint = if (opinion.liked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (opinion.heat.isNotBlank()) Text(opinion.heat, fontSize = 11.sp)
        }
    }
}

/** 列表：排序、提案卡片、错误重试；到底时加载下一页。 */
@Composable
internal fun ProposalList(state: NextStepUiState, model: NextStepViewModel, modifier: Modifier = Modifier) {
    val proposals = state.proposals
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "sort") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = state.sort == "new", onClick = { model.selectSort("new") }, label = { Text("最新") })
                FilterChip(selected = state.sort == "hot", onClick = { model.selectSort("hot") }, label = { Text("人气") })
            }
        }
        items(
            count = proposals.size,
            key = ProposalListItemKeyAt({ (it as NextStepProposal).oid }, proposals),
            contentType = ProposalListContentTypeAt(ProposalListDefaultKey, proposals),
        ) { index -> ProposalListItem(proposals, model)(this, index) }
        if (state.listError != null) item(key = "error") { ProposalListErrorRow(state, model)(this) }
        if (state.listLoading) {
            item(key = "loading") {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        } else if (state.listNextPage != null) {
            item(key = "more") { ProposalListMoreEffect(state.listNextPage, model)(this) }
        } else if (proposals.isEmpty() && state.listError == null) {
            item(key = "empty") { Hint("还没有提案。") }
        }
    }
}

/** 详情：提案正文、更多说明、大家的看法；到底时加载下一页看法。 */
@Composable
internal fun ProposalDetail(
    state: NextStepUiState,
    model: NextStepViewModel,
    onBeta: (String) -> Unit,
    betaReturning: Boolean,
    onWrite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val moreOpen = remember { mutableStateOf(false) }
    val proposal = state.proposal
    val enabled = !state.busy
    val opinions = state.opinions
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        if (proposal != null) {
            item(key = "content") { with(ProposalDetailContent(proposal, betaReturning, onBeta)) { Content() } }
            item(key = "more") { ProposalDetailMoreSection(proposal, moreOpen) }
            item(key = "actions") { ProposalDetailActions(onWrite, state) }
            items(
                count = opinions.size,
                key = ProposalDetailItemKeyAt({ (it as NextStepOpinion).oid }, opinions),
                contentType = ProposalDetailContentTypeAt(ProposalDetailDefaultKey, opinions),
            ) { index -> ProposalDetailOpinionItem(opinions, enabled, model)(this, index) }
            if (state.detailNextPage != null && !state.detailLoading) {
                item(key = "next") { ProposalDetailNextPageEffect(state.detailNextPage, model)(this) }
            }
        }
        if (state.detailError != null) item(key = "error") { with(ProposalDetailErrorItem(state, enabled, model)) { Content() } }
        if (state.detailLoading) {
            item(key = "loading") {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}

/** 底部表态：支持（再点取消），公共影响的提案还可以提顾虑。 */
@Composable
internal fun StanceBar(state: NextStepUiState, proposal: NextStepProposal, model: NextStepViewModel) {
    Surface(tonalElevation = 3.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            FilledTonalButton(
                onClick = { model.setStance(if (proposal.stance == "support") "none" else "support") },
                enabled = !state.busy,
                modifier = Modifier.weight(1f),
            ) { Text(if (proposal.stance == "support") "已支持" else "支持") }
            if (proposal.impact == "public") {
                OutlinedButton(
                    onClick = ToggleConcernAction(model),
                    enabled = !state.busy,
                    modifier = Modifier.weight(1f),
                ) { ProposalConcernLabel(proposal)(this) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HelpSheet(onDismiss: () -> Unit, onFeedback: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { HelpColumnContent(onFeedback) }
    }
}

/** 写看法底抽；提交成功后关闭。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OpinionComposer(
    state: NextStepUiState,
    model: NextStepViewModel,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val awaitingResult = remember { mutableStateOf(false) }
    LaunchedEffect(state.busy) {
        if (awaitingResult.value && !state.busy) {
            awaitingResult.value = false
            if (state.mutationError == null && !state.opinionRetryPending) onDismiss()
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { OpinionSheetContent(state, model, !state.busy, onOpenSettings, awaitingResult) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ConcernSheet(state: NextStepUiState, proposal: NextStepProposal, model: NextStepViewModel) {
    ModalBottomSheet(onDismissRequest = { model.toggleConcern() }) {
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { ConcernColumnContent(state, model, !state.busy, proposal) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ParticipantSettings(state: NextStepUiState, model: NextStepViewModel) {
    ModalBottomSheet(onDismissRequest = { model.closeSettings() }) {
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { ParticipantSettingsContent(state, model) }
    }
}
