/*
 * Builds a Compose card where the user picks a cover template, optionally filtered by family, and
 * one text line from candidates derived from the post, then hands both to shareXhsCoverImage. The
 * user's picks are held in four state values: coverText, template, family and busy. coverText and
 * template drive a background render of the large preview, and coverText alone keys a thumbnail
 * cache that is filled one template at a time. The family filter narrows the thumbnail row, and an
 * effect scrolls the row so the selected template is fully in view. busy blocks a second generate
 * tap while one is still running.
 */
package sg.weltevio.next.ui.screens

import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.ui.components.XhsCoverFamily
import sg.weltevio.next.ui.components.XhsCoverTemplate
import sg.weltevio.next.ui.components.renderXhsCoverBitmap
import sg.weltevio.next.ui.components.shareXhsCoverImage
import sg.weltevio.next.ui.components.xhsCoverTextCandidates
import sg.weltevio.next.xhs.XhsPost

/**
 * Preview display width in dp; with the 0.75 aspect ratio below, the preview box is 216 × 288 dp.
 */
private const val COVER_PREVIEW_DP = 216
/**
 * Width argument passed to renderXhsCoverBitmap for the large preview, rendered larger than its
 * on-screen size.
 */
private const val COVER_PREVIEW_WIDTH = 720
/**
 * Display size of each square thumbnail cell in the template row.
 */
private const val COVER_THUMB_DP = 78
/**
 * Width argument for thumbnail renders, much smaller than the preview so rendering every template
 * stays light.
 */
private const val COVER_THUMB_WIDTH = 150

/**
 * 小红书封面制作卡片：挑模版、点选封面文案、实时预览，
 * 最后做成图片存到相册。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun XhsCoverMakerCard(
    post: XhsPost,
    palette: XhsPalette,
) {
    // Used for both bitmap rendering and the failure Toast.
    val context = LocalContext.current
    // Scope tied to this composition; leaving the screen cancels a generate job still running in
    // it.
    val scope = rememberCoroutineScope()

    // 候选文案：从帖子推导，用户点选其一写到封面上。
    val candidates = remember(post) { xhsCoverTextCandidates(post) }
    // 预览和保存都用这份文案；换帖子时重置为标题。
    var coverText by remember(post) { mutableStateOf(post.title) }
    // 初始模版随机挑一个。
    var template by remember { mutableStateOf(XhsCoverTemplate.entries.random()) }
    // 风格筛选：null=全部，否则只看这一类。
    var family by remember { mutableStateOf<XhsCoverFamily?>(null) }
    // True from the generate tap until shareXhsCoverImage returns or fails; disables and relabels
    // the generate button.
    var busy by remember { mutableStateOf(false) }
    // Recomputed only when family changes; drives the thumbnail row and the random pick, while
    // thumbnails are rendered for all entries.
    val templates = remember(family) { XhsCoverTemplate.byFamily(family) }

    // 大预览：文案或模版变了就在后台重渲；渲染失败时保留上一张。
    val preview by produceState<Bitmap?>(null, coverText, template) {
        // When coverText or template changes, the previous producer is cancelled, and withContext
        // drops a result that finishes after that, so a stale render is never assigned.
        val rendered = withContext(Dispatchers.Default) {
            renderXhsCoverBitmap(context, coverText, template, COVER_PREVIEW_WIDTH)
        }
        // A null result keeps the last good bitmap; before any success the value stays null and
        // the spinner shows.
        if (rendered != null) value = rendered
    }

    // 缩略图缓存：文案变了就清空重来。
    val thumbs = remember(coverText) { mutableStateMapOf<XhsCoverTemplate, Bitmap>() }
    // 逐张渲染缩略图：当前选中的先出，其余依次补上。
    LaunchedEffect(coverText) {
        // The template selected at launch goes first. For example, with five entries and the third
        // selected, the order is third, first, second, fourth, fifth.
        val order = buildList {
            add(template)
            addAll(XhsCoverTemplate.entries.filter { it != template })
        }
        // Renders run one after another, and each finished bitmap goes into the state map at once,
        // so cells fill in one by one. This effect and the map share the coverText key, so writes
        // always land in the current text's map.
        for (t in order) {
            // Changing template alone does not restart this loop, so the order reflects only the
            // selection when the text last changed.
            withContext(Dispatchers.Default) {
                renderXhsCoverBitmap(context, coverText, t, COVER_THUMB_WIDTH)
            }?.let { thumbs[t] = it }
        }
    }
    val listState = rememberLazyListState()
    // 选中模版不在可见范围内时，自动滚过去。
    LaunchedEffect(template, templates) {
        // idx is -1 when the filter hides the selected template, and then no scroll happens.
        val idx = templates.indexOf(template)
        // Counts an item as visible only if it lies wholly inside the viewport, so a half-clipped
        // selected thumbnail still triggers a scroll.
        if (idx >= 0 && listState.layoutInfo.visibleItemsInfo.none {
                it.index == idx && it.offset >= listState.layoutInfo.viewportStartOffset &&
                    it.offset + it.size <= listState.layoutInfo.viewportEndOffset
            }
        ) listState.animateScrollToItem(idx)
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = palette.paper,
        border = BorderStroke(1.dp, palette.line),
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("封面：挑个模版，字大就行", color = palette.ink, fontSize = 17.sp, fontFamily = StickerFont)
            Spacer(modifier = Modifier.height(4.dp))
            // Shows the total template count, not the size of the filtered list.
            Text(
                "${XhsCoverTemplate.entries.size} 个模版，点缩略图切换；图上只画你选的那句话",
                color = palette.inkSoft,
                fontSize = 12.sp,
                fontFamily = HandFont,
                lineHeight = 18.sp,
            )

            Spacer(modifier = Modifier.height(10.dp))
            // 风格筛选 chip；「全部」清除筛选。
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Changing family replaces templates, which reruns the auto-scroll effect for the
                // current selection.
                Pill("全部", palette, primary = family == null) { family = null }
                XhsCoverFamily.entries.forEach { f ->
                    Pill(f.label, palette, primary = family == f) { family = f }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            LazyRow(
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 2.dp),
            ) {
                // Keys by template name so items keep their identity when the filter changes the
                // list.
                items(templates.size, key = { templates[it].name }) { i ->
                    val t = templates[i]
                    // Reading from the snapshot state map makes this cell recompose when its
                    // thumbnail arrives.
                    val thumb = thumbs[t]
                    // The selected cell gets a 2 dp ink border; others get a 1 dp line border.
                    Box(
                        modifier = Modifier
                            .size(COVER_THUMB_DP.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .then(
                                if (template == t) Modifier.border(
                                    2.dp,
                                    palette.ink,
                                    RoundedCornerShape(8.dp),
                                ) else Modifier.border(1.dp, palette.line, RoundedCornerShape(8.dp)),
                            )
                            .background(palette.page)
                            // 点选切换模版
                            .clickable {
                                // Restarts the preview render and the auto-scroll effect, but not
                                // the thumbnail loop.
                                template = t
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (thumb != null) {
                            Image(
                                bitmap = thumb.asImageBitmap(),
                                contentDescription = t.label,
                                contentScale = ContentScale.FillBounds,
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            // 缩略图还没渲好时先显示模版名。
                            Text(
                                text = t.label,
                                color = palette.inkSoft,
                                fontSize = 10.5.sp,
                                fontFamily = StickerFont,
                                maxLines = 1,
                                modifier = Modifier.padding(4.dp),
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            // 当前模版说明 + 随机换一个。
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // 模版名 + 所属风格。
                    Text(
                        "${template.label} · ${template.family.label}",
                        color = palette.ink,
                        fontSize = 14.sp,
                        fontFamily = StickerFont,
                    )
                    Text(template.blurb, color = palette.inkSoft, fontSize = 12.sp, fontFamily = HandFont, lineHeight = 17.sp)
                }
                Spacer(modifier = Modifier.width(10.dp))
                // 随机只在当前筛选的风格里抽；没得换时退回全部模版。
                Pill("随机换一个", palette, icon = Icons.Default.Casino) {
                    // Picks from the filtered list minus the current template. If that is empty,
                    // for example a family of one that is already selected, it picks from all
                    // other templates, which may land outside the filter so no auto-scroll
                    // happens. With a single template overall, randomOrNull returns null and the
                    // selection stays.
                    template = templates.filter { it != template }.ifEmpty { XhsCoverTemplate.entries.filter { it != template } }
                        .randomOrNull() ?: template
                }
            }

            // ── 大预览：按 3:4 比例显示完整封面 ──
            Spacer(modifier = Modifier.height(16.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Shadow comes before clip with clip = false so it draws outside the rounded clip,
                // and the border is drawn inside it.
                Box(
                    modifier = Modifier
                        .width(COVER_PREVIEW_DP.dp)
                        .aspectRatio(0.75f)
                        .shadow(6.dp, RoundedCornerShape(12.dp), clip = false)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, palette.line, RoundedCornerShape(12.dp))
                        .background(palette.page),
                    contentAlignment = Alignment.Center,
                ) {
                    // Copied to a local val so the null check smart-casts the delegated state.
                    val bmp = preview
                    if (bmp == null) {
                        // Shown only until the first successful render; later re-renders keep the
                        // previous image on screen.
                        CircularProgressIndicator(
                            color = palette.inkSoft,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(22.dp),
                        )
                    } else {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "封面预览：${template.label}",
                            contentScale = ContentScale.FillBounds,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }

            // ── 封面文案：候选点选 ──
            Spacer(modifier = Modifier.height(16.dp))
            Text("封面上写什么", color = palette.inkSoft, fontSize = 13.sp, fontFamily = HandFont)
            Spacer(modifier = Modifier.height(6.dp))
            // 候选排成流式 chip。
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // coverText starts as post.title, so if the title is not among the candidates, no
                // pill is highlighted until one is tapped.
                candidates.forEach { c ->
                    Pill(
                        text = c,
                        palette = palette,
                        primary = coverText == c,
                        onClick = { coverText = c },
                    )
                }
            }

            // ── 生成：做成图片存到相册 ──
            Spacer(modifier = Modifier.height(16.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Pill(
                    text = if (busy) "正在生成…" else "做成图片，存到相册",
                    palette = palette,
                    icon = Icons.Default.Image,
                    primary = true,
                    enabled = !busy,
                ) {
                    // Guards taps that land before the disabled state recomposes.
                    if (busy) return@Pill
                    busy = true
                    scope.launch {
                        // runCatching also catches CancellationException, hence the rethrow below.
                        runCatching {
                            shareXhsCoverImage(context, coverText, template)
                        }.onFailure {
                            // 取消照常抛出；其它失败提示用户，不静默吞掉。
                            rethrowIfCancellation(it)
                            // Shown on the main thread, because the launched coroutine runs on the
                            // composition scope's dispatcher.
                            Toast.makeText(context, "封面图生成失败，再试一次", Toast.LENGTH_SHORT).show()
                        }
                        // Reached after success or a non-cancellation failure; on cancellation it
                        // is skipped, since the scope is already gone.
                        busy = false
                    }
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // 1080 × 1440 is the same 3:4 ratio as the preview's 0.75 aspect ratio.
            Text(
                "1080×1440 · 3:4 竖版封面，可按平台需要裁剪",
                color = palette.inkSoft,
                fontSize = 11.sp,
                fontFamily = HandFont,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
