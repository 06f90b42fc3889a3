/*
 * Shows a full-screen upgrade prompt whose text depends on where it was opened. ProPaywallDialog
 * hosts ProPaywallScreen in a window-wide Dialog. The screen builds its copy from the entry and
 * the Pro daily pull count in AdConfigStore.config, then shows a header, an intro, a pager of
 * feature cards and an upgrade button. The close icon, the back or outside dismissal and the
 * upgrade button all run the same onDismiss callback, and the upgrade button then opens
 * ProActivity. ProBadge is public and used here as the "Pro" tag beside the title.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.screens.ProActivity
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun ProPaywallDialog(
    entry: ProPaywallEntry,
    onDismiss: () -> Unit,
) {
    // Both the dialog's own dismiss request and the screen's onClose go to onDismiss, so the
    // caller owns the visible state and must clear it in this callback.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        ProPaywallScreen(
            entry = entry,
            onClose = onDismiss,
        )
    }
}

@Composable
fun ProPaywallScreen(
    entry: ProPaywallEntry,
    onClose: () -> Unit,
) {
    // Collecting the config as state recomposes this screen whenever the store emits, so the pull
    // count in the copy follows the current config.
    val adConfig by AdConfigStore.config.collectAsState()
    // The content is rebuilt only when the entry or the Pro pull count changes; for example, if
    // the count moves from 5 to 10, the key changes and the third card is rebuilt to read 10.
    val content = remember(entry, adConfig.pullRewardVideo.dailyPullCount(isPro = true)) {
        proPaywallContentFor(
            entry = entry,
            proPullCount = adConfig.pullRewardVideo.dailyPullCount(isPro = true),
        )
    }
    // The page count is read through a lambda from the same content list, so page indexes handed
    // to the pager content always fall within features; with four DiaryImages features there are
    // pages 0 to 3.
    val pagerState = rememberPagerState(pageCount = { content.features.size })
    val context = LocalContext.current

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // statusBarsPadding comes before verticalScroll so content starts below the status bar,
        // and the padding comes after it so the 24/18 dp insets scroll with the content instead of
        // staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 18.dp),
        ) {
            // SpaceBetween pushes the title-and-badge group to the start and the close button to
            // the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "53Hz",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = wqyMicrohei,
                    )
                    ProBadge(
                        modifier = Modifier.padding(start = 10.dp),
                        text = "Pro",
                        fontSize = 11.sp,
                    )
                }

                IconButton(onClick = onClose) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "关闭",
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = content.intro,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
                lineHeight = 20.sp,
            )

            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "成为 Pro 之后，你将可以",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei,
            )
            Spacer(modifier = Modifier.height(14.dp))
            // The 28 dp side padding narrows each page so that the edges of the neighbouring cards
            // show, and pageSpacing puts an 8 dp gap between them.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 28.dp),
                pageSpacing = 8.dp,
            ) { page ->
                FeatureCard(feature = content.features[page])
            }

            Spacer(modifier = Modifier.height(20.dp))
            // The click first dismisses the paywall through onClose, then starts ProActivity with
            // the context captured at composition and FEATURE_PAYWALL as the entry source.
            Surface(
                onClick = {
                    onClose()
                    ProActivity.open(
                        context = context,
                        source = MembershipEntrySource.FEATURE_PAYWALL,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primary,
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "开通 Pro",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = wqyMicrohei,
                    )
                }
            }
        }
    }
}

/**
 * Clip comes before background so the fill takes the 10 dp rounded shape. Only horizontal padding
 * is set, so the badge height follows the text line height at the given font size.
 */
@Composable
fun ProBadge(
    modifier: Modifier = Modifier,
    text: String = "pro",
    fontSize: TextUnit = 10.sp,
    background: Color = Color(0xFFF5C542),
    textColor: Color = Color.White,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
    }
}

/**
 * Each card has a fixed 150 dp height, so every pager page is the same size. SpaceBetween pins the
 * title to the top and the description to the bottom, and any spare space goes between them.
 */
@Composable
private fun FeatureCard(feature: ProPaywallFeature) {
    val backgroundColor = MaterialTheme.colorScheme.surfaceVariant
    val foregroundColor = MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(backgroundColor)
            .padding(18.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = feature.title,
            color = foregroundColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
        Text(
            text = feature.description,
            color = foregroundColor.copy(alpha = 0.8f),
            fontSize = 13.sp,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Start,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Maps each entry to its intro and feature list. trimIndent strips the shared leading indent of
 * the raw string and keeps its line breaks. Only proPullCount comes from config; the other counts
 * in the descriptions are fixed text. For example, a count of 10 renders the third description
 * ending in "拉一拉每天 10 次".
 */
private fun proPaywallContentFor(entry: ProPaywallEntry, proPullCount: Int): ProPaywallContent =
    when (entry) {
        ProPaywallEntry.DiaryImages -> ProPaywallContent(
            intro = """
                「53Hz」希望能做一个长久服务大家的软件，所以从第一天起我们就很注重成本控制。
                我们尽量做到基本功能免费提供给大家，但是对于一些比较消耗资源的功能，比如图片、同频算法调用等则会尽量做到「用者付费」的原则。
                所以如果你的条件允许，欢迎你开通 53Hz Pro，支持我们的运营，也将获得更多的表达能力。
            """.trimIndent(),
            features = listOf(
                ProPaywallFeature(
                    title = "动态图片高清",
                    description = "动态预览更清晰，支持长图，照片表达更接近你原本看到的样子。",
                ),
                ProPaywallFeature(
                    title = "聊天原图 20 张/天",
                    description = "Pro 用户每天可在聊天中发送 20 张原图，完整分享画面细节；聊天原图在服务器保留 90 天。",
                ),
                ProPaywallFeature(
                    title = "同频与拉一拉更充裕",
                    description = "同频数量提升至 8 条，每天可续杯 8 次；拉一拉每天 ${proPullCount} 次。",
                ),
                ProPaywallFeature(
                    title = "文字聊天长期保存",
                    description = "会员有效期内，文字聊天记录长期保存在服务器。",
                ),
            ),
        )
    }
