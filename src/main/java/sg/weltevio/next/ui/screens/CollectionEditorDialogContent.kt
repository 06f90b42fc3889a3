/*
 * Renders the body of a collection editor dialog: title and description fields, a
 * visitor-visibility switch, a cover thumbnail with pick, restore and clear actions, and an
 * optional delete button. All state lives in MutableState holders passed in by the caller, and
 * this composable only reads and writes them, so saving and uploading stay with the caller. The
 * thumbnail shows a locally picked Uri first, then a remote path resolved through NetworkModule,
 * then a placeholder icon. Restore and clear both call discardSessionUploadedCover before changing
 * the cover, so an image uploaded earlier in this session is deleted through the repository, and
 * both set coverChanged.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons

/**
 * The cover is described by three holders that must be kept consistent: coverOid identifies the
 * chosen image, coverRemotePath is what the thumbnail loads for it, and localCoverUri overrides
 * both for display while a freshly picked file is shown.
 */
@Composable
internal fun CollectionEditorDialogContent(
    title: MutableState<String>,
    description: MutableState<String>,
    onDelete: (() -> Unit)?,
    isPro: Boolean,
    isPublic: MutableState<Boolean>,
    onOpenPro: () -> Unit,
    showVisitorPrompt: MutableState<Boolean>,
    context: Context,
    coverPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uploadingCover: MutableState<Boolean>,
    showCoverPermissionPurposeDialog: MutableState<Boolean>,
    localCoverUri: MutableState<Uri?>,
    coverRemotePath: MutableState<String?>,
    uploadProgress: MutableState<Float>,
    firstImage: DiaryImage?,
    sessionUploadedCoverOid: MutableState<String?>,
    scope: CoroutineScope,
    repository: DiaryRepository,
    coverOid: MutableState<String?>,
    coverChanged: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Input is truncated rather than rejected. For example, pasting a 45-character title
        // stores only its first 40 characters.
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            label = collectionTitleLabel(),
            singleLine = true
        )
        // Content is capped at 280 characters. minLines and maxLines only bound the field's
        // visible height, not how much text it holds.
        OutlinedTextField(
            value = description.value,
            onValueChange = { description.value = it.take(280) },
            modifier = Modifier.fillMaxWidth(),
            label = collectionDescriptionLabel(),
            singleLine = false,
            maxLines = 4,
            minLines = 2
        )

        // 可见性设置与封面上传
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("访客可见", fontWeight = FontWeight.Medium)
                    Spacer(Modifier.width(7.dp))
                    ProNameBadge(size = 14.dp, onClick = onOpenPro)
                }
                Text(
                    "默认仅自己可见；开启后访客可在主页看到此合集，但仍只会看到原本对其可见的动态。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            // Switching on without Pro leaves isPublic unchanged and raises showVisitorPrompt
            // instead. Switching off is always applied, so a non-Pro user can still make a public
            // collection private.
            Switch(
                checked = isPublic.value,
                onCheckedChange = {
                    if (it && !isPro) showVisitorPrompt.value = true else isPublic.value = it
                }
            )
        }
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("合集封面", fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(7.dp))
            ProNameBadge(size = 14.dp, onClick = onOpenPro)
        }
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Clicks are disabled while uploadingCover is true, so a second pick cannot start
            // during an upload. The text button below uses the same picker action.
            Box(
                modifier = Modifier
                    .width(72.dp)
                    .aspectRatio(CollectionBookAspectRatio)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(
                        enabled = !uploadingCover.value,
                        onClick = CollectionEditorCoverPickerAction(
                            isPro = isPro,
                            onOpenPro = onOpenPro,
                            context = context,
                            coverPicker = coverPicker,
                            uploadingCoverState = uploadingCover,
                            showCoverPermissionPurposeDialogState = showCoverPermissionPurposeDialog
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The checks run in this order, so a newly picked local file hides any remote
                // cover until the caller clears localCoverUri.
                if (localCoverUri.value != null) {
                    AsyncImage(
                        model = localCoverUri.value,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else if (!coverRemotePath.value.isNullOrBlank()) {
                    // The non-null assertion holds because this branch is only reached when the
                    // path is neither null nor blank.
                    AsyncImage(
                        model = NetworkModule.resolveMediaUrl(coverRemotePath.value!!),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    AppIcon(
                        AppIcons.Add,
                        "选择封面",
                        Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The dark overlay and spinner are drawn after the image inside the Box, so they
                // sit on top of it. Progress is clamped, so a reported value of 1.2 draws as a
                // full ring and -0.1 as an empty one.
                if (uploadingCover.value) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.35f)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            progress = { uploadProgress.value.coerceIn(0f, 1f) },
                            modifier = Modifier.size(22.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                            trackColor = Color.White.copy(alpha = 0.25f)
                        )
                    }
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                // CoverButtonLabel(isPro) returns row content, which is invoked with this button's
                // RowScope receiver.
                TextButton(
                    onClick = CollectionEditorCoverPickerAction(
                        isPro = isPro,
                        onOpenPro = onOpenPro,
                        context = context,
                        coverPicker = coverPicker,
                        uploadingCoverState = uploadingCover,
                        showCoverPermissionPurposeDialogState = showCoverPermissionPurposeDialog
                    ),
                    enabled = !uploadingCover.value,
                    contentPadding = PaddingValues(0.dp)
                ) { CoverButtonLabel(isPro)(this) }
                // Only offered to Pro users when a first image exists. Clearing localCoverUri
                // makes the thumbnail fall through to the remote-path branch, which then shows the
                // first image.
                if (isPro && firstImage != null) {
                    TextButton(
                        onClick = {
                            discardSessionUploadedCover(scope, sessionUploadedCoverOid, repository)
                            coverOid.value = firstImage.oid
                            coverRemotePath.value = firstImage.path
                            localCoverUri.value = null
                            coverChanged.value = true
                        },
                        enabled = !uploadingCover.value,
                        contentPadding = PaddingValues(0.dp)
                    ) { collectionEditorRestoreLabel() }
                }
                // Appears only while a cover oid is set. Nulling all three holders returns the
                // thumbnail to the placeholder icon.
                if (isPro && coverOid.value != null) {
                    TextButton(
                        onClick = {
                            discardSessionUploadedCover(scope, sessionUploadedCoverOid, repository)
                            coverOid.value = null
                            coverRemotePath.value = null
                            localCoverUri.value = null
                            coverChanged.value = true
                        },
                        enabled = !uploadingCover.value,
                        contentPadding = PaddingValues(0.dp)
                    ) { collectionEditorClearLabel() }
                }
            }
        }
        // The delete action is rendered only when the caller supplies a handler.
        if (onDelete != null) {
            TextButton(
                onClick = onDelete,
                contentPadding = PaddingValues(0.dp)
            ) { collectionEditorDeleteLabel() }
        }
    }
}

/**
 * Reads and clears the pending upload oid, then deletes that image unless it is null or equals
 * originalCoverOid. With the default originalCoverOid of null, any pending upload is deleted. For
 * example, pending "a" with original "a" only clears the holder. The deletion runs in scope, and
 * its outcome is not observed here.
 */
internal fun discardSessionUploadedCover(
    scope: CoroutineScope,
    sessionUploadedCoverOid: MutableState<String?>,
    repository: DiaryRepository,
    originalCoverOid: String? = null
) {
    val pending = sessionUploadedCoverOid.value
    // The holder is cleared before the delete is launched, so a second call sees null and cannot
    // delete the same image twice.
    sessionUploadedCoverOid.value = null
    if (pending == null || pending == originalCoverOid) return
    scope.launch { repository.deleteDiaryImage(pending) }
}

/**
 * The labels are returned as composable lambdas so they can be passed directly as the text field
 * label parameters.
 */
private fun collectionTitleLabel(): @Composable () -> Unit = { Text("合集名称") }

private fun collectionDescriptionLabel(): @Composable () -> Unit = { Text("简介（选填）") }

/**
 * These fixed labels are kept as separate composables so the button bodies above stay short.
 */
@Composable
private fun collectionEditorRestoreLabel() {
    Text("用第一张图片作封面")
}

@Composable
private fun collectionEditorClearLabel() {
    Text("不用封面")
}

@Composable
private fun collectionEditorDeleteLabel() {
    // The error color marks this as the destructive action among the dialog's buttons.
    Text("删除合集", color = MaterialTheme.colorScheme.error)
}
