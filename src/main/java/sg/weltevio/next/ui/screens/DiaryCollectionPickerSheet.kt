/*
 * Shows a modal bottom sheet where the user toggles which diary collections an item belongs to,
 * creates new collections, and is sent to a Pro upsell when a limit or paid option is hit. The
 * caller owns the selection and the collection list: the sheet reads `selectedOids` and `page`,
 * and reports every change through `onSelectionChange`, keeping only flags for its three dialogs.
 * Creating a collection goes through `DiaryRepository.saveDiaryCollection`, then replaces the
 * selection with the new oid and calls `onCollectionsChanged` so the caller can reload `page`. An
 * empty list shows an illustrated empty state built from three stacked, rotated cards.
 */
package sg.weltevio.next.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import sg.weltevio.next.R
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.ui.components.CollectionLimitDialog
import sg.weltevio.next.ui.components.CollectionVisitorVisibilityDialog
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Stateless about selection: tapping a row never changes `selectedOids` directly, so the check
 * marks only move once the caller passes a new set back in. A null `page` means the collections
 * have not loaded yet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiaryCollectionPickerSheet(
    repository: DiaryRepository,
    page: DiaryCollectionPage?,
    selectedOids: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onCollectionsChanged: () -> Unit,
    onRequirePro: () -> Unit,
    onDismiss: () -> Unit,
    sheetState: SheetState
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // These flags drive dialogs drawn after `ModalBottomSheet`, outside its content, so they
    // appear over the sheet rather than inside it.
    var showCreate by remember { mutableStateOf(false) }
    var showLimitDialog by remember { mutableStateOf(false) }
    var showVisibilityDialog by remember { mutableStateOf(false) }
    // A null page becomes an empty list, so the empty state also shows while loading. Its create
    // button then reaches the loading toast in `requestCreate` instead of a dialog.
    val collections = page?.collections.orEmpty()

    // Opens the create dialog, or the limit dialog when no more collections may be created.
    fun requestCreate() {
        if (page == null) {
            Toast.makeText(context, "合集加载中", Toast.LENGTH_SHORT).show()
            return
        }
        // The server-provided `canCreate` decides the branch; nothing here counts collections
        // locally.
        if (page.canCreate) {
            showCreate = true
        } else {
            showLimitDialog = true
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
        tonalElevation = 0.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "放进合集",
                        color = onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = wqyMicrohei
                    )
                    Spacer(Modifier.height(4.dp))
                    // Counts every selected oid, including any that no longer appear in
                    // `collections`.
                    Text(
                        "已选 ${selectedOids.size} 个",
                        color = onSurfaceVariant,
                        fontSize = 12.sp,
                        fontFamily = wqyMicrohei
                    )
                }
                // Shares `requestCreate` with the empty-state button, so both entry points get the
                // same loading and limit checks.
                TextButton(onClick = { requestCreate() }) {
                    AppIcon(
                        imageVector = AppIcons.Add,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = primary
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("新建", color = primary, fontFamily = wqyMicrohei)
                }
            }
            Spacer(Modifier.height(14.dp))
            if (collections.isEmpty()) {
                CollectionPickerEmptyState(
                    onCreate = { requestCreate() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 28.dp)
                )
            } else {
                // `weight(1f, fill = false)` lets a short list take only its own height while a
                // long one scrolls within the remaining space, which keeps the done button below
                // it on screen.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by oid keeps each row's identity across reloads. Compose requires
                    // keys to be unique, so two collections with the same oid would throw here.
                    items(collections, key = { it.oid }) { collection ->
                        val selected = collection.oid in selectedOids
                        // The click sends the toggled set. For example, with {a, b} selected,
                        // tapping b sends {a} and tapping c sends {a, b, c}.
                        CollectionChoiceRow(
                            collection = collection,
                            selected = selected,
                            primary = primary,
                            onClick = {
                                onSelectionChange(
                                    if (selected) selectedOids - collection.oid else selectedOids + collection.oid
                                )
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text("完成", fontFamily = wqyMicrohei)
            }
        }
    }

    // The `remember` calls below sit inside this branch, so they leave composition when the dialog
    // closes. Each reopening starts with an empty title and a private setting.
    if (showCreate) {
        var title by remember { mutableStateOf("") }
        var isPublic by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                Button(
                    enabled = title.isNotBlank(),
                    onClick = {
                        scope.launch {
                            try {
                                // The title is trimmed, and the confirm button stays disabled
                                // while it is blank. `getOrThrow` turns a failed `Result` into an
                                // exception that the catch below handles.
                                val collection = repository.saveDiaryCollection(null, title.trim(), "", isPublic, null, false, null).getOrThrow()
                                // Replaces the whole selection with only the new collection, so
                                // earlier picks are not kept.
                                onSelectionChange(setOf(collection.oid))
                                onCollectionsChanged()
                                // The dialog closes only after a successful save. On failure it
                                // stays open with the typed title and shows the error message, or
                                // a fallback text when the message is null.
                                showCreate = false
                            } catch (error: Exception) {
                                Toast.makeText(context, error.message ?: "创建失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                ) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("取消") } },
            title = { Text("创建合集") },
            text = {
                Column {
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it },
                        singleLine = true,
                        placeholder = { Text("合集名称", fontFamily = wqyMicrohei) }
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("访客可见", modifier = Modifier.weight(1f), fontFamily = wqyMicrohei)
                        Switch(
                            checked = isPublic,
                            onCheckedChange = { checked ->
                                if (checked && page?.isPro != true) {
                                    showVisibilityDialog = true
                                } else {
                                    isPublic = checked
                                }
                            }
                        )
                    }
                }
            }
        )
    }

    if (showLimitDialog) {
        // Unlocking closes this dialog before handing control to `onRequirePro`, so it is not left
        // showing behind whatever the caller opens.
        CollectionLimitDialog(
            onDismiss = { showLimitDialog = false },
            onUnlock = {
                showLimitDialog = false
                onRequirePro()
            }
        )
    }

    if (showVisibilityDialog) {
        // Works like the limit dialog: dismiss only clears the flag, and unlock clears it and then
        // calls `onRequirePro`.
        CollectionVisitorVisibilityDialog(
            onDismiss = { showVisibilityDialog = false },
            onUnlock = {
                showVisibilityDialog = false
                onRequirePro()
            }
        )
    }
}

/**
 * Draws one tappable row at a fixed 86dp height: a cover thumbnail, the title with a count and
 * visibility line, and a round check indicator. Selection changes only the tint, the border and
 * the indicator, so the row's size stays the same when it is toggled.
 */
@Composable
internal fun CollectionChoiceRow(
    collection: DiaryCollection,
    selected: Boolean,
    primary: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) {
            // Selected rows use a faint primary tint with a thin primary border. Unselected rows
            // use the theme container colour with no border.
            primary.copy(alpha = 0.09f)
        } else {
            MaterialTheme.colorScheme.surfaceContainerHigh
        },
        border = if (selected) {
            BorderStroke(1.dp, primary.copy(alpha = 0.32f))
        } else {
            null
        }
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(width = 54.dp, height = 68.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(primary.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center
            ) {
                // The cover path is turned into a full URL by `NetworkModule.resolveMediaUrl`. If
                // either the cover or its path is null, the placeholder icon is shown instead of
                // an image.
                val cover = collection.cover?.path?.let { NetworkModule.resolveMediaUrl(it) }
                if (cover != null) {
                    // Crop scaling fills the 54×68dp clipped box without distortion, trimming any
                    // overflow of a non-matching aspect ratio.
                    AsyncImage(
                        model = cover,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                    )
                } else {
                    AppIcon(
                        imageVector = AppIcons.Collection,
                        contentDescription = null,
                        modifier = Modifier.size(23.dp),
                        tint = primary.copy(alpha = 0.78f)
                    )
                }
            }
            Spacer(Modifier.width(13.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    collection.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei,
                )
                Spacer(Modifier.height(5.dp))
                // Shows the diary count followed by one of two visibility labels, chosen by
                // `visibleToVisitors`.
                Text(
                    text = "${collection.diaryCount} 条动态 · ${if (collection.visibleToVisitors) "访客可见" else "仅自己可见"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                )
            }
            // Filled with primary and showing a white check when selected. Otherwise it is a
            // transparent circle with a faint outline, and the surface has no content.
            Surface(
                modifier = Modifier.size(30.dp),
                shape = CircleShape,
                color = if (selected) primary else androidx.compose.ui.graphics.Color.Transparent,
                border = if (selected) null else BorderStroke(1.2.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.17f))
            ) {
                if (selected) {
                    Box(contentAlignment = Alignment.Center) {
                        AppIcon(
                            imageVector = AppIcons.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of the list when there are no collections. It reuses the caller's create
 * callback, and its whole column is moved up 10dp by the offset.
 */
@Composable
private fun CollectionPickerEmptyState(
    onCreate: () -> Unit,
    modifier: Modifier = Modifier
) {
    val primary = MaterialTheme.colorScheme.primary
    Column(
        modifier = modifier.offset(y = (-10).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // A 224×166dp box holds three overlapping cards. Each card centres itself and then shifts,
        // and a higher `zIndex` draws on top.
        Box(
            modifier = Modifier.size(width = 224.dp, height = 166.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The two side cards sit 38dp left and right of centre and 12dp lower, tilted −7° and
            // +7°. The centre card, with the highest zIndex, covers their inner edges.
            PickerStackCard(R.drawable.collection_guide_growth, offsetX = (-38).dp, offsetY = 12.dp, rotation = -7f, zIndex = 1f)
            PickerStackCard(R.drawable.collection_guide_reflection, offsetX = 38.dp, offsetY = 12.dp, rotation = 7f, zIndex = 2f)
            PickerStackCard(R.drawable.collection_guide_travel, offsetX = 0.dp, offsetY = 0.dp, rotation = 0f, zIndex = 3f)
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "还没有合集",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "先开一格，再把这条动态放进去。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontFamily = wqyMicrohei
        )
        Spacer(Modifier.height(20.dp))
        FilledTonalButton(
            onClick = onCreate,
            shape = CircleShape,
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = primary.copy(alpha = 0.11f),
                contentColor = primary
            ),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 20.dp, vertical = 10.dp)
        ) {
            AppIcon(AppIcons.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = primary)
            Spacer(Modifier.width(7.dp))
            Text("开一格", fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        }
    }
}

/**
 * Being a `BoxScope` extension lets the card call `align`, so its offset is measured from the
 * centre of the parent box.
 */
@Composable
private fun BoxScope.PickerStackCard(
    resId: Int,
    offsetX: androidx.compose.ui.unit.Dp,
    offsetY: androidx.compose.ui.unit.Dp,
    rotation: Float,
    zIndex: Float,
) {
    val pickerShape = RoundedCornerShape(15.dp)
    // The order of modifiers matters: `align` and `offset` place the card, `zIndex` orders it
    // among its siblings, and `size` fixes it at 104×139dp before the graphics layer draws it.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.Center)
            .offset(x = offsetX, y = offsetY)
            .zIndex(zIndex)
            .size(width = 104.dp, height = 139.dp)
            .graphicsLayer {
                // Rotation happens in the graphics layer, so it changes only how the card is drawn
                // and not its layout bounds. The side cards therefore tilt without shifting the
                // others.
                rotationZ = rotation
                shape = pickerShape
                // Clipping to the rounded shape also shapes the shadow. `toPx` converts the 8dp
                // elevation using the density available in this scope.
                clip = true
                shadowElevation = 8.dp.toPx()
            },
        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
    )
}
