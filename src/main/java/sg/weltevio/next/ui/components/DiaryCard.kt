/*
 * Renders one diary as a rounded card: a header with the creation time, an optional edit time, a
 * collection badge, pin and private tags, and either a selection circle or the share and more
 * buttons. Below come expandable text, an image grid, an optional status line and like and comment
 * counts. Local remembered flags decide which overlay is shown: the more-actions sheet leads to a
 * delete confirmation, the audience sheet, the edit-info sheet or the collection picker. The
 * picker edits a local set that goes through the repository only when the sheet is dismissed and
 * the set has changed. DiaryCollectionBadge and Container are small helpers used by the card
 * header.
 */
package sg.weltevio.next.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.screens.DiaryCollectionPickerSheet
import sg.weltevio.next.ui.screens.DiaryCollectionsActivity
import sg.weltevio.next.ui.screens.DiaryImageViewerActivity
import sg.weltevio.next.ui.screens.ProActivity
import sg.weltevio.next.ui.screens.triggerProfileHaptic
import sg.weltevio.next.ui.theme.Primary
import sg.weltevio.next.ui.theme.wqyMicrohei
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 日记卡片组件
 * 显示日记的完整信息，包括时间、内容、图片
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun DiaryCard(
    diary: Diary,
    onDelete: ((String) -> Unit)? = null,
    onAudienceChange: ((String, DiaryAudience) -> Unit)? = null,
    onMoreClick: ((String) -> Unit)? = null,
    selectable: Boolean = false,
    onCardClick: ((String) -> Unit)? = null,
    onShare: ((String) -> Unit)? = null,
    onDetailClick: ((Diary) -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    showLikes: Boolean = true,
    showCollections: Boolean = true,
    repository: DiaryRepository? = null,
    onCollectionChanged: ((String?, String?) -> Unit)? = null,
    selected: Boolean? = null,
    onSelectedChange: ((Boolean) -> Unit)? = null,
    errorMessage: String? = null,
    isError: Boolean = false,
    selectionDisabled: Boolean = false,
    onReadOnlyClick: (() -> Unit)? = null
) {
    // A non-null selected puts the card in selection mode, whatever its value; checked is true
    // only for an explicit true, so null and false both read as unchecked.
    val isSelectionMode = selected != null
    val checked = selected == true
    // Toggling needs all three: selection mode, a listener, and no disabled flag. The header
    // circle's enabled test repeats this condition so the circle and a tap on the card behave
    // alike.
    val canToggleSelection = isSelectionMode && onSelectedChange != null && !selectionDisabled
    // 选择模式下点击卡片切换选中状态；非选择模式下为普通点击
    val cardClick: (() -> Unit)? = if (canToggleSelection) {
        { onSelectedChange!!(!checked) }
    } else if (isSelectionMode && selectionDisabled && onReadOnlyClick != null) {
        // A disabled card in selection mode still reacts when a read-only handler is given, so a
        // tap can report why the item can't be picked.
        onReadOnlyClick
    } else if (isSelectionMode) {
        // In selection mode with no listener and no read-only handler, the card gets no click
        // modifier at all.
        null
    } else {
        // Outside selection mode, a plain tap on the card runs onLongClick; a null onLongClick
        // leaves the card without a click modifier.
        onLongClick
    }
    // Both formatters are remembered so they aren't rebuilt on every recomposition; Locale.CHINESE
    // matches the Chinese unit characters in the patterns.
    val timeFormatWithinYear = remember { SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINESE) }
    val timeFormatWithYear = remember { SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINESE) }
    // The year is read once per composition, so a card kept on screen across New Year still
    // compares against the year it was first shown in.
    val currentYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    val isAllClosed = diary.audience.isAllClosed
    val isVisibleToOthers = !isAllClosed
    // Keyed on createdAt, so the text is rebuilt only when the timestamp changes. A diary from the
    // current year shows month, day and time; one from an earlier year also gets the four-digit
    // year in front.
    val formattedCreatedAt = remember(diary.createdAt) {
        val cal = Calendar.getInstance()
        cal.time = diary.createdAt
        if (cal.get(Calendar.YEAR) == currentYear) {
            timeFormatWithinYear.format(diary.createdAt)
        } else {
            timeFormatWithYear.format(diary.createdAt)
        }
    }
    val formattedEditedAt = remember(diary.editedAt) {
        // A diary never edited yields null here, and the "编辑于" line below is then left out
        // entirely.
        val editedAt = diary.editedAt ?: return@remember null
        val cal = Calendar.getInstance()
        cal.time = editedAt
        if (cal.get(Calendar.YEAR) == currentYear) {
            timeFormatWithinYear.format(editedAt)
        } else {
            timeFormatWithYear.format(editedAt)
        }
    }

    var isExpanded by remember { mutableStateOf(false) }
    // Set only to true, from onTextLayout while the text is collapsed; nothing sets it back to
    // false, so the expand link stays available after the first overflow is seen.
    var isOverflowing by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Every tap handler below passes this flag to triggerProfileHaptic together with the haptic
    // feedback object.
    val hapticEnabled = ThemeStore.hapticEnabled.value
    // Keyed on the diary oid, so a recycled card showing a different diary starts with the action
    // sheet closed; the other overlay flags are not keyed and survive such a change.
    var showMoreActionSheet by remember(diary.oid) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Collection actions need both a repository to call and the caller's showCollections flag;
    // without either, the "合集" entry and its sheet are hidden.
    val canManageCollections = repository != null && showCollections
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showEditInfoSheet by remember { mutableStateOf(false) }
    var showAudienceSheet by remember { mutableStateOf(false) }
    var showCollectionSheet by remember { mutableStateOf(false) }
    var collectionPage by remember { mutableStateOf<DiaryCollectionPage?>(null) }
    var selectedCollectionOids by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Snapshot of the selection taken when the picker opens; dismissCollectionSheet compares
    // against it to decide whether anything needs saving.
    var initialCollectionOids by remember { mutableStateOf<Set<String>>(emptySet()) }
    // skipPartiallyExpanded makes both sheets open straight to full height instead of stopping
    // halfway.
    val moreActionSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val collectionSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val systemDark = isSystemInDarkTheme()
    // The app theme setting overrides the system: only SYSTEM follows isSystemInDarkTheme, while
    // LIGHT and DARK force the result.
    val isDark = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.SYSTEM -> systemDark
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val themePrimary = ThemeStore.appPrimaryColor.value
    // When the dark theme still uses the default Primary colour, accent text switches to white;
    // any other primary colour is used as the scheme's primary.
    val accentText = if (isDark && themePrimary == Primary) Color.White else MaterialTheme.colorScheme.primary

    val shape = RoundedCornerShape(16.dp)

    // Fetches the collection list asynchronously in the composition's scope; with no repository it
    // returns at once, and failures only show a toast and leave the old page in place.
    fun loadCollections() {
        if (repository == null) return
        scope.launch {
            repository.listDiaryCollections()
                .onSuccess { page ->
                    collectionPage = page
                    val availableOids = page.collections.map { it.oid }.toSet()
                    // 只保留仍然存在的合集，且最多选中一个
                    selectedCollectionOids = selectedCollectionOids.intersect(availableOids).take(1).toSet()
                }
                .onFailure { e ->
                    Toast.makeText(context, e.message ?: "合集加载失败", Toast.LENGTH_SHORT).show()
                }
        }
    }

    // Must run before the picker is shown: it seeds both the working selection and the snapshot
    // from the diary's current collection, then starts a fresh load.
    fun openCollectionSheet() {
        // A blank or missing collectionOid counts as "no collection", giving an empty set rather
        // than a set holding an empty string.
        val initial = diary.collectionOid?.takeIf { it.isNotBlank() }?.let { setOf(it) } ?: emptySet()
        selectedCollectionOids = initial
        initialCollectionOids = initial
        // The page is cleared before loading, so the sheet gets only the freshly loaded page and
        // not one from an earlier opening.
        collectionPage = null
        showCollectionSheet = true
        loadCollections()
    }

    // Closing the picker is also the save step: the sheet is hidden first, and the repository is
    // called only if the selection differs from the snapshot taken at opening.
    fun dismissCollectionSheet() {
        showCollectionSheet = false
        if (repository == null || selectedCollectionOids == initialCollectionOids) return
        val selectedOid = selectedCollectionOids.firstOrNull()
        // The title comes from the loaded page. If the page never loaded or the oid isn't in it,
        // the title is null and is passed on as such.
        val selectedTitle = collectionPage?.collections?.firstOrNull { it.oid == selectedOid }?.title
        scope.launch {
            repository.setDiaryCollections(diary.oid, selectedCollectionOids.toList(), selectedTitle)
                .onSuccess {
                    // The caller is told the new oid and title only after the repository reports
                    // success, so its copy of the diary is not changed by a failed save.
                    onCollectionChanged?.invoke(selectedOid, selectedTitle)
                    // The toast reflects the transition: an empty selection means removed, an
                    // empty snapshot means added, and anything else is an update from one
                    // collection to another.
                    val message = when {
                        selectedOid == null -> "已移出合集"
                        initialCollectionOids.isEmpty() -> "已加入合集"
                        else -> "已更新合集"
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
                .onFailure { e ->
                    Toast.makeText(context, e.message ?: "合集更新失败", Toast.LENGTH_SHORT).show()
                }
        }
    }

    // Modifier order matters: clip comes before background and the click so the fill and the
    // ripple follow the rounded shape, and alpha dims the whole card, children included, when
    // selection is disabled.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (selectionDisabled) 0.45f else 1f)
            .clip(shape)
            .background(
                if (selectionDisabled) {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                } else if (selected == true) {
                    // A selected, enabled card gets a faint primary tint; disabled and unselected
                    // cards share the same surface colour and are told apart only by the alpha
                    // above.
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.09f)
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                }
            )
            .then(
                if (selected == true && !selectionDisabled) {
                    // The selection border takes priority; dark mode otherwise gets a thin outline
                    // so the card stays visible against a dark background.
                    Modifier.border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.32f),
                        shape = shape
                    )
                } else if (isDark) {
                    Modifier.border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                } else {
                    Modifier
                }
            )
            .then(
                if (cardClick != null) {
                    Modifier.clickable {
                        triggerProfileHaptic(haptic, hapticEnabled)
                        // Inside this branch the smart cast makes cardClick non-null, so it is
                        // called directly after the haptic.
                        cardClick()
                    }
                } else {
                    Modifier
                }
            )
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
        ) {
            // 头部：状态标签和更多菜单
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left block of the header: a row with the time and the optional badge, and below
                // it the optional edited-time line.
                Column {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = formattedCreatedAt,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            fontFamily = wqyMicrohei,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // Blank strings are treated as absent, so a badge appears only when a real
                        // title exists.
                        val collectionTitle = diary.collectionTitle?.takeIf { it.isNotBlank() }
                        val collectionOid = diary.collectionOid?.takeIf { it.isNotBlank() }
                        // 合集标签
                        if (collectionTitle != null) {
                            Spacer(modifier = Modifier.width(6.dp))
                            // The badge is tappable only outside selection mode and only when an
                            // oid is known; otherwise it is shown as a plain label.
                            DiaryCollectionBadge(
                                title = collectionTitle,
                                onClick = if (!isSelectionMode && collectionOid != null) {
                                    {
                                        triggerProfileHaptic(haptic, hapticEnabled)
                                        // A blank owner oid is passed as null rather than as an
                                        // empty string.
                                        DiaryCollectionsActivity.open(
                                            context,
                                            diary.ownerOid.ifBlank { null },
                                            collectionOid
                                        )
                                    }
                                } else {
                                    null
                                }
                            )
                        }
                    }

                    if (formattedEditedAt != null) {
                        Text(
                            text = "编辑于 $formattedEditedAt",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.52f),
                            fontFamily = wqyMicrohei,
                            fontSize = 10.sp,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                Spacer(modifier = Modifier.width(8.dp))
                // 置顶标签
                if (diary.isPinned) {
                    // Container draws a coloured rounded background behind the small tag text.
                    Container(
                        color = MaterialTheme.colorScheme.primary,
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text(
                            text = "置顶",
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontFamily = wqyMicrohei,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                        )
                    }
                    // The trailing spacer exists only with the pin tag, so the private tag sits
                    // right after it without a double gap.
                    Spacer(modifier = Modifier.width(6.dp))
                }

                // 仅自己可见标签
                if (isAllClosed) {
                    // Shown when the audience is fully closed, the same condition that hides the
                    // share action in the more-actions sheet.
                    Container(
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text(
                            text = "仅自己可见",
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            fontFamily = wqyMicrohei,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                        )
                    }
                }

                // Takes up all remaining width, pushing the selection circle or the action buttons
                // to the right edge.
                Spacer(modifier = Modifier.weight(1f))

                // Selection mode replaces the share and more buttons with a single round check
                // control.
                if (isSelectionMode) {
                    val selectedColor = MaterialTheme.colorScheme.primary
                    Surface(
                        modifier = Modifier
                            .size(28.dp)
                            .clickable(
                                enabled = canToggleSelection || (selectionDisabled && onReadOnlyClick != null)
                            ) {
                                triggerProfileHaptic(haptic, hapticEnabled)
                                // A disabled card routes the tap to the read-only handler;
                                // otherwise it flips the checked value, the same as a tap on the
                                // card.
                                if (selectionDisabled) {
                                    onReadOnlyClick?.invoke()
                                } else {
                                    onSelectedChange?.invoke(!checked)
                                }
                            },
                        shape = CircleShape,
                        color = if (checked && !selectionDisabled) selectedColor else Color.Transparent,
                        border = if (checked && !selectionDisabled) {
                            // A filled circle needs no outline; unchecked or disabled circles get
                            // a faint ring, fainter still when disabled.
                            null
                        } else {
                            BorderStroke(
                                1.2.dp,
                                MaterialTheme.colorScheme.onSurface.copy(alpha = if (selectionDisabled) 0.1f else 0.17f)
                            )
                        }
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The check mark appears only when the item is checked and selection
                            // is allowed; a disabled item shows an empty ring even if selected is
                            // true.
                            if (checked && !selectionDisabled) {
                                AppIcon(
                                    imageVector = AppIcons.Check,
                                    contentDescription = "已选择",
                                    modifier = Modifier.size(16.dp),
                                    tint = Color.White
                                )
                            }
                        }
                    }
                } else {
                    // 操作按钮
                    if (onDetailClick != null) {
                        // Despite the share icon, this button hands the whole diary to
                        // onDetailClick.
                        Box(
                            modifier = Modifier
                                .width(24.dp)
                                .height(28.dp)
                                .clickable {
                                    triggerProfileHaptic(haptic, hapticEnabled)
                                    onDetailClick(diary)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            AppIcon(
                                imageVector = AppIcons.Share,
                                contentDescription = "分享",
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                1.85f
                            )
                        }
                    }
                    // The more button appears if at least one sheet entry would be available;
                    // otherwise there would be nothing in the sheet to show.
                    if (onMoreClick != null || onDelete != null || onAudienceChange != null ||
                        onCardClick != null || onShare != null || canManageCollections
                    ) {
                        Box(
                            modifier = Modifier
                                .width(24.dp)
                                .height(28.dp)
                                .clickable {
                                    triggerProfileHaptic(haptic, hapticEnabled)
                                    showMoreActionSheet = true
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.MoreVert,
                                contentDescription = "更多",
                                modifier = Modifier
                                    .size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                            )
                        }
                    }
                }
            }

            // Blank content skips the text block and its spacing, so an image-only diary starts
            // its grid right after the header.
            if (diary.content.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))

                Column {
                    // The text has its own combinedClickable: a tap does the same as a card tap,
                    // and a long press copies the full diary text to the clipboard with a toast.
                    Text(
                        text = diary.content,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            lineHeight = 26.sp
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                        fontFamily = wqyMicrohei,
                        modifier = Modifier.combinedClickable(
                            onClick = {
                                triggerProfileHaptic(haptic, hapticEnabled)
                                cardClick?.invoke()
                            },
                            onLongClick = {
                                triggerProfileHaptic(haptic, hapticEnabled)
                                clipboardManager.setText(AnnotatedString(diary.content))
                                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show()
                            }
                        ),
                        maxLines = if (isExpanded) Int.MAX_VALUE else 5,
                        overflow = TextOverflow.Ellipsis,
                        onTextLayout = { textLayoutResult ->
                            if (!isExpanded && textLayoutResult.hasVisualOverflow) {
                                // hasVisualOverflow is true only while the five-line limit
                                // actually cuts text, so short diaries never get the expand link.
                                isOverflowing = true
                            }
                        }
                    )

                    // Shown while expanded too, so the user can collapse the text again; the label
                    // switches between expand and collapse.
                    if (isOverflowing || isExpanded) {
                        Text(
                            text = if (isExpanded) "收起全文" else "展开全文",
                            style = MaterialTheme.typography.labelMedium,
                            color = accentText,
                            fontWeight = FontWeight.Bold,
                            fontFamily = wqyMicrohei,
                            modifier = Modifier
                                .clickable {
                                    triggerProfileHaptic(haptic, hapticEnabled)
                                    // Flipping this changes maxLines above between 5 and
                                    // Int.MAX_VALUE.
                                    isExpanded = !isExpanded
                                }
                                .padding(top = 12.dp)
                        )
                    }
                }
            }

            if (diary.images.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                // Tapping an image opens the full-screen viewer with the whole list and the tapped
                // entry, so the viewer can page through the other images.
                DiaryImageGrid(
                    images = diary.images,
                    onImageClick = {
                        triggerProfileHaptic(haptic, hapticEnabled)
                        DiaryImageViewerActivity.open(context, diary.images, it)
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // A null or blank message adds nothing; isError chooses the error colour over the
            // muted one.
            if (!errorMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = errorMessage,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = wqyMicrohei
                )
            }

            // The counts row is hidden in selection mode, and whenever either showLikes or
            // showCollections is false.
            if (!isSelectionMode && showLikes && showCollections) {
                Spacer(modifier = Modifier.height(16.dp))

                // 喜欢和评论数据栏位
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // 喜欢图标及数量
                    Row(
                        modifier = Modifier.padding(end = 24.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon colour reflects whether the current user has liked the diary,
                        // independent of the count.
                        Icon(
                            imageVector = Icons.Outlined.WbSunny,
                            contentDescription = "Likes",
                            modifier = Modifier.size(16.dp),
                            tint = if (diary.liked) Color(0xFFFFB300) else MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                alpha = 0.5f
                            )
                        )
                        // A zero count shows the icon alone, with no number and no gap.
                        if (diary.likeCount > 0) {
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = diary.likeCount.toString(),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                                fontFamily = wqyMicrohei
                            )
                        }
                    }

                    // 评论图标及数量
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Outlined.ChatBubbleOutline,
                            contentDescription = "Comments",
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                        )
                        // Same rule as likes: zero comments shows just the icon.
                        if (diary.commentCount > 0) {
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = diary.commentCount.toString(),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                                fontFamily = wqyMicrohei
                            )
                        }
                    }
                }
            }
        }
    }

    // Each entry below first closes this sheet and then either runs a callback or raises another
    // overlay flag, so two sheets never share the screen.
    if (showMoreActionSheet) {
        ModalBottomSheet(
            onDismissRequest = {
                showMoreActionSheet = false
            },
            sheetState = moreActionSheetState,
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // Sharing is offered only when the diary is visible to others; a fully closed audience
            // hides it even if onShare is set.
            if (onShare != null && isVisibleToOthers) {
                TextButton(onClick = {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMoreActionSheet = false
                    onShare(diary.oid)
                }) {
                    Text("分享", fontFamily = wqyMicrohei)
                }
            }
            // onCardClick serves here as the pin toggle; the label follows the diary's current
            // isPinned value.
            if (onCardClick != null) {
                TextButton(onClick = {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMoreActionSheet = false
                    onCardClick(diary.oid)
                }) {
                    Text(if (diary.isPinned) "取消置顶" else "置顶", fontFamily = wqyMicrohei)
                }
            }
            // With selectable set, editing goes to the caller's onMoreClick; otherwise the local
            // edit-info sheet opens instead.
            if (onMoreClick != null) {
                TextButton(onClick = {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMoreActionSheet = false
                    if (selectable) {
                        onMoreClick(diary.oid)
                    } else {
                        showEditInfoSheet = true
                    }
                }) {
                    Text("编辑", fontFamily = wqyMicrohei)
                }
            }
            // The audience entry only raises a flag; the change itself reaches onAudienceChange
            // from the audience sheet further down.
            if (onAudienceChange != null) {
                TextButton(onClick = {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMoreActionSheet = false
                    showAudienceSheet = true
                }) {
                    Text("可见范围", fontFamily = wqyMicrohei)
                }
            }
            // Goes through openCollectionSheet so the selection and snapshot are reset and the
            // list reloads on each opening.
            if (canManageCollections) {
                TextButton(onClick = {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMoreActionSheet = false
                    openCollectionSheet()
                }) {
                    Text("合集", fontFamily = wqyMicrohei)
                }
            }
            // Deleting is never immediate: this entry only opens the confirmation dialog below.
            if (onDelete != null) {
                TextButton(onClick = {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMoreActionSheet = false
                    showDeleteConfirm = true
                }) {
                    Text("删除", color = MaterialTheme.colorScheme.error, fontFamily = wqyMicrohei)
                }
            }
        }
    }

    // onDelete is invoked only from the confirm button; dismissing the dialog or pressing cancel
    // just clears the flag.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        triggerProfileHaptic(haptic, hapticEnabled)
                        showDeleteConfirm = false
                        onDelete?.invoke(diary.oid)
                    }
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showDeleteConfirm = false
                }) {
                    Text("取消")
                }
            },
            title = {
                Text("删除日记", fontFamily = wqyMicrohei)
            },
            text = {
                Text("删除后无法恢复，确定要删除这篇日记吗？", fontFamily = wqyMicrohei)
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // 显示受众选择器
    if (showAudienceSheet && onAudienceChange != null) {
        // Created inside the condition, so every opening of the audience sheet starts from a fresh
        // sheet state.
        val audienceSheetState = rememberModalBottomSheetState()
        // The diary oid is added here so the sheet only needs to report the new audience; closing
        // clears the flag.
        DiaryAudienceSheet(
            diary.audience,
            { newAudience -> onAudienceChange(diary.oid, newAudience) },
            { showAudienceSheet = false },
            audienceSheetState
        )
    }

    // 显示编辑信息弹窗
    if (showEditInfoSheet && onMoreClick != null && !selectable) {
        // Shown only on the non-selectable path, matching the edit entry's branch; the second
        // callback closes the sheet and opens the membership screen with the diary-edit source.
        EditDiaryInfoBottomSheet(
            { showEditInfoSheet = false },
            {
                showEditInfoSheet = false
                ProActivity.open(context, MembershipEntrySource.DIARY_EDIT)
            }
        )
    }

    // Selection changes from the picker update only the local set; retry calls loadCollections
    // again, and dismissal runs dismissCollectionSheet, which saves if needed.
    if (showCollectionSheet && repository != null) {
        DiaryCollectionPickerSheet(
            repository,
            collectionPage,
            selectedCollectionOids,
            { selectedCollectionOids = it },
            { loadCollections() },
            { ProActivity.open(context, MembershipEntrySource.DIARY_EDITOR_COLLECTIONS) },
            { dismissCollectionSheet() },
            collectionSheetState
        )
    }
}

/**
 * A compact tag for a collection title, capped at 96 dp wide and 16 dp tall, with long titles cut
 * to one line with an ellipsis.
 */
@Composable
fun DiaryCollectionBadge(
    title: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val shape = RoundedCornerShape(4.dp)
    // clickable sits before padding, so the padded area is part of the tap target; with no onClick
    // no click modifier is added.
    val badgeModifier = modifier
        .widthIn(max = 96.dp)
        .heightIn(max = 16.dp)
        .clip(shape)
        .background(labelColor.copy(alpha = 0.10f))
        .border(0.5.dp, labelColor.copy(alpha = 0.16f), shape)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 5.dp, vertical = 2.dp)

    Box(modifier = badgeModifier, contentAlignment = Alignment.Center) {
        Text(
            text = title,
            color = labelColor.copy(alpha = 0.78f),
            fontFamily = wqyMicrohei,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws content on a rounded, coloured background and clips it to the same shape; the header uses
 * it for the pin and private tags.
 */
@Composable
fun Container(
    modifier: Modifier = Modifier,
    color: Color,
    shape: Shape,
    content: @Composable () -> Unit
) {
    // The background is painted with the shape itself, and the later clip keeps the content inside
    // the rounded corners.
    Box(
        modifier = modifier
            .background(color = color, shape = shape)
            .clip(shape),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
