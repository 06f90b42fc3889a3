/*
 * Shows the diary trash screen, which moves through three stages: a gate for users who are not
 * pro, a password gate, and a list of deleted diaries that can be restored. DiaryTrashScreen owns
 * all state and passes plain values and callbacks to the private composables below it. Data flows
 * as follows: unlock trades the password for an access token, loadTrash uses that token to fill
 * the list, and restore sends the token plus an oid and then edits the local list. The token lives
 * only in remembered state. Each thumbnail request also sends the token in a header.
 */
package sg.weltevio.next.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryTrashItem
import sg.weltevio.next.ui.components.rememberAnimatedImeHeight
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Every piece of state lives here. The child composables never call the repository themselves;
 * they only receive values and callbacks. The body chooses one of three contents in a fixed order,
 * so a user who is not pro never sees the password gate, even if a token exists. While
 * restoreTarget is set, a confirmation dialog is drawn above that content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiaryTrashScreen(
    repository: DiaryRepository,
    isPro: Boolean,
    onUpgradePro: () -> Unit,
    onRestored: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // This uses plain remember rather than rememberSaveable, so the typed password is not written
    // into saved instance state. unlock empties it once the token arrives.
    var password by remember { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    // Null means the trash is locked and the password gate is shown. unlock sets the token.
    // loadTrash clears it when the server's error text points at verification, which sends the
    // user back to the password gate.
    var accessToken by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<DiaryTrashItem>>(emptyList()) }
    var totalCount by remember { mutableIntStateOf(0) }
    // This holds only until the first page arrives; after that it mirrors page.limit. It appears
    // in the title as, for example, "3 / 100".
    var trashLimit by remember { mutableIntStateOf(100) }
    var isLoading by remember { mutableStateOf(false) }
    var isUnlocking by remember { mutableStateOf(false) }
    // This is the oid of the restore that is running, or null when none is. While it is non-null,
    // the dialog's confirm button is disabled, and the matching card swaps its label for a
    // spinner.
    var restoringOid by remember { mutableStateOf<String?>(null) }
    var restoreTarget by remember { mutableStateOf<DiaryTrashItem?>(null) }
    // Each card compares expiresAt against this value instead of reading the clock, so every
    // countdown moves together each time the ticker below updates it.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The count of pending deletions for users who are not pro. It comes from diaryTrashSummary,
    // and the gate trusts it only after pendingCountLoaded turns true.
    var pendingCount by remember { mutableIntStateOf(0) }
    var pendingCountLoaded by remember { mutableStateOf(false) }

    // Fetches one page and replaces items, totalCount and trashLimit all at once. It does not
    // cancel an earlier call, so two overlapping loads both write their results. The isLoading
    // flag only shows a spinner while the list is still empty; a reload over existing items keeps
    // them on screen.
    fun loadTrash(token: String) {
        isLoading = true
        scope.launch {
            repository.listDiaryTrash(token)
                .onSuccess { page ->
                    items = page.diaries
                    totalCount = page.count
                    trashLimit = page.limit
                }
                .onFailure { error ->
                    val message = error.message ?: "回收站加载失败"
                    // The server signals a failed or expired verification only through message
                    // text. Any failure message that contains either keyword drops the token and
                    // shows the password gate again. Other failures keep the current list.
                    if (message.contains("验证") || message.contains("密码")) {
                        accessToken = null
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            // This runs after whichever branch ran, so the spinner stops on failure too.
            isLoading = false
        }
    }

    // The guard repeats the button's own rule, because the keyboard Done action calls this
    // function without that check. For example, a 7-character password, or a second press while a
    // request is running, does nothing.
    fun unlock() {
        if (password.length < 8 || isUnlocking) return
        isUnlocking = true
        // The keyboard is hidden before the request starts, so any toast or list that follows is
        // not covered by it.
        keyboardController?.hide()
        scope.launch {
            repository.unlockDiaryTrash(password)
                .onSuccess { token ->
                    password = ""
                    accessToken = token
                    // loadTrash starts its own coroutine. isUnlocking therefore turns false right
                    // after the token is stored, and from then on the list's own isLoading flag
                    // drives the loading state.
                    loadTrash(token)
                }
                .onFailure { error ->
                    Toast.makeText(context, error.message ?: "密码验证失败", Toast.LENGTH_SHORT).show()
                }
            isUnlocking = false
        }
    }

    // Does nothing unless a token exists. restoringOid is set before the coroutine starts, so the
    // dialog's confirm button is already disabled on the next frame.
    fun restore(item: DiaryTrashItem) {
        val token = accessToken ?: return
        restoringOid = item.diary.oid
        scope.launch {
            repository.restoreDiaryFromTrash(token, item.diary.oid)
                .onSuccess {
                    Toast.makeText(context, "已恢复动态", Toast.LENGTH_SHORT).show()
                    // After a successful restore, the item is removed from the local list instead
                    // of reloading from the server. The count is clamped at zero: if totalCount
                    // was 0, it stays 0 rather than becoming -1.
                    items = items.filterNot { it.diary.oid == item.diary.oid }
                    totalCount = (totalCount - 1).coerceAtLeast(0)
                    // The parent is told about the restore, so it can refresh whatever list it
                    // owns.
                    onRestored()
                }
                .onFailure { error ->
                    Toast.makeText(context, error.message ?: "恢复失败", Toast.LENGTH_SHORT).show()
                    // Only a failure whose text mentions expiry triggers a reload, because the
                    // server's current list may then differ. Other failures leave the list as it
                    // is.
                    if ((error.message ?: "").contains("过期")) {
                        loadTrash(token)
                    }
                }
            // This clears after either outcome. That re-enables the confirm button and puts the
            // card's label back.
            restoringOid = null
        }
    }

    // A ticker that refreshes nowMillis every 30 seconds while a token exists. It restarts when
    // the token or the list size changes, so a new list gets a fresh time at once. Countdowns
    // therefore step in 30-second increments and are never exact to the second.
    LaunchedEffect(accessToken, items.size) {
        while (accessToken != null) {
            nowMillis = System.currentTimeMillis()
            delay(30_000)
        }
    }

    // The summary request runs only for users who are not pro. If isPro flips to true, the effect
    // restarts and returns at once.
    LaunchedEffect(isPro) {
        if (isPro) return@LaunchedEffect
        repository.diaryTrashSummary()
            .onSuccess { count ->
                pendingCount = count
                pendingCountLoaded = true
            }
            .onFailure {
                // On failure, the count stays 0 but is still marked as loaded. The gate then falls
                // back to its generic wording instead of waiting forever.
                pendingCountLoaded = true
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        DiaryTrashTitle()
                        // The count and limit show only while unlocked, because trashLimit holds
                        // its default until a page arrives.
                        if (accessToken != null) {
                            Text(
                                text = "$totalCount / $trashLimit",
                                fontSize = 11.sp,
                                fontFamily = wqyMicrohei
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(LucidIcon.ChevronLeft, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        // 避免 Scaffold 因键盘弹起再次消费 IME inset，导致键盘下方出现双倍间距。
        contentWindowInsets = WindowInsets.safeDrawing.exclude(WindowInsets.ime)
    ) { padding ->
        val token = accessToken
        // The branches are tested in order. The pro check wins over the token check, and the list
        // is drawn only with a non-null token, captured in the local val so that it can be passed
        // as a String.
        when {
            !isPro -> DiaryTrashProGate(
                pendingCount = pendingCount,
                pendingCountLoaded = pendingCountLoaded,
                onUpgrade = onUpgradePro,
                modifier = Modifier.padding(padding)
            )
            token == null -> DiaryTrashPasswordGate(
                password = password,
                showPassword = showPassword,
                isUnlocking = isUnlocking,
                onPasswordChange = { password = it },
                onToggleVisibility = { showPassword = !showPassword },
                onUnlock = ::unlock,
                modifier = Modifier.padding(padding)
            )
            else -> DiaryTrashList(
                items = items,
                accessToken = token,
                isLoading = isLoading,
                restoringOid = restoringOid,
                nowMillis = nowMillis,
                onRestoreRequest = { restoreTarget = it },
                modifier = Modifier.padding(padding)
            )
        }
    }

    // A dialog is shown whenever a card has asked to restore its item. It quotes the item's
    // audience label, so the user sees the visibility the restored diary will keep.
    restoreTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { restoreTarget = null },
            title = { RestoreDialogTitle() },
            text = {
                Text(
                    "恢复后将回到原发布日期的位置，可见范围仍为“${target.diary.audience.derivedLabel()}”，不会重新推送或发送通知。",
                    fontFamily = wqyMicrohei
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        accessToken?.let {
                            // The target is cleared before restore runs, so the dialog closes at
                            // once and the card's spinner shows the progress. Without a token,
                            // pressing confirm does nothing and the dialog stays open.
                            restoreTarget = null
                            restore(target)
                        }
                    },
                    enabled = restoringOid == null
                ) { RestoreConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { restoreTarget = null }) { RestoreCancelLabel() }
            }
        )
    }
}

/**
 * A stateless password form. The caller owns the text, the visibility flag and the busy flag; this
 * composable only reports edits, toggles and unlock requests.
 */
@Composable
private fun DiaryTrashPasswordGate(
    password: String,
    showPassword: Boolean,
    isUnlocking: Boolean,
    onPasswordChange: (String) -> Unit,
    onToggleVisibility: () -> Unit,
    onUnlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The content is padded by the animated keyboard height instead of the Scaffold inset. The
    // verticalScroll then lets the button be scrolled into view above the keyboard.
    val animatedImeBottom by rememberAnimatedImeHeight()

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(bottom = animatedImeBottom)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 28.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                ) {
                    Icon(
                        LucidIcon.Lock,
                        contentDescription = null,
                        modifier = Modifier.padding(15.dp).size(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "验证当前账号密码",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "回收站可能包含你主动删除的私密内容。密码只用于本次验证，不会保存在设备上。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontFamily = wqyMicrohei,
                )
                Spacer(Modifier.height(20.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { PasswordFieldLabel() },
                    singleLine = true,
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { onUnlock() }),
                    trailingIcon = { DiaryTrashVisibilityToggle(showPassword, onToggleVisibility) },
                )
                Spacer(Modifier.height(14.dp))
                Button(
                    onClick = onUnlock,
                    enabled = password.length >= 8 && !isUnlocking,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = CircleShape,
                ) { DiaryTrashUnlockButtonContent(isUnlocking) }
                Spacer(Modifier.height(10.dp))
                Text(
                    "验证凭证有效 10 分钟，离开此页面后不会保留。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                    fontSize = 11.sp,
                    fontFamily = wqyMicrohei,
                )
            }
        }
    }
}

/**
 * The upsell shown to users who are not pro. Its wording, tint and button label switch on
 * hasPendingDeletion. The inner row and the main button both call onUpgrade.
 */
@Composable
private fun DiaryTrashProGate(
    pendingCount: Int,
    pendingCountLoaded: Boolean,
    onUpgrade: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = MaterialTheme.colorScheme.primary
    // Both conditions are needed. Before the summary returns, pendingCount is still 0, and without
    // the loaded flag a count of 0 could not be told apart from an answer that is still coming.
    val hasPendingDeletion = pendingCountLoaded && pendingCount > 0

    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 20.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(accent.copy(alpha = 0.11f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        LucidIcon.Delete,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = accent
                    )
                }

                Spacer(Modifier.height(16.dp))
                Text(
                    if (hasPendingDeletion) "还有动态可以找回" else "删除后还能找回",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    fontFamily = wqyMicrohei
                )

                Spacer(Modifier.height(8.dp))
                Text(
                    if (hasPendingDeletion) {
                        "主动删除的动态会先进入回收站。开通后即可验证密码并恢复。"
                    } else {
                        "主动删除的动态会保留 72 小时。开通后可进入回收站恢复，最多保留最近 100 条。"
                    },
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                    fontFamily = wqyMicrohei
                )

                Spacer(Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = if (hasPendingDeletion) {
                        MaterialTheme.colorScheme.error.copy(alpha = 0.08f)
                    } else {
                        accent.copy(alpha = 0.075f)
                    }
                ) {
                    DiaryTrashProGateContent(hasPendingDeletion, pendingCount, onUpgrade)
                }

                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = onUpgrade,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    DiaryTrashUpgradeButtonContent(hasPendingDeletion)
                }
            }
        }
    }
}

/**
 * Shows the header note, then one of three states: a spinner during the first load, an empty
 * message, or the card list.
 */
@Composable
private fun DiaryTrashList(
    items: List<DiaryTrashItem>,
    accessToken: String,
    isLoading: Boolean,
    restoringOid: String?,
    nowMillis: Long,
    onRestoreRequest: (DiaryTrashItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
        ) { DiaryTrashListHeaderContent() }

        when {
            // The spinner is shown only when there is nothing to show yet. A reload over existing
            // items keeps the list visible instead.
            isLoading && items.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
            items.isEmpty() -> DiaryTrashEmptyState(Modifier.fillMaxSize())
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each row is keyed by oid, so removing a restored item keeps the other rows'
                // state in place. The keys must be unique within the list, because Compose rejects
                // duplicate keys.
                items(items, key = { it.diary.oid }) { item ->
                    DiaryTrashCard(
                        item = item,
                        accessToken = accessToken,
                        nowMillis = nowMillis,
                        isRestoring = restoringOid == item.diary.oid,
                        onRestore = { onRestoreRequest(item) },
                    )
                }
            }
        }
    }
}

/**
 * Works out how long the item has left from the shared nowMillis, so every card updates on the
 * same tick. It disables restoring once the time has run out.
 */
@Composable
internal fun DiaryTrashCard(
    item: DiaryTrashItem,
    accessToken: String,
    nowMillis: Long,
    isRestoring: Boolean,
    onRestore: () -> Unit,
) {
    // Whole seconds are taken by integer division, and the past is clamped to 0. For example,
    // 90,500 ms left gives 90 s, and an expiresAt 5 s in the past gives 0, which counts as
    // expired.
    val remainingSeconds = ((item.expiresAt.time - nowMillis) / 1000).coerceAtLeast(0)
    val expired = remainingSeconds <= 0

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            DiaryTrashThumbnail(item, accessToken)
            Spacer(Modifier.width(12.dp))

            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.diary.content.trim().ifBlank { "图片动态" },
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Medium,
                    fontFamily = wqyMicrohei,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = "原发布于 ${formatDiaryDate(item.diary.createdAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = wqyMicrohei,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = if (expired) "已过期" else "剩余 ${formatRemainingTime(remainingSeconds)}",
                    color = if (remainingSeconds <= 3600) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontWeight = if (remainingSeconds <= 3600) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = wqyMicrohei,
                )
            }

            Spacer(Modifier.width(8.dp))
            // Restoring is blocked for expired items and for the item that is already being
            // restored. Other cards stay clickable, but the dialog's confirm button stays disabled
            // while any restore is running.
            OutlinedButton(
                onClick = onRestore,
                enabled = !expired && !isRestoring,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
                shape = CircleShape,
            ) { DiaryTrashRestoreContent(isRestoring) }
        }
    }
}

/**
 * Draws the first image of the diary. When there is no image, or its path is blank, it draws a
 * placeholder of the same size instead.
 */
@Composable
private fun DiaryTrashThumbnail(item: DiaryTrashItem, accessToken: String) {
    val context = LocalContext.current
    val firstImage = item.diary.images.firstOrNull()

    // This is true only when firstImage is non-null and has a non-blank path, which is why the
    // assertion below holds.
    if (!firstImage?.path.isNullOrBlank()) {
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(NetworkModule.resolveMediaUrl(firstImage!!.path))
                .addHeader("X-Diary-Trash-Access", accessToken)
                .build(),
            contentDescription = "动态图片",
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(13.dp)),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) { Icon(imageVector = Icons.Outlined.Image, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
private fun DiaryTrashEmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(50.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "回收站是空的",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "主动删除的动态会在这里保留 72 小时",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = wqyMicrohei,
        )
    }
}

/**
 * Builds a new formatter on each call, using the device's default locale. The pattern shows month,
 * day and time but no year.
 */
private fun formatDiaryDate(date: Date): String =
    SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault()).format(date)

/**
 * Expects whole seconds that are not negative. For example, 59 gives the under-one-minute text,
 * 3,599 gives "59分钟", and 5,400 gives "1小时30分".
 */
private fun formatRemainingTime(seconds: Long): String {
    if (seconds < 60) return "不足1分钟"
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    // Leftover seconds under a minute are dropped, not rounded. For example, 3,719 s gives 1 hour
    // 1 minute.
    return if (hours > 0) "${hours}小时${minutes}分" else "${minutes}分钟"
}

@Composable private fun DiaryTrashTitle() { Text("回收站", fontFamily = wqyMicrohei) }
@Composable private fun RestoreDialogTitle() { Text("恢复动态？", fontFamily = wqyMicrohei) }
@Composable private fun RestoreConfirmLabel() { Text("恢复", fontFamily = wqyMicrohei) }
@Composable private fun RestoreCancelLabel() { Text("取消", fontFamily = wqyMicrohei) }
@Composable private fun PasswordFieldLabel() { Text("当前账号密码", fontFamily = wqyMicrohei) }
@Composable private fun DiaryTrashVisibilityToggle(showPassword: Boolean, onToggle: () -> Unit) { IconButton(onClick = onToggle) { Icon(if (showPassword) LucidIcon.VisibilityOff else LucidIcon.Visibility, if (showPassword) "隐藏密码" else "显示密码") } }
@Composable private fun DiaryTrashUnlockButtonContent(isUnlocking: Boolean) { if (isUnlocking) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary) else Text("验证并进入回收站", fontFamily = wqyMicrohei) }
/**
 * The whole row is clickable and calls the same onUpgrade as the gate's main button. Only the
 * pending wording includes pendingCount.
 */
@Composable private fun DiaryTrashProGateContent(hasPendingDeletion: Boolean, pendingCount: Int, onUpgrade: () -> Unit) { Row(modifier = Modifier.clickable(onClick = onUpgrade).padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(LucidIcon.Trophy, null, modifier = Modifier.size(18.dp), tint = if (hasPendingDeletion) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary); Spacer(Modifier.width(10.dp)); Text(if (hasPendingDeletion) "当前用户尚未开通专业版，仍有 $pendingCount 条主动删除的动态等待找回。" else "专业版可恢复最近 100 条删除记录。普通版不会读取或判断被删除内容。", modifier = Modifier.weight(1f), fontSize = 12.sp, lineHeight = 18.sp, fontFamily = wqyMicrohei) } }
@Composable private fun DiaryTrashUpgradeButtonContent(hasPendingDeletion: Boolean) { Text(if (hasPendingDeletion) "开通专业版以进入回收站" else "开通专业版", fontFamily = wqyMicrohei) }
@Composable private fun DiaryTrashRestoreContent(isRestoring: Boolean) {
    if (isRestoring) {
        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
    } else { Text("恢复", style = MaterialTheme.typography.labelSmall, fontFamily = wqyMicrohei) }
}
@Composable private fun DiaryTrashListHeaderContent() { Text("仅显示你主动删除的动态", modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), fontSize = 12.sp, fontFamily = wqyMicrohei) }
