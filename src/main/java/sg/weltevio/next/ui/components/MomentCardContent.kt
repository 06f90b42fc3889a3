/*
 * Renders the body of a moment card with Compose: an image area (one cropped banner or a grid of
 * up to nine squares), centered diary text, and, on the top card only, an overlay that depends on
 * the shared like flag. The like flag and reply-dialog flag are MutableState objects passed in, so
 * the caller owns them. While the moment is not liked, a pill button calls onTapCard. Once the
 * caller sets the flag to true, the button is swapped for an owner header that opens the owner's
 * profile and a row whose reply icon sets the dialog flag. Relative image paths are resolved
 * through NetworkModule before they reach AuthorizedRemoteImage.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.UserProfilePreviewStore
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.pull.PullSignals
import sg.weltevio.next.ui.theme.ThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 瞬间卡片主体内容。
 */
internal class MomentCardContent(
    private val moment: Moment,
    private val isTop: Boolean,
    private val context: Context,
    private val onNavigateToUserProfile: (String) -> Unit,
    private val onTapCard: () -> Unit,
    private val currentPrimaryColor: Color,
    private val themeFill: ThemeFill,
    // 与外层共享的点赞状态与回复弹窗状态
    private val localIsLikedDelegate: MutableState<Boolean>,
    private val showReplyDialogDelegate: MutableState<Boolean>,
) {
    /**
     * As an operator, the instance is called like a function from the caller's composition. Each
     * recomposition re-reads the moment's images and the two shared flags.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Uses the same non-null-path test as validImages below. When exactly one valid image
        // exists, this is that image, so the single-image branch shows the right URL.
        val diaryImage = moment.matched_diary_images.firstOrNull { it.path != null }
        val rawImg = diaryImage?.path
        // Reading .value on these shared states during composition makes this card recompose when
        // the caller flips them.
        val localIsLiked = localIsLikedDelegate
        val showReplyDialog = showReplyDialogDelegate
        // This is keyed on rawImg, so the URL is resolved again only when the first valid image's
        // path changes. A null path stays null.
        val matchedImage = remember(rawImg) {
            // The prefix check also matches "https". A path such as media/a.jpg is passed to
            // resolveMediaUrl, while a full http or https URL is used unchanged.
            if (rawImg == null) null else if (!rawImg.startsWith("http")) {
                NetworkModule.resolveMediaUrl(rawImg)
            } else rawImg
        }

        // A Box is used so that the header and the bottom action row can be drawn over the
        // centered content with align.
        Box(modifier = Modifier.fillMaxSize()) {
            // 核心内容
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, top = 50.dp, end = 16.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 图片展示 (1图大图, 多图网格)
                val validImages = moment.matched_diary_images.filter { it.path != null }
                // With zero valid images, neither the image area nor its 12dp spacer is drawn, and
                // the text below may use up to 10 lines.
                if (validImages.isNotEmpty()) {
                    // Here rawImg is non-null, so orEmpty only satisfies the nullable type. The
                    // height cap of 100dp with Crop trims tall images to a banner.
                    if (validImages.size == 1) {
                        AuthorizedRemoteImage(
                            matchedImage.orEmpty(),
                            null,
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = 100.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            ContentScale.Crop
                        )
                    } else {
                        // For two or more images, the grid is built as rows of three with 4dp gaps
                        // in both directions.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // 渲染九宫格 (最多前9张)
                            val gridImages = validImages.take(9)
                            // Example: 7 images give take(9) = 7 and chunked(3) = rows of 3, 3 and
                            // 1. With 12 images, only the first 9 are kept, giving three full
                            // rows.
                            gridImages.chunked(3).forEach { row ->
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // Each cell remembers its own resolved URL, keyed on its path,
                                    // so resolution reruns only if that path changes.
                                    row.forEach { img ->
                                        val url = remember(img.path) {
                                            // The non-null assertion holds because validImages
                                            // keeps only entries whose path is not null.
                                            var p = img.path!!
                                            if (!p.startsWith("http")) {
                                                p = NetworkModule.resolveMediaUrl(p)
                                            }
                                            p
                                        }
                                        // weight(1f) with aspectRatio(1f) makes each cell one
                                        // third of the row width and square.
                                        AuthorizedRemoteImage(
                                            url,
                                            null,
                                            Modifier
                                                .weight(1f)
                                                .aspectRatio(1f)
                                                .clip(RoundedCornerShape(6.dp)),
                                            ContentScale.Crop
                                        )
                                    }
                                    // 如果这一行不满 3 个，填充剩余空间保持对齐
                                    repeat(3 - row.size) {
                                        // A row of 1 image gets 2 weighted spacers. The lone image
                                        // then stays one third wide and square instead of
                                        // stretching across the row.
                                        Spacer(modifier = Modifier.weight(1f).aspectRatio(1f))
                                    }
                                }
                            }
                        }
                    }
                    // Only drawn when there are images, separating them from the text.
                    Spacer(modifier = Modifier.height(12.dp))
                }

                // A null diary content renders as empty text. With images the text is cut to 5
                // lines with an ellipsis, otherwise 10.
                Text(
                    text = moment.matched_diary_content ?: "",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontFamily = wqyMicrohei,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp, lineHeight = 24.sp),
                    textAlign = TextAlign.Center,
                    maxLines = if (validImages.isNotEmpty()) 5 else 10, // 有图片时减少文字行数
                    overflow = TextOverflow.Ellipsis
                )
            }

            // 仅在顶层卡片显示操作按钮
            if (isTop) {
                // The shared like flag picks the overlay. When it is true, the header and action
                // row are shown; when it is false, the else branch shows the tap button.
                if (localIsLiked.value) {
                    // The whole header row is the click target, and indication = null removes the
                    // press ripple.
                    Row(
                        modifier = Modifier
                            .padding(16.dp)
                            .align(Alignment.TopStart)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // An empty owner oid makes the tap do nothing. Otherwise the steps
                                // run in order: log, report a profile_open signal, store the
                                // preview, then navigate.
                                if (moment.matched_diary_owner_oid.isNotEmpty()) {
                                    Log.d("MomentCard", "Navigating to other profile: ${moment.matched_diary_owner_oid}")
                                    // The signal is reported with the whole moment and the fixed
                                    // event name profile_open.
                                    PullSignals.report(context, moment, "profile_open")
                                    // Stores the owner's name, avatar path and frame id under the
                                    // oid before onNavigateToUserProfile is called with that same
                                    // oid.
                                    UserProfilePreviewStore.put(
                                        moment.matched_diary_owner_oid,
                                        moment.matched_diary_owner_name,
                                        moment.matched_diary_owner_avatar_path,
                                        moment.matchedDiaryOwnerAvatarFrameId
                                    )
                                    // Navigation is delegated to the caller; this card only
                                    // supplies the owner oid.
                                    onNavigateToUserProfile(moment.matched_diary_owner_oid)
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When the owner name is null, the fixed fallback text is passed to
                        // AvatarWithFrame instead. The avatar is drawn at 32dp.
                        AvatarWithFrame(
                            moment.matched_diary_owner_avatar_path,
                            moment.matched_diary_owner_name ?: "问",
                            moment.matchedDiaryOwnerAvatarFrameId,
                            32.dp
                        )
                        // Spaces the avatar from the name column.
                        Spacer(modifier = Modifier.width(8.dp))
                        // Stacks the name above the optional description.
                        Column {
                            // A null owner name is shown as the fixed unknown-user label.
                            Text(
                                text = moment.matched_diary_owner_name ?: "未知用户",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            // The description line appears only when it is non-null and non-empty.
                            // Because of that check, the ?: fallback inside is never reached.
                            if (moment.matched_diary_owner_description?.isNotEmpty() == true) {
                                // The description is kept to one line with an ellipsis so the
                                // header height stays fixed.
                                Text(
                                    text = moment.matched_diary_owner_description ?: "",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    // When the moment is liked but canLike is false, only the header is drawn and
                    // there is no bottom action row.
                    if (moment.canLike) {
                        // Weighted spacers at both ends center the sun icon and the reply button,
                        // which are separated by a fixed 40dp gap.
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 20.dp)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 左边留空
                            Spacer(modifier = Modifier.weight(1f))
                            // 固定图标，不点击状态
                            Icon(
                                imageVector = Icons.Default.WbSunny,
                                contentDescription = "Liked",
                                modifier = Modifier.size(24.dp),
                                tint = currentPrimaryColor
                            )

                            // Fixed gap between the display-only sun icon and the reply button.
                            Spacer(modifier = Modifier.width(40.dp))

                            // 💬
                            IconButton(
                                onClick = { showReplyDialog.value = true },
                                modifier = Modifier.size(32.dp)
                            ) {
                                // The reply button shows an emoji drawn as text instead of a
                                // vector icon. Tapping it only sets the shared dialog flag; the
                                // caller shows the dialog.
                                Text("\uD83D\uDCAC", fontSize = 24.sp)
                            }
                            // Matches the leading weighted spacer so the pair stays centered.
                            Spacer(modifier = Modifier.weight(1f))

                        }
                    }
                } else {
                    // 尚未点亮时显示普通点击按钮
                    Button(
                        onClick = onTapCard,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 20.dp),

                        colors = ButtonDefaults.buttonColors(
                            containerColor = currentPrimaryColor.copy(alpha = 0.82f),
                            contentColor = themeFill.onFill,
                        ),
                        shape = RoundedCornerShape(999.dp),
                        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 8.dp),
                        content = {
                            Text(
                                text = "点击了解更多",
                                style = MaterialTheme.typography.labelMedium,

                                )
                        }
                    )
                }
            }
        }
    }
}
