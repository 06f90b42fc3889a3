/*
 * Shows a full-screen, swipeable introduction to membership features. MembershipFeatureIntroScreen
 * reads a daily pull count from AdConfigStore and builds a fixed list of ten FeatureIntroSlide
 * entries through resolveFeatureIntroSlides and proSlides. It feeds that list to a HorizontalPager
 * whose current page also drives the dot indicator below it. Each page draws FeatureHeadline above
 * FeatureIllustration, and the illustration is picked by the slide's FeatureVisual: either a
 * bundled drawable or a small drawing built from Compose shapes and tinted with the slide's
 * accent. The close button only calls onClose, and the pager state is the only state the screen
 * keeps.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import sg.weltevio.next.R
import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.model.StorefrontFeatureIntroSlideDto
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Shared palette: IntroInk and IntroMuted are internal, so other files in this module can use
 * them, while the rest stay private to this screen.
 */
private val IntroBackground = Color.White
internal val IntroInk = Color(0xFF1D1D1B)
internal val IntroMuted = Color(0xFF77746E)
private val IntroBorder = Color(0xFFE8E5DE)
/**
 * The accents are spread across the slides, and each slide's accent tints its headline icon and
 * circle, the active indicator dot, and the Voice and Archive drawings.
 */
private val AccentGold = Color(0xFFC3A16A)
private val AccentBlue = Color(0xFF7895B8)
private val AccentClay = Color(0xFFD8896D)
private val AccentGreen = Color(0xFF829B7B)
private val AccentPurple = Color(0xFF9483AD)

// Remote slides are currently ignored; the built-in Pro slides are always shown.
private fun resolveFeatureIntroSlides(
    remoteSlides: List<StorefrontFeatureIntroSlideDto>?,
    proPullCount: Int,
): List<FeatureIntroSlide> {
    return proSlides(proPullCount)
}

/**
 * The entry order here is the page order, and index 0 is the first page shown when startIndex is
 * 0. proPullCount is put into the fourth slide's body text, so that slide's text follows the
 * remote config. A '\n' in a headline switches FeatureHeadline into two-line mode, and a '\n' in a
 * body is passed through as part of the body string.
 */
private fun proSlides(proPullCount: Int) = arrayOf(
    FeatureIntroSlide("全场景无广告", "开屏、插屏、动态与聊天场景均无广告。", AccentGold, LucidIcon.Shield, FeatureVisual.Focus),
    FeatureIntroSlide("自定义色盘与会员字体", "自定义主题色，解锁 6 款会员字体与 Pro 身份徽标。", AccentPurple, LucidIcon.Theme, FeatureVisual.Palette),
    FeatureIntroSlide("年费专属头像框", "年费方案专属，多款头像框可随时预览与更换。", AccentClay, LucidIcon.Crown, FeatureVisual.Frame),
    FeatureIntroSlide(
        "同频与人群筛选",
        "支持人群筛选；\n拉一拉 $proPullCount 次/天；\n同频 8 条、每日续杯 8 次。",
        AccentBlue,
        LucidIcon.People,
        FeatureVisual.Match,
    ),
    FeatureIntroSlide(
        "聊天原图\n动态高清与长图",
        "支持发送聊天原图；\n动态图片高清展示并支持长图。",
        AccentGreen,
        LucidIcon.Image,
        FeatureVisual.Clarity,
    ),
    FeatureIntroSlide(
        "编辑、云草稿与回收站",
        "支持编辑已发布动态；\n同步云草稿以及使用动态回收站。",
        AccentGold,
        LucidIcon.Sparkles,
        FeatureVisual.Diary,
    ),
    FeatureIntroSlide("动态日历", "按年月与日期回看动态，让长期记录更容易被找到。", AccentGreen, AppIcons.Calendar, FeatureVisual.Calendar),
    FeatureIntroSlide("动态合集", "无限创建合集；\n支持自定义封面与访客可见范围。", AccentPurple, AppIcons.Collection, FeatureVisual.Collections),
    FeatureIntroSlide("聊天语音与表情收藏", "支持发送聊天语音；\n表情收藏上限提升至 1000。", AccentClay, LucidIcon.Mic, FeatureVisual.Voice),
    FeatureIntroSlide("聊天记录安心留存", "文字聊天长期保存；\n聊天原图、语音记录云端保留至少 90 天。", AccentBlue, LucidIcon.Message, FeatureVisual.Archive),
).toList()

@Composable
fun MembershipFeatureIntroScreen(
    onClose: () -> Unit,
    remoteSlides: List<StorefrontFeatureIntroSlideDto>? = null,
    startIndex: Int = 0,
) {
    // collectAsState makes this composable recompose whenever AdConfigStore emits a new config, so
    // the pull count shown on the fourth slide stays current.
    val adConfig by AdConfigStore.config.collectAsState()
    val dailyPullCount = adConfig.pullRewardVideo.dailyPullCount(true)
    // The key is (remoteSlides, dailyPullCount), so the slide list is rebuilt only when one of
    // those changes and not on every recomposition, such as a page change.
    val resolvedSlides = remember(remoteSlides, dailyPullCount) {
        resolveFeatureIntroSlides(remoteSlides, dailyPullCount)
    }
    // proSlides always returns ten entries, so lastIndex is 9 and startIndex is clamped into 0..9.
    // For example, 15 opens page 9 and -3 opens page 0. The lambda reads resolvedSlides.size, so
    // the page count follows the current list.
    val pagerState = rememberPagerState(
        initialPage = startIndex.coerceIn(0, resolvedSlides.lastIndex),
        pageCount = { resolvedSlides.size },
    )
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = IntroBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
        ) {
            // The top bar is 54dp tall below the status bar inset, and the close button sits at
            // its right edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(54.dp)
                    .padding(horizontal = 8.dp),
            ) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    Icon(
                        imageVector = LucidIcon.Close,
                        contentDescription = null,
                        tint = IntroInk,
                    )
                }
            }
            // weight(1f) gives the pager all the height left between the top bar and the indicator
            // block, so the indicator stays pinned at the bottom above the navigation bar inset.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) { page ->
                resolvedSlides[page].let { slide ->
                    FeatureIntroPage(slide = slide)
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One dot is drawn per slide. The dot for pagerState.currentPage is 20dp wide
                    // and uses that slide's accent, and every other dot is a 5dp gray circle.
                    // Reading currentPage here makes the row recompose as the user swipes.
                    resolvedSlides.indices.forEach { index ->
                        val selected = pagerState.currentPage == index
                        Box(
                            modifier = Modifier
                                .width(if (selected) 20.dp else 5.dp)
                                .height(5.dp)
                                .clip(CircleShape)
                                .background(if (selected) resolvedSlides[index].accent else IntroBorder),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "左右滑动查看",
                    color = IntroMuted,
                    fontSize = 10.sp,
                    fontFamily = wqyMicrohei,
                    letterSpacing = 0.5.sp,
                )
            }
        }
    }
}

@Composable
private fun FeatureIntroPage(slide: FeatureIntroSlide) {
    // Each page holds a single item in a LazyColumn. Arrangement.Center centers the headline and
    // illustration when they fit, and the column scrolls vertically when a short screen cannot fit
    // the roughly 370dp of content.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            FeatureHeadline(slide = slide)
            Spacer(modifier = Modifier.height(18.dp))
            FeatureIllustration(slide = slide)
        }
    }
}

@Composable
private fun FeatureHeadline(slide: FeatureIntroSlide) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(slide.accent.copy(alpha = 0.13f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = slide.icon,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = slide.accent,
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        // A headline with an explicit break is allowed to wrap onto at most two lines. Any other
        // headline is held to one line and cut with an ellipsis. For example, "聊天原图\n动态高清与长图"
        // shows as two lines, while "动态日历" never wraps.
        val hasLineBreak = slide.headline.contains('\n')
        ProBadgeText(
            text = slide.headline,
            color = IntroInk,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
            letterSpacing = (-0.4).sp,
            lineHeight = 31.sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = hasLineBreak,
            maxLines = if (hasLineBreak) 2 else 1,
            showBadge = false,
        )
    }
}

@Composable
private fun FeatureIllustration(slide: FeatureIntroSlide) {
    // Every illustration gets the same 232dp-tall, full-width box, so headlines sit at the same
    // height on every page whatever the drawing.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(232.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The when covers all visuals used by proSlides. Seven map to bundled drawables, and the
        // last three are drawn in code and take the slide's accent where needed.
        when (slide.visual) {
            // Crop fills the padded box and may trim the image edges. The other drawables use Fit,
            // which shows the whole image and may leave empty bands.
            FeatureVisual.Focus -> Image(
                painter = painterResource(R.drawable.pro_carousel_ad_free_v6),
                contentDescription = "有广告与无广告体验对比",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Crop,
            )
            FeatureVisual.Palette -> Image(
                painter = painterResource(R.drawable.pro_carousel_palette_typography),
                contentDescription = "从色盘中飞出的多彩中文字体",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Fit,
            )
            FeatureVisual.Frame -> Image(
                painter = painterResource(R.drawable.pro_carousel_avatar_frames),
                contentDescription = "多款年费专属头像框",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Fit,
            )
            FeatureVisual.Match -> Image(
                painter = painterResource(R.drawable.pro_carousel_matching_filter),
                contentDescription = "同频人群筛选与匹配",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Fit,
            )
            // Only horizontal padding is applied here, so this image can use the full 232dp
            // height.
            FeatureVisual.Clarity -> Image(
                painter = painterResource(R.drawable.pro_carousel_original_quality),
                contentDescription = "模糊图片与原图清晰度对比",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 2.dp),
                contentScale = ContentScale.Fit,
            )
            // fillMaxSize(0.78f) limits this image and the calendar image to 78% of the box in
            // each direction, about 181dp of the 232dp height, before the 4dp padding.
            FeatureVisual.Diary -> Image(
                painter = painterResource(R.drawable.pro_carousel_editing),
                contentDescription = "编辑动态、同步云草稿与使用回收站",
                modifier = Modifier
                    .fillMaxSize(0.78f)
                    .padding(4.dp),
                contentScale = ContentScale.Fit,
            )
            FeatureVisual.Calendar -> Image(
                painter = painterResource(R.drawable.pro_carousel_calendar),
                contentDescription = "按日期回看动态日历",
                modifier = Modifier
                    .fillMaxSize(0.78f)
                    .padding(4.dp),
                contentScale = ContentScale.Fit,
            )
            FeatureVisual.Collections -> CollectionsIllustration()
            FeatureVisual.Voice -> VoiceIllustration(slide.accent)
            FeatureVisual.Archive -> ArchiveIllustration(slide.accent)
        }
    }
}

@Composable
private fun FocusIllustration(accent: Color) {
    Surface(
        modifier = Modifier.size(width = 194.dp, height = 142.dp),
        shape = RoundedCornerShape(22.dp),
        color = IntroBackground,
        border = BorderStroke(1.dp, IntroBorder),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(accent.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        LucidIcon.Shield,
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = accent,
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    FlatLine(width = 82.dp, color = IntroInk.copy(alpha = 0.78f))
                    FlatLine(width = 58.dp, color = IntroBorder)
                }
            }
            Spacer(modifier = Modifier.height(18.dp))
            FlatLine(width = 150.dp, color = IntroBorder)
            Spacer(modifier = Modifier.height(8.dp))
            FlatLine(width = 118.dp, color = IntroBorder)
        }
    }
}

@Composable
private fun CollectionsIllustration() {
    // The three cards are placed relative to the center of a 224x166dp box. The first two are
    // fanned 38dp to each side, 12dp lower and tilted 7 degrees. The third sits unrotated in the
    // middle, and its highest zIndex keeps it on top whatever the call order.
    Box(
        modifier = Modifier.size(width = 224.dp, height = 166.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        CollectionPhotoStackCard(R.drawable.collection_guide_growth, x = (-38).dp, y = 12.dp, rotation = -7f, zIndex = 1f)
        CollectionPhotoStackCard(R.drawable.collection_guide_reflection, x = 38.dp, y = 12.dp, rotation = 7f, zIndex = 2f)
        CollectionPhotoStackCard(R.drawable.collection_guide_travel, x = 0.dp, y = 0.dp, rotation = 0f, zIndex = 3f)
    }
}

@Composable
private fun BoxScope.CollectionPhotoStackCard(
    imageRes: Int,
    x: Dp,
    y: Dp,
    rotation: Float,
    zIndex: Float,
) {
    val shape = RoundedCornerShape(15.dp)
    // Modifier order matters here. align and offset position the card, zIndex sets stacking, size
    // fixes it at 104x139dp, and graphicsLayer then rotates it about its own center, clips it to
    // the rounded shape and casts an 8dp shadow.
    Image(
        painter = painterResource(imageRes),
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.Center)
            .offset(x = x, y = y)
            .zIndex(zIndex)
            .size(width = 104.dp, height = 139.dp)
            .graphicsLayer {
                rotationZ = rotation
                // this.shape names the layer's property, since the local val shape would otherwise
                // shadow it. clip = true is needed so the cropped image actually takes the rounded
                // corners.
                this.shape = shape
                clip = true
                shadowElevation = 8.dp.toPx()
            },
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun VoiceIllustration(accent: Color) {
    // These are the bar heights in dp, in order. Nine 6dp bars with eight 6dp gaps make the row
    // 102dp wide, and the tallest bar, 58dp, fits inside the 64dp row height, so no bar is
    // clipped.
    val heights = listOf(18, 34, 50, 28, 58, 40, 22, 46, 30)
    Row(
        modifier = Modifier.height(64.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bars are centered vertically, so each one extends equally above and below the middle and
        // forms a symmetric waveform. CircleShape rounds their ends.
        heights.forEach { height ->
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .height(height.dp)
                    .background(accent.copy(alpha = 0.78f), CircleShape),
            )
        }
    }
}

@Composable
private fun ArchiveIllustration(accent: Color) {
    // The two bubbles measure 134dp and 146dp wide in a 210dp box, so they overlap by 70dp
    // horizontally. Their heights of 62dp and 66dp leave a 24dp vertical gap, so they read as two
    // stacked chat messages.
    Box(
        modifier = Modifier.size(width = 210.dp, height = 152.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The bubble tinted with the accent has a small 5dp bottom-start corner, which gives it a
        // tail on the left like an incoming message.
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .size(width = 134.dp, height = 62.dp),
            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 5.dp),
            color = accent.copy(alpha = 0.11f),
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = LucidIcon.Message,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = accent,
                )
                Spacer(modifier = Modifier.width(10.dp))
                FlatLine(width = 68.dp, color = accent.copy(alpha = 0.42f))
            }
        }
        // The white bordered bubble has its small corner at bottom-end instead, which gives it a
        // tail on the right. The clock icon sits after a placeholder line.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(width = 146.dp, height = 66.dp),
            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 5.dp, bottomStart = 18.dp),
            color = IntroBackground,
            border = BorderStroke(1.dp, IntroBorder),
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FlatLine(width = 76.dp, color = IntroBorder)
                Spacer(modifier = Modifier.width(9.dp))
                Icon(
                    imageVector = LucidIcon.Clock,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = accent,
                )
            }
        }
    }
}

@Composable
private fun FlatLine(width: androidx.compose.ui.unit.Dp, color: Color) {
    Box(
        modifier = Modifier
            .width(width)
            .height(5.dp)
            .background(color, CircleShape),
    )
}
