/*
 * Lists the signed-in user's drafts from the device's draft store in a searchable, filterable
 * screen and reports the user's choice back to the screen that launched it. onCreate styles the
 * window, reads the id of the draft being edited from the intent, and hosts CloudDiaryDraftsRoute.
 * The route opens a DiaryDraftStore for the current owner, loads the drafts, calls the sync
 * coordinator, and derives sets of draft ids that carry a status. CloudDiaryDraftsPage keeps only
 * UI state (query, filter, pending delete, info sheet) and splits the filtered drafts into "today"
 * and "earlier" sections of cards. Editing, creating and going back all end in finishWithResult.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.R
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.local.FeatureInfoStore
import sg.weltevio.next.data.local.LocalDiaryDraft
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Host activity, meant to be started for a result through createIntent; the caller reads the
 * extras set by finishWithResult.
 */
class CloudDiaryDraftsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both system bars take the page background colour, and the light-appearance flags below
        // make their icons dark so they stay visible on it.
        window.statusBarColor = CloudDraftBackground.toArgb()
        window.navigationBarColor = CloudDraftBackground.toArgb()
        // The contrast property exists only from Android Q, hence the version guard; without it
        // the system may draw a scrim over the coloured navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        val app = application as NextApplication
        // Null when the caller is not editing any draft; then no card is highlighted.
        val initialCurrentOid = intent.getStringExtra(EXTRA_CURRENT_DRAFT_OID)
        setContent {
            NextApkTheme {
                // Starts from the cached user so the first frame already has an owner id. While
                // the user is null, ownerId is null, no store is opened and creating drafts stays
                // disabled.
                val currentUser by app.authRepository.currentUser.collectAsState(
                    initial = app.authRepository.getCachedCurrentUser()
                )
                CloudDiaryDraftsRoute(
                    coordinator = app.diaryDraftSyncCoordinator,
                    ownerId = currentUser?.oid,
                    editingDraftId = initialCurrentOid,
                    isPro = currentUser?.isPro == true,
                    onEditDraft = { draftOid -> finishWithResult(ACTION_CONTINUE, draftOid, false) },
                    onNewDraft = { finishWithResult(ACTION_NEW, null, false) },
                    onBack = { currentDeleted -> finishWithResult(null, null, currentDeleted) }
                )
            }
        }
    }

    /**
     * Always returns RESULT_OK, so the caller tells the exits apart by the action extra:
     * "continue" with a draft id, "new" without one, or no action at all for back. A null action
     * or id is left out of the intent rather than stored as null.
     */
    private fun finishWithResult(action: String?, draftOid: String?, currentDeleted: Boolean) {
        setResult(
            Activity.RESULT_OK,
            Intent().apply {
                action?.let { putExtra(EXTRA_RESULT_ACTION, it) }
                draftOid?.let { putExtra(EXTRA_RESULT_DRAFT_OID, it) }
                // Always written, so the caller can read it without a default on every path.
                putExtra(EXTRA_CURRENT_DRAFT_DELETED, currentDeleted)
            }
        )
        finish()
    }

    companion object {
        const val EXTRA_CURRENT_DRAFT_OID = "current_draft_oid"
        const val EXTRA_RESULT_ACTION = "cloud_draft_result_action"
        const val EXTRA_RESULT_DRAFT_OID = "cloud_draft_result_oid"
        const val EXTRA_CURRENT_DRAFT_DELETED = "current_draft_deleted"
        const val ACTION_CONTINUE = "continue"
        const val ACTION_NEW = "new"

        /**
         * A null currentDraftOid is still put as an extra; getStringExtra in onCreate then returns
         * null, the same as if it were absent.
         */
        fun createIntent(context: Context, currentDraftOid: String?): Intent =
            Intent(context, CloudDiaryDraftsActivity::class.java).apply {
                putExtra(EXTRA_CURRENT_DRAFT_OID, currentDraftOid)
            }
    }
}

/**
 * Shared by the window bars, the top bar, the bottom bar and the scaffold, so they blend into one
 * surface.
 */
private val CloudDraftBackground = Color(0xFFF5F5F7)
/**
 * internal rather than private, so other files in the module can use these two colours.
 */
internal val CloudDraftSearchBackground = Color(0xFFECECEF)
private val CloudDraftFilterBackground = Color(0xFFE9E9ED)
private val CloudDraftFilterSelected = Color(0xFF17171C)
internal val CloudDraftMuted = Color(0xFF8A8A96)

@Composable
private fun CloudDiaryDraftsRoute(coordinator: DiaryDraftSyncCoordinator, ownerId: String?, editingDraftId: String?, isPro: Boolean, onEditDraft: (String) -> Unit, onNewDraft: () -> Unit, onBack: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on ownerId, so switching users builds a new store. runCatching turns a failing
    // constructor into a failed Result instead of a crash. A null owner gives a successful null
    // result.
    val storeResult = remember(ownerId) { runCatching { ownerId?.let { DiaryDraftStore(context, it) } } }
    val store = storeResult.getOrNull()
    // mapCatching carries a constructor failure forward and also catches a throwing listDrafts. A
    // null store gives an empty list, so "no user" is not reported as a read failure.
    val initialDrafts = remember(storeResult) { storeResult.mapCatching { it?.listDrafts() ?: emptyList() } }
    // Keyed on storeResult, so the list and the failure flag reset whenever a new store is opened.
    var localDrafts by remember(storeResult) { mutableStateOf(initialDrafts.getOrDefault(emptyList())) }
    var localReadFailed by remember(storeResult) { mutableStateOf(initialDrafts.isFailure) }
    // Saveable, so the highlight survives recreation. Keying on ownerId resets it to the intent's
    // id when the user changes.
    var editingId by rememberSaveable(ownerId) { mutableStateOf(editingDraftId) }
    // Becomes true after any successful-path delete, not only a delete of the current draft, and
    // is what both back paths report.
    var draftsChanged by rememberSaveable(ownerId) { mutableStateOf(false) }

    // Re-reads the local drafts and flags (and reports) a failed read.
    fun reloadLocalDrafts() {
        runCatching { store?.listDrafts() ?: emptyList() }
            .onSuccess { localDrafts = it; localReadFailed = false }
            .onFailure { localReadFailed = true; Toast.makeText(context, "本机草稿读取失败，请稍后重试", Toast.LENGTH_LONG).show() }
    }

    // Runs again for each new store instance and is cancelled when the route leaves composition.
    LaunchedEffect(store) {
        // Reports the initial read failure here rather than inside remember, so the toast is shown
        // from the effect instead of during composition.
        if (initialDrafts.isFailure) Toast.makeText(context, "本机草稿读取失败，请稍后重试", Toast.LENGTH_LONG).show()
        // Stops when there is no owner or the store failed to open; there is then nothing to
        // refresh or sync.
        val owner = ownerId?.takeIf { store != null } ?: return@LaunchedEffect
        // Refresh is called first, the local list is reread after it so the screen reflects what
        // the refresh stored, and only then is a sync requested.
        coordinator.refresh(owner)
        reloadLocalDrafts()
        coordinator.requestSync(owner)
    }
    // System back reports the same flag as the toolbar arrow, so both exits give the caller the
    // same deleted-or-changed signal.
    BackHandler { onBack(draftsChanged) }
    val listItems = localDrafts.map(LocalDiaryDraft::asListItem)
    // A draft shows the conflict label when it has a cloud conflict revision.
    val conflictIds = localDrafts.filter { it.cloudConflictRevision != null }.mapTo(mutableSetOf()) { it.clientId }
    val recoveryIds = localDrafts.filter { it.recoveryOfClientId != null }.mapTo(mutableSetOf()) { it.clientId }
    // The store is queried per draft on every recomposition. With a null store the chain yields
    // null for each draft, so the set is empty.
    val unconfirmedIds = localDrafts.filter { store?.drafts?.publicationAttempt(it.clientId) != null }.mapTo(mutableSetOf()) { it.clientId }
    // The status sets hold clientIds, and asListItem copies clientId into oid, so the page's
    // lookups by draft.oid match them.
    CloudDiaryDraftsPage(
        drafts = listItems,
        recoveryIds = recoveryIds,
        conflictIds = conflictIds,
        unconfirmedIds = unconfirmedIds,
        draftCount = localDrafts.size,
        editingDraftId = editingId,
        isPro = isPro,
        canCreate = store != null && !localReadFailed,
        localReadFailed = localReadFailed,
        onOpen = { onEditDraft(it.oid) },
        onDelete = { draft ->
            if (ownerId != null) scope.launch {
                coordinator.delete(ownerId, draft.oid)
                reloadLocalDrafts()
                if (editingId == draft.oid) editingId = null
                draftsChanged = true
            }
        },
        onNew = onNewDraft,
        onUpgrade = { ProActivity.open(context, MembershipEntrySource.CLOUD_DRAFTS) },
        onBack = { onBack(draftsChanged) }
    )
}
/**
 * Uses clientId for both id fields, so the list works on local ids. A missing revision becomes 0
 * and a missing audience becomes allClosed(). updatedAt fills both date fields.
 */
private fun LocalDiaryDraft.asListItem() = CloudDiaryDraft(clientId, clientId, draft.content, draft.images, draft.audience ?: DiaryAudience.allClosed(), draft.genderFilter, revision ?: 0, Date(updatedAt), Date(updatedAt))
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CloudDiaryDraftsPage(drafts: List<CloudDiaryDraft>, recoveryIds: Set<String>, conflictIds: Set<String>, unconfirmedIds: Set<String>, draftCount: Int, editingDraftId: String?, isPro: Boolean, canCreate: Boolean, localReadFailed: Boolean, onOpen: (CloudDiaryDraft) -> Unit, onDelete: (CloudDiaryDraft) -> Unit, onNew: () -> Unit, onUpgrade: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Query, filter and info-sheet visibility are saveable and survive recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var selectedFilter by rememberSaveable { mutableStateOf(CloudDraftFilter.ALL) }
    // Plain remember, so a pending delete confirmation is dropped if the activity is recreated.
    var draftToDelete by remember { mutableStateOf<CloudDiaryDraft?>(null) }
    var showInfo by rememberSaveable { mutableStateOf(false) }
    // Opens the info sheet on first composition when FeatureInfoStore allows it for this key.
    LaunchedEffect(Unit) { if (FeatureInfoStore.shouldAutoShow(context, "cloud_diary_drafts_info_v1")) showInfo = true }
    // Both conditions must hold: the "has images" filter keeps drafts with at least one image, and
    // the query is trimmed and matched against the content ignoring case. For example, a query of
    // "  Rain " matches content containing "rainy day".
    val filteredDrafts = remember(drafts, query, selectedFilter) {
        val normalizedQuery = query.trim()
        drafts.filter { d -> (selectedFilter == CloudDraftFilter.ALL || d.images.isNotEmpty()) && (normalizedQuery.isBlank() || d.content.contains(normalizedQuery, true)) }
    }
    // The two lists split filteredDrafts by isToday, so each draft lands in exactly one section.
    val todayDrafts = remember(filteredDrafts) { filteredDrafts.filter { isToday(it.updatedAt.time) } }
    val earlierDrafts = remember(filteredDrafts) { filteredDrafts.filter { !isToday(it.updatedAt.time) } }
    // The info icon gives haptic feedback and opens the same sheet that can appear automatically.
    Scaffold(topBar = { CenterAlignedTopAppBar(title = { Row(verticalAlignment = Alignment.CenterVertically) { Text("云端草稿", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei); IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); showInfo = true }) { Icon(Icons.Outlined.Info, "云端草稿说明", Modifier.size(20.dp)) } } }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } }, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = CloudDraftBackground)) }, bottomBar = { Surface(color = CloudDraftBackground) {
        Button(onClick = onNew, enabled = canCreate, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(48.dp)) { Text("新建草稿", fontFamily = wqyMicrohei) }
    } }, containerColor = CloudDraftBackground) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp)) {
            item {
                // Search field built from BasicTextField inside a rounded row, because the row
                // draws the background and icons itself.
                Row(Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(17.dp)).background(CloudDraftSearchBackground).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Search, "搜索草稿", Modifier.size(20.dp), tint = CloudDraftMuted)
                    // The decoration box draws the placeholder while the query is blank, then the
                    // real field on top of it.
                    BasicTextField(value = query, onValueChange = { query = it }, modifier = Modifier.weight(1f).padding(start = 10.dp), singleLine = true, textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, fontFamily = wqyMicrohei), decorationBox = { inner ->
                        if (query.isBlank()) Text("搜索正文草稿", fontSize = 14.sp, fontFamily = wqyMicrohei, color = CloudDraftMuted)
                        inner()
                    })
                    // The clear button appears only while there is non-blank text.
                    if (query.isNotBlank()) IconButton({ query = "" }, Modifier.size(24.dp)) { Icon(Icons.Outlined.Clear, "清除搜索", Modifier.size(14.dp), tint = CloudDraftMuted) }
                }
            }
            // Tests the unfiltered list, so the pills stay visible when a filter or query leaves
            // no matches, and the user can switch back.
            if (drafts.isNotEmpty()) item {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CloudDraftFilter.entries.forEach { option ->
                        CloudDraftFilterPill(if (option == CloudDraftFilter.ALL) "全部草稿 $draftCount" else "有图片", selectedFilter == option) { selectedFilter = option }
                    }
                }
            }
            if (!isPro) item { Text("当前草稿仅保存在本机", color = CloudDraftMuted, fontSize = 12.sp, fontFamily = wqyMicrohei) }
            if (localReadFailed) item { Text("本机草稿区暂不可用；成功保存到云端的草稿仍会显示。", color = MaterialTheme.colorScheme.error, fontSize = 12.sp, fontFamily = wqyMicrohei) }
            // hasDrafts tells the empty state whether the emptiness comes from filtering or from
            // having no drafts at all.
            if (filteredDrafts.isEmpty()) item { CloudDraftEmptyState(drafts.isNotEmpty(), selectedFilter != CloudDraftFilter.ALL, Modifier.fillMaxWidth().padding(top = 80.dp)) }
            else {
                if (todayDrafts.isNotEmpty()) {
                    item { DraftSectionTitle("今天 · ${todayDrafts.size}") }
                    // Item keys are oids (clientIds). Compose rejects duplicate keys in one list,
                    // and the today/earlier split never puts one draft in both sections.
                    items(todayDrafts, key = { it.oid }) { draft -> CloudDraftCard(draft, recoveryIds.contains(draft.oid), conflictIds.contains(draft.oid), unconfirmedIds.contains(draft.oid), draft.oid == editingDraftId, { onOpen(draft) }, { draftToDelete = draft }) }
                }
                if (earlierDrafts.isNotEmpty()) {
                    item { DraftSectionTitle("更早草稿 · ${earlierDrafts.size}") }
                    items(earlierDrafts, key = { it.oid }) { draft -> CloudDraftCard(draft, recoveryIds.contains(draft.oid), conflictIds.contains(draft.oid), unconfirmedIds.contains(draft.oid), draft.oid == editingDraftId, { onOpen(draft) }, { draftToDelete = draft }) }
                }
            }
        }
    }
    // Confirming runs onDelete before closing the dialog. The delete itself runs in the route's
    // coroutine, so the dialog closes at once.
    draftToDelete?.let { draft -> AlertDialog(onDismissRequest = { draftToDelete = null }, confirmButton = { TextButton(onClick = { onDelete(draft); draftToDelete = null }) { Text("同步删除") } }, dismissButton = { TextButton(onClick = { draftToDelete = null }) { Text("取消") } }, title = { Text("删除同步草稿") }, text = { Text("确认删除这篇同步草稿吗？删除是后台进行，且不会影响已经发布的日记。", fontFamily = wqyMicrohei) }) }
    // Closing the sheet only flips showInfo; the automatic opening in the LaunchedEffect happens
    // once per composition.
    if (showInfo) CloudDraftInfoBottomSheet(isPro = isPro, onDismissRequest = { showInfo = false }, onUpgrade = onUpgrade)
}
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CloudDraftInfoBottomSheet(isPro: Boolean, onDismissRequest: () -> Unit, onUpgrade: () -> Unit) { val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true); val haptic = LocalHapticFeedback.current; ModalBottomSheet(onDismissRequest, sheetState = sheetState, containerColor = MaterialTheme.colorScheme.surface) { Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 48.dp)) { Text("草稿如何保存？", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei, modifier = Modifier.padding(vertical = 16.dp)); Text("未发布的文字会先保存在这台设备。断网时仍可继续编辑、新建和切换草稿。恢复副本会单独保留，方便你核对内容。", style = MaterialTheme.typography.bodyLarge, fontFamily = wqyMicrohei, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 24.sp); Spacer(Modifier.height(22.dp)); Row(verticalAlignment = Alignment.CenterVertically) { ProNameBadge(size = 18.dp, onClick = onUpgrade); Spacer(Modifier.width(9.dp)); Text("云端同步", fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei) }; Spacer(Modifier.height(10.dp)); Text("• 联网后在后台同步，方便跨设备继续编辑\n• 云端最多保存 20 份，不影响继续保存本机草稿\n• 云端未同步成功时，本机内容仍会保留", style = MaterialTheme.typography.bodyLarge, fontFamily = wqyMicrohei, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 26.sp); Spacer(Modifier.height(24.dp)); if (!isPro) {
    Button(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onDismissRequest(); onUpgrade() }, modifier = Modifier.fillMaxWidth()) { Text("升级后开启云端同步", fontFamily = wqyMicrohei) }; Spacer(Modifier.height(10.dp)); OutlinedButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onDismissRequest() }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary), border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)) { Text("使用本机草稿", fontFamily = wqyMicrohei) } } else Button(onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onDismissRequest() }, modifier = Modifier.fillMaxWidth()) { Text("知道了", fontFamily = wqyMicrohei) } } } }
/**
 * The selected pill uses a dark fill with white text; unselected pills use the muted colours.
 */
@Composable private fun CloudDraftFilterPill(text: String, selected: Boolean, onClick: () -> Unit) { Box(contentAlignment = Alignment.Center, modifier = Modifier.height(30.dp).clip(CircleShape).background(if (selected) CloudDraftFilterSelected else CloudDraftFilterBackground).clickable(onClick = onClick).padding(horizontal = 14.dp)) { Text(text, color = if (selected) Color.White else CloudDraftMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei) } }
@Composable private fun DraftSectionTitle(text: String) { Text(text, modifier = Modifier.padding(top = 2.dp, bottom = 2.dp), color = CloudDraftMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei) }
/**
 * One draft card. The status flags come from the route's id sets, and the two callbacks either
 * open the draft or ask the page to confirm a delete.
 */
@Composable private fun CloudDraftCard(draft: CloudDiaryDraft, isRecoveryCopy: Boolean, hasConflict: Boolean, hasPendingPublication: Boolean, isEditing: Boolean, onContinue: () -> Unit, onDelete: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // The border is added only for the draft being edited. It comes after clip and background so
    // it follows the same rounded shape.
    Column(Modifier.fillMaxWidth().clip(shape).background(Color.White).then(
        if (isEditing) Modifier.border(1.5.dp, MaterialTheme.colorScheme.primary, shape) else Modifier
    ).padding(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Blank or whitespace-only content falls back to one label for drafts without
                // images and another for drafts with images; the title is capped at two lines.
                Text(draft.content.trim().ifBlank { if (draft.images.isEmpty()) "空白草稿" else "图片草稿" }, color = Color(0xFF202027), fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Labels are appended in a fixed order after the time. For example, a recovery
                // copy with 2 images that is being edited reads: time, recovery label, "2 张图",
                // editing label.
                Text(buildString {
                    append(draftDisplayTime(draft.updatedAt.time))
                    if (isRecoveryCopy) append(" · 恢复副本")
                    if (hasConflict) append(" · 云备份已暂停，另有恢复副本")
                    if (hasPendingPublication) append(" · 发布结果待确认")
                    if (draft.images.isNotEmpty()) append(" · ${draft.images.size} 张图")
                    if (isEditing) append(" · 正在编辑")
                }, color = CloudDraftMuted, fontSize = 12.sp, fontFamily = wqyMicrohei)
            }
            // The thumbnail sits to the right of the text column, which takes the remaining width.
            Spacer(Modifier.width(12.dp)); CloudDraftThumbnail(draft)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onContinue, Modifier.weight(1f).height(44.dp), shape = CircleShape) { Text("编辑") }
            // Only opens the confirmation dialog through the page; nothing is deleted until it is
            // confirmed.
            Surface(onClick = onDelete, modifier = Modifier.size(44.dp), shape = CircleShape, color = CloudDraftFilterBackground) { Icon(Icons.Outlined.Delete, "删除同步草稿", Modifier.padding(11.dp).size(20.dp), tint = MaterialTheme.colorScheme.primary) }
        }
    }
}
/**
 * Uses the first image's path as the cover, resolved to a full URL by NetworkModule, and crops it
 * into a rounded square. A draft with no images gets a text placeholder.
 */
@Composable private fun CloudDraftThumbnail(draft: CloudDiaryDraft) { val modifier = Modifier.size(56.dp).clip(RoundedCornerShape(13.dp)); val cover = draft.images.firstOrNull()?.path; if (cover != null) AsyncImage(model = NetworkModule.resolveMediaUrl(cover), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) else Box(modifier.background(CloudDraftSearchBackground), contentAlignment = Alignment.Center) { Text("无图", color = CloudDraftMuted, fontSize = 11.sp, fontFamily = wqyMicrohei) } }
@Composable
private fun CloudDraftEmptyState(hasDrafts: Boolean, onlyWithImages: Boolean, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(Modifier.offset(y = (-18).dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.cloud_draft_empty_illustration),
                contentDescription = null,
                modifier = Modifier
                    .width(120.dp)
                    .aspectRatio(1.0981308f),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(18.dp))
            // --- 主文案 ---
            Text(
                text = if (hasDrafts) "没有符合条件的草稿" else "还没有草稿",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei
            )
            Spacer(Modifier.height(8.dp))

            // --- 副文案 ---
            Text(
                text = when {
                    hasDrafts && onlyWithImages -> "当前没有带图片的草稿"
                    hasDrafts -> "换个关键词试试"
                    else -> "开始写作后会先保存在本机"
                },
                color = CloudDraftMuted,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei
            )
        }
    }
}
/**
 * A draft from today shows only hours and minutes; older drafts also show month and day. Both use
 * the default locale and time zone.
 */
private fun draftDisplayTime(timestampMillis: Long): String {
    val pattern = if (isToday(timestampMillis)) "HH:mm" else "MM-dd HH:mm"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(timestampMillis)
}

/**
 * Compares era, year and day-of-year in the default time zone and calendar. Day-of-year alone
 * would match the same day in other years, and the era check keeps equal year numbers in different
 * eras apart.
 */
private fun isToday(timestampMillis: Long): Boolean {
    val today = Calendar.getInstance()
    val candidate = Calendar.getInstance().apply { timeInMillis = timestampMillis }
    return today.get(Calendar.ERA) == candidate.get(Calendar.ERA) &&
        today.get(Calendar.YEAR) == candidate.get(Calendar.YEAR) &&
        today.get(Calendar.DAY_OF_YEAR) == candidate.get(Calendar.DAY_OF_YEAR)
}
