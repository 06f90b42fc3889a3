/*
 * Renders a chat card that previews one or more referenced diaries, and each row calls onOpen with
 * its diary oid when tapped. Each row gets a ChatDiarySummary by checking ChatDiarySummaryCache
 * first, then the repository's local diary, then getDiaryInfo. Any summary it resolves is written
 * back to the cache, so later rows and recompositions skip the lookup. Until a summary arrives, or
 * if the lookup fails, the row shows the row's payloadPreview text instead. Each row after the
 * first is preceded by a connector divider that can carry an optional label.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.theme.TextSecondary

/**
 * Images are sorted by pos, so the thumbnail is the lowest-positioned image with a non-blank path.
 * For example, an image at pos 0 with a blank path and one at pos 2 with a path yield the pos 2
 * path. imageCount counts every image, including those without a path.
 */
private fun Diary.toChatSummary(): ChatDiarySummary {
    val orderedImages = images.sortedBy { it.pos }
    val text = content.trim()
    val firstPath = orderedImages.firstOrNull { !it.path.isNullOrBlank() }?.path
    return ChatDiarySummary(
        text = text,
        firstImagePath = firstPath,
        imageCount = images.size,
    )
}

/** 优先读缓存与本地日记，缺失时调 getDiaryInfo 补齐 */
@Composable
private fun rememberChatDiarySummary(diaryOid: String): ChatDiarySummary? {
    val context = LocalContext.current
    val app = context.applicationContext as NextApplication
    val cached = ChatDiarySummaryCache.get(diaryOid)
    // produceState is keyed on diaryOid, so a new oid restarts the lookup and cancels the old one.
    // The produced state itself is kept across that restart, so assigning cached here stops the
    // previous oid's summary from showing.
    val summary by produceState(initialValue = cached, key1 = diaryOid) {
        value = cached
        // On a cache hit the lookup ends here and the repository is not called.
        if (value != null) return@produceState
        val repo = app.diaryRepository
        val resolved = try {
            val local = repo.getDiaryByOid(diaryOid)
            if (local != null) {
                local.toChatSummary()
            } else {
                repo.getDiaryInfo(diaryOid).getOrNull()?.diary?.toChatSummary()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other failure leaves the state unchanged, so the row keeps its payloadPreview
            // fallback.
            null
        }
        // Only successful lookups are cached, so a failed or missing diary is looked up again the
        // next time this oid is composed.
        if (resolved != null) {
            ChatDiarySummaryCache.put(diaryOid, resolved)
            value = resolved
        }
    }
    return summary
}

/**
 * 多行日记预览：行间分隔线 + 中间连接标签。
 */
@Composable
fun ChatDiaryReferenceCard(
    rows: List<ChatDiaryReferenceRow>,
    connectorLabel: String?,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing, not even the card surface.
    if (rows.isEmpty()) return
    // A background luminance of 0.5 or more counts as a light theme and gets a faint black tint;
    // darker themes get a fixed dark fill.
    val isLight = MaterialTheme.colorScheme.background.luminance() >= 0.5f
    val cardBg = if (isLight) Color.Black.copy(alpha = 0.04f) else Color(0xFF2A2A31)
    val shape = RoundedCornerShape(12.dp)

    Surface(
        modifier = modifier.widthIn(max = 280.dp),
        shape = shape,
        color = cardBg,
    ) {
        // IntrinsicSize.Max sizes the column to its widest row, within the Surface's 280dp cap.
        // This way the fillMaxWidth rows and connectors share one width.
        Column(modifier = Modifier.width(IntrinsicSize.Max)) {
            // Connectors go only between rows, so n rows get n - 1 connectors.
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    ChatDiaryReferenceConnector(connectorLabel)
                }
                ChatDiaryReferenceRowView(row = row, onOpen = onOpen)
            }
        }
    }
}

@Composable
private fun ChatDiaryReferenceConnector(label: String?) {
    val lineColor = TextSecondary.copy(alpha = 0.18f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a label, one weighted divider spans the whole row. With a label, a second
        // weighted divider after the text keeps the label centered between two equal lines.
        HorizontalDivider(modifier = Modifier.weight(1f), color = lineColor, thickness = 0.5.dp)
        if (!label.isNullOrBlank()) {
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 10.sp,
            )
            HorizontalDivider(modifier = Modifier.weight(1f), color = lineColor, thickness = 0.5.dp)
        }
    }
}

@Composable
private fun ChatDiaryReferenceRowView(
    row: ChatDiaryReferenceRow,
    onOpen: (String) -> Unit,
) {
    val summary = rememberChatDiarySummary(row.diaryOid)
    // Non-empty summary text is used first. Otherwise the trimmed payloadPreview is used, or an
    // empty string if there is none.
    val text = summary?.text?.takeIf { it.isNotEmpty() }
        ?: row.payloadPreview?.trim().orEmpty()
    val imageCount = summary?.imageCount ?: 0
    val imagePath = summary?.firstImagePath
    // The thumbnail slot appears when there is an image path. It also appears as an empty
    // placeholder when nothing is known yet, meaning no summary and no preview text.
    val showImage = imagePath != null || (summary == null && text.isEmpty())
    // Paths starting with http are used as they are, and all other paths go through
    // NetworkModule.resolveMediaUrl. The result is remembered per path, so the URL is rebuilt only
    // when the path changes.
    val imageUrl = remember(imagePath) {
        imagePath?.let { path ->
            if (path.startsWith("http")) path else NetworkModule.resolveMediaUrl(path)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(row.diaryOid) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showImage) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(TextSecondary.copy(alpha = 0.12f)),
            ) {
                // With no URL, the box stays as a tinted placeholder.
                if (imageUrl != null) {
                    AuthorizedRemoteImage(
                        imageUrl = imageUrl,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = row.label,
                fontSize = 10.sp,
                color = TextSecondary.copy(alpha = 0.75f),
            )
            Spacer(modifier = Modifier.height(2.dp))
            // Text is shown first when present. A resolved summary without text means an
            // image-only diary. With neither, a generic prompt to open the diary is shown.
            when {
                text.isNotEmpty() -> {
                    Text(
                        text = text,
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                        lineHeight = 18.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                summary != null -> {
                    // The image count is appended only when there is more than one image. For
                    // example, imageCount 3 adds the count, while 1 or 0 shows the plain hint.
                    val mediaHint = if (imageCount > 1) {
                        "图片动态 · ${imageCount} 张"
                    } else {
                        "图片动态"
                    }
                    Text(
                        text = mediaHint,
                        fontSize = 13.sp,
                        color = TextSecondary,
                    )
                }
                else -> {
                    Text(
                        text = "点开看看",
                        fontSize = 13.sp,
                        color = TextSecondary,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.width(4.dp))
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TextSecondary.copy(alpha = 0.5f),
        )
    }
}
