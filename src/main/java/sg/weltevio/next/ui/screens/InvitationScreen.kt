/*
 * Builds a screen that walks the user through writing a social post and then sharing their
 * invitation code, plus the helpers and pieces it is drawn from. InvitationScreen owns the shared
 * state: one random source, the chosen angle, the generated post, and the invitation data with its
 * error text and retry key. The step items and the records fold read and write that state through
 * the helper functions here (copy, copyReply, switchAngle, rerollAll, rerollTitle). A
 * LaunchedEffect keyed on the retry key loads the invitation, and bumping that key is the only way
 * it reloads. StickyNote, StepHeader and Pill draw with the light or dark palette that
 * rememberXhsPalette picks.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.launch
import sg.weltevio.next.R
import sg.weltevio.next.data.model.InvitationDataResponse
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.components.InvitationCardStyle
import sg.weltevio.next.ui.components.InvitationImageFormat
import sg.weltevio.next.ui.components.loadInvitationBrandLogo
import sg.weltevio.next.ui.components.shareInvitationAsImage
import sg.weltevio.next.xhs.XhsAfterPost
import sg.weltevio.next.xhs.XhsBrandGuard
import sg.weltevio.next.xhs.XhsImageTips
import sg.weltevio.next.xhs.XhsPost
import sg.weltevio.next.xhs.XhsPostAngle
import sg.weltevio.next.xhs.XhsPostGenerator

/**
 * Top-level font families built from bundled font resources. The sticker face is used for headings
 * and step numbers, and the hand face for body text and buttons across the screen.
 */
val StickerFont = FontFamily(Font(R.font.zcool_kuaile_regular))
val HandFont = FontFamily(Font(R.font.xiaolai_regular))

/**
 * Entry composable for the screen. Its state lives in remember blocks, so it survives
 * recomposition but not leaving the screen. The intro, the four steps and the records fold are
 * laid out in that fixed order in one LazyColumn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvitationScreen(
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
) {
    // Colors come from the theme background's brightness, so all child composables get the same
    // palette object for a given theme.
    val palette = rememberXhsPalette()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    /** 整屏共用的随机源：推荐角度、生成帖子都用它。 */
    val seed = remember { Random(System.nanoTime()) }
    /** 内容角度：首次进入用 [XhsPostAngle.recommended] 推荐款，可换。 */
    val angle = remember { mutableStateOf(XhsPostAngle.recommended(seed)) }
    /** 按当前角度生成的帖子。 */
    val post = remember { mutableStateOf(XhsPostGenerator.generate(angle.value, seed)) }

    // 邀请数据：进入页面时加载。
    val invitation = remember { mutableStateOf<InvitationDataResponse?>(null) }
    // 加载失败的错误信息；retryKey 变化时重新加载。
    val inviteError = remember { mutableStateOf<String?>(null) }
    // Counter used only as the effect key. Its value has no meaning beyond changing, so 0 → 1 → 2
    // each starts one new load.
    val retryKey = remember { mutableStateOf(0) }
    // Reading the value here subscribes the screen to it, so an increment recomposes and hands the
    // effect a new key.
    val retry = retryKey.value
    // Runs once on first composition and again each time the key changes. It clears the old error
    // first so the UI shows loading rather than a stale message. It does not clear invitation, so
    // after a successful load a later failure leaves the old data in place next to the error. On
    // failure with a null message, the fixed fallback text is shown instead.
    LaunchedEffect(retry) {
        inviteError.value = null
        authRepository.getInvitation()
            .onSuccess { invitation.value = it }
            .onFailure { inviteError.value = it.message ?: "暂时无法加载邀请码" }
    }

    // Zero content window insets mean the Scaffold adds no system-bar padding of its own. The top
    // bar's 10dp top padding is the only extra space above the title.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "我的朋友们邀请卡",
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        color = palette.ink,
                    )
                },
                modifier = Modifier.padding(top = 10.dp),
                navigationIcon = { InvitationBackButtonContent(onNavigateBack, palette)() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = palette.page,
                    titleContentColor = palette.ink,
                    navigationIconContentColor = palette.ink,
                ),
            )
        },
        bottomBar = {
            Surface(color = palette.page, shadowElevation = 12.dp) {
                // Returns a composable lambda that is invoked at once. The bottom bar surface
                // supplies only the page color and a 12dp shadow around it.
                InvitationScreenColumnContent(palette, context)()
            }
        },
        containerColor = palette.page,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(palette.page),
            contentPadding = PaddingValues(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 28.dp),
        ) {
            // Receives the LazyItemScope (this) explicitly, rather than as a receiver like the
            // step items below.
            item { InvitationScreenItemContent(palette)(this) }
            // The step items are built with the shared seed, angle and post states, so changes
            // made in one step show up in the others on the next recomposition.
            item { with(InvitationStepOneItem(palette, seed, angle, post)) { invoke() } }
            item { with(InvitationStepTwoItem(palette, clipboard, context, seed, post)) { invoke() } }
            item { with(InvitationStepThreeItem(palette, post, angle)) { invoke() } }
            // The replies carry the code once getInvitation has succeeded. The error text and the
            // retry action are shared with the records block below.
            item {
                // Gets the invitation and error states plus the retry key itself, so this step can
                // show the code or the failure and trigger a reload without the screen's help.
                with(InvitationStepFourItem(palette, seed, clipboard, context, invitation, inviteError, retryKey)) {
                    invoke()
                }
            }
            // Uses the same retry path as the notes above: clear the error, then bump the key so
            // the effect loads again.
            item {
                // The fold receives plain values, not state holders, so it recomposes whenever
                // invitation or inviteError changes. Sharing runs in the screen's coroutine scope,
                // so it is cancelled if the screen leaves composition.
                InviteRecordsFold(
                    data = invitation.value,
                    error = inviteError.value,
                    palette = palette,
                    onRetry = {
                        inviteError.value = null
                        retryKey.value = retryKey.value + 1
                    },
                    onCopyCode = { code ->
                        clipboard.setText(AnnotatedString(code))
                        Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show()
                    },
                    onShareImage = { data ->
                        scope.launch {
                            // Always uses the NIGHT card style and CARD format. A null code or a
                            // missing cached user name turns into an empty string here rather than
                            // stopping the share.
                            shareInvitationAsImage(
                                context, InvitationCardStyle.NIGHT, InvitationImageFormat.CARD, data.code.orEmpty(),
                                authRepository.getCachedCurrentUser()?.name.orEmpty(), data.usedCount,
                                data.rewardDaysTotal, loadInvitationBrandLogo(context),
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * Light and dark palettes pass the same eleven colors by position. Any new palette field must go
 * in at the same position in both, or colors will shift silently.
 */
private val LightPalette = XhsPalette(
    Color(0xFFF7F1E6),
    Color(0xFFFFFDF8),
    Color(0xFFFFF0A6),
    Color(0xFFFFD9DF),
    Color(0xFFDDF1D2),
    Color(0xFF2A2420),
    Color(0xFF7B7067),
    Color(0xFFE6DCCB),
    Color.White.copy(alpha = 0.6f),
    Color(0xFFFF2442),
    Color(0xFF2E9E5A),
)

/**
 * Dark counterpart picked when the theme background's luminance is below 0.5. Its tape color is a
 * faint white (alpha 0.16) so it stays subtle on dark paper.
 */
private val DarkPalette = XhsPalette(
    Color(0xFF1E1B18),
    Color(0xFF2A2622),
    Color(0xFF4D4326),
    Color(0xFF4E3036),
    Color(0xFF2F4432),
    Color(0xFFF2EBE0),
    Color(0xFFB3A89C),
    Color(0xFF3A342E),
    Color.White.copy(alpha = 0.16f),
    Color(0xFFFF4D6A),
    Color(0xFF74D394),
)

// 复制前先过一遍品牌词过滤，再提示「xx已复制」。
internal fun copy(clipboardManager: ClipboardManager, context: Context, label: String, text: String) {
    // Only the clipboard text goes through the brand filter. The label is shown in the toast as
    // given, so it is not filtered.
    clipboardManager.setText(AnnotatedString(XhsBrandGuard.scrub(text)))
    Toast.makeText(context, "$label\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show()
}

// 复制回复话术；邀请码没加载到时提示用户手动替换占位。
internal fun copyReply(
    clipboardManager: ClipboardManager,
    context: Context,
    invitationState: MutableState<InvitationDataResponse?>,
    reply: XhsAfterPost.Reply
) {
    // A missing invitation and a null code both give null here. render receives that null as is,
    // and the toast below also treats a blank string as missing.
    val code = invitationState.value?.code
    // Unlike copy, this text is not passed through XhsBrandGuard.scrub.
    clipboardManager.setText(AnnotatedString(reply.render(code)))
    Toast.makeText(
        context,
        if (!code.isNullOrBlank()) {
            // Success message built from the reply's label. The other branch is a fixed message
            // shown when no code was available.
            reply.label + "\u5df2\u590d\u5236\uff0c\u5e26\u4e0a\u4e86\u4f60\u7684\u9080\u8bf7\u7801"
        } else {
            "\u5df2\u590d\u5236\u3002\u9080\u8bf7\u7801\u6ca1\u52a0\u8f7d\u5230\uff0c\u53d1\u4e4b\u524d\u628a\u300c\uff08\u4f60\u7684\u9080\u8bf7\u7801\uff09\u300d\u6362\u6210\u4f60\u7684"
        },
        Toast.LENGTH_SHORT
    ).show()
}

// 换角度时按新角度重新生成整篇；同一角度不动。
internal fun switchAngle(
    random: Random,
    angleState: MutableState<XhsPostAngle>,
    postState: MutableState<XhsPost>,
    angle: XhsPostAngle
) {
    // Picking the angle that is already selected keeps the current post, including any rerolled
    // title or body, instead of making a new one.
    if (angle == angleState.value) {
        return
    }
    // The angle is set before the post, and both writes happen in the same click handler, so the
    // next frame shows the new angle with its matching post.
    angleState.value = angle
    postState.value = XhsPostGenerator.generate(angle, random)
}

/**
 * Builds on the current post rather than the angle state, so the result follows whatever angle
 * that post already carries.
 */
internal fun rerollAll(random: Random, postState: MutableState<XhsPost>) {
    postState.value = XhsPostGenerator.regenerate(postState.value, random)
}

/**
 * Only the title is rerolled; the rest of the post is handed to the generator unchanged.
 */
internal fun rerollTitle(random: Random, postState: MutableState<XhsPost>) {
    postState.value = XhsPostGenerator.rerollTitle(postState.value, random)
}

// 按主题背景的亮度判断深浅色，而不是读 isSystemInDarkTheme()。
@Composable
fun rememberXhsPalette(): XhsPalette {
    // Luminance runs from 0 to 1. A white background (1.0) gives the light palette; a near-black
    // one such as 0.02 gives the dark one.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Keyed on the boolean, so the same palette object is reused until the theme crosses the 0.5
    // threshold.
    return remember(isDark) { if (isDark) DarkPalette else LightPalette }
}

// 一张纸条。
@Composable
fun StickyNote(
    color: Color,
    palette: XhsPalette,
    modifier: Modifier = Modifier,
    rotation: Float = 0f,
    content: @Composable ColumnScope.() -> Unit
) {
    // The 10dp top padding matches the tape's -10dp offset. The tape sits half above the card edge
    // inside that padding instead of being drawn over content above it.
    Box(modifier = modifier.fillMaxWidth().padding(top = 10.dp)) {
        // Rotation and shadow are applied to the card only. The tape is a sibling in the Box, so
        // it keeps its own -6° tilt whatever rotation the caller passes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .rotate(rotation)
                .shadow(3.dp, RoundedCornerShape(6.dp), clip = false),
            color = color,
            shape = RoundedCornerShape(6.dp)
        ) {
            // Caller content goes into a Column with 18dp inner padding on all sides, so it does
            // not need its own padding.
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp), content = content)
        }
        // 顶部居中斜贴的一截胶带，用 palette.tape 的颜色。
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-10).dp)
                .rotate(-6f)
                .size(width = 72.dp, height = 20.dp)
                .background(palette.tape, RoundedCornerShape(2.dp))
        )
    }
}

/**
 * Step badge and title. The number is drawn in the page color on an ink circle, which reverses the
 * usual text colors.
 */
@Composable
fun StepHeader(number: String, title: String, palette: XhsPalette, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(26.dp).clip(CircleShape).background(palette.ink),
            contentAlignment = Alignment.Center,
        ) {
            Text(number, color = palette.page, fontSize = 14.sp, fontFamily = StickerFont)
        }
        Spacer(Modifier.width(10.dp))
        Text(title, color = palette.ink, fontSize = 21.sp, fontFamily = StickerFont)
    }
}

/**
 * Rounded button. RoundedCornerShape(50) is 50 percent of the height, so the ends are fully round
 * at any size.
 */
@Composable
fun Pill(
    text: String,
    palette: XhsPalette,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When primary, the fill and border are both ink and the text and icon switch to the page
    // color. Otherwise it is a transparent outline using the line color.
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(50),
        color = if (primary) palette.ink else Color.Transparent,
        border = BorderStroke(1.dp, if (primary) palette.ink else palette.line),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and its 5dp gap are left out when no icon is given, so text-only pills are
            // not padded on the left.
            if (icon != null) {
                Icon(icon, null, Modifier.size(14.dp), tint = if (primary) palette.page else palette.ink)
                Spacer(Modifier.width(5.dp))
            }
            Text(text, color = if (primary) palette.page else palette.ink, fontSize = 12.sp, fontFamily = HandFont)
        }
    }
}

/**
 * Opening sticky note on the yellow paper, tilted -1.2°. It is fixed copy and reads no state.
 */
@Composable
internal fun IntroNote(palette: XhsPalette) {
    StickyNote(color = palette.yellow, palette = palette, rotation = -1.2f) {
        Text(
            "一分钟，准备好一篇帖子 ✍️",
            color = palette.ink,
            fontSize = 22.sp,
            fontFamily = StickerFont,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "自从有了邀请码，很多用户主动在社交媒体帮我们安利。有人靠一篇帖子认识了几十个新朋友，" +
                "Pro 直接攒到了好几年。",
            color = palette.ink,
            fontSize = 14.sp,
            fontFamily = HandFont,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "我们把这些帖子的写法整理成了这个小工具：挑个角度 → 复制标题和正文 → " +
                "配几张图 → 发出去，一分钟搞定。",
            color = palette.ink,
            fontSize = 14.sp,
            fontFamily = HandFont,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text("你也能写个爆款帖！", color = palette.accent, fontSize = 20.sp, fontFamily = StickerFont)
    }
}

/**
 * Plain bordered tip box in the paper color. It is not a sticky note, so it has no tape and no
 * tilt.
 */
@Composable
internal fun PostingTip(palette: XhsPalette) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.paper, RoundedCornerShape(12.dp))
            .border(1.dp, palette.line, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "💡 小 tip",
            color = palette.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = HandFont,
        )
        Text(
            "正文和图里都别写 App 的名字，名字和邀请码留到评论区或私信里再说。",
            color = palette.inkSoft,
            fontSize = 13.sp,
            fontFamily = HandFont,
            lineHeight = 19.sp,
        )
    }
}

/**
 * One chip per XhsPostAngle entry, in declaration order, wrapping onto new lines as needed. A
 * click reports the chip's angle even if it is already selected; the callback decides whether that
 * changes anything.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AngleChips(
    selected: XhsPostAngle,
    palette: XhsPalette,
    onSelect: (XhsPostAngle) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (angle in XhsPostAngle.entries) {
            // Selection is decided by equality with the angle passed in. Exactly one chip is
            // highlighted when selected is one of the entries.
            val isSelected = angle == selected
            Surface(
                onClick = { onSelect(angle) },
                shape = RoundedCornerShape(18.dp),
                color = if (isSelected) palette.ink else palette.paper,
                border =
                    BorderStroke(
                        width = 1.dp,
                        color = if (isSelected) palette.ink else palette.line,
                    ),
            ) {
                AngleChipContent(angle, isSelected, palette)
            }
        }
    }
}

/**
 * The label and hint inside a chip. On a selected chip both switch to the paper color, with the
 * hint at 75% alpha so it still reads as secondary.
 */
@Composable
private fun AngleChipContent(
    angle: XhsPostAngle,
    isSelected: Boolean,
    palette: XhsPalette,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            angle.label,
            color = if (isSelected) palette.paper else palette.ink,
            fontFamily = HandFont,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
        Text(
            angle.hint,
            color = if (isSelected) palette.paper.copy(alpha = 0.75f) else palette.inkSoft,
            fontFamily = HandFont,
            fontSize = 10.sp,
            lineHeight = 13.sp,
        )
    }
}

/**
 * Screenshot checklist for the current angle, on pink paper tilted 0.8°.
 */
@Composable
internal fun ScreenshotNote(
    angle: XhsPostAngle,
    palette: XhsPalette,
) {
    // The plan is recomputed only when the angle changes, not on every recomposition.
    val plan = remember(angle) { XhsImageTips.plan(angle) }
    StickyNote(color = palette.pink, palette = palette, rotation = 0.8f) {
        Text("内页截这几张 📸", color = palette.ink, fontSize = 18.sp, fontFamily = StickerFont)
        Spacer(Modifier.height(8.dp))
        // Items are numbered from 1 (index 0 shows "1."). An empty plan leaves only the heading
        // and the cautions box.
        plan.screenshots.forEachIndexed { i, s ->
            Row(Modifier.padding(vertical = 3.dp)) {
                Text("${i + 1}.", color = palette.ink, fontSize = 14.sp, fontFamily = HandFont, lineHeight = 21.sp)
                Spacer(Modifier.width(6.dp))
                Text(s, color = palette.ink, fontSize = 14.sp, fontFamily = HandFont, lineHeight = 21.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier.fillMaxWidth()
                .border(1.dp, palette.ink.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
                .padding(12.dp),
        ) {
            Text("⚠️ 截图前注意", color = palette.ink, fontSize = 13.sp, fontFamily = HandFont)
            Spacer(Modifier.height(4.dp))
            // The cautions are the same for every angle; they are not taken from the plan.
            XhsImageTips.cautions.forEach { Text("· $it", color = palette.ink, fontSize = 13.sp, fontFamily = HandFont, lineHeight = 20.sp) }
        }
    }
}

/**
 * "发完了"那张 sticky：发帖步骤引导 + 随机一组回复模板（每条自带邀请码），点一下即可复制。
 * 邀请码还没拿到时，显示加载中或错误提示，出错时可以重试。
 */
@Composable
internal fun AfterPostNote(
    palette: XhsPalette,
    inviteCode: String?,
    codeError: String?,
    random: Random,
    onCopyReply: (XhsAfterPost.Reply) -> Unit,
    onRetryCode: () -> Unit,
) {
    // The first pick is made once per composition of this note and is not keyed on random. It
    // changes only through the refresh pill.
    var picks by remember { mutableStateOf(XhsAfterPost.pick(random)) }
    StickyNote(palette.green, palette, rotation = -0.6f) {
        Text("名字和邀请码，都留到评论区 🌱", color = palette.ink, fontSize = 18.sp, fontFamily = StickerFont)
        Spacer(Modifier.height(8.dp))
        XhsAfterPost.steps.forEachIndexed { index, step ->
            Row(Modifier.padding(vertical = 3.dp)) {
                Text("${index + 1}.", color = palette.ink, fontSize = 14.sp, fontFamily = HandFont, lineHeight = 21.sp)
                Spacer(Modifier.width(6.dp))
                Text(step, color = palette.ink, fontSize = 14.sp, fontFamily = HandFont, lineHeight = 21.sp)
            }
        }

        Spacer(Modifier.height(12.dp))
        // 随机回复模板，每条自带邀请码：可以直接复制后作为评论的一部分发出去。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("回复模板（点一下复制，已带邀请码）", Modifier.weight(1f), palette.inkSoft, 13.sp, fontFamily = HandFont)
            // The current picks are passed back to pick, so the generator can take the previous
            // batch into account when drawing the next one.
            Pill("换一批", palette, icon = Icons.Default.Casino) {
                picks = XhsAfterPost.pick(random, picks)
            }
        }
        // A blank code counts as missing here, the same as in copyReply. The status row shows an
        // error when codeError is set and a loading message otherwise, and retry appears only in
        // the error case.
        if (inviteCode.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (codeError != null) "邀请码没加载到：$codeError" else "正在加载你的邀请码…",
                    Modifier.weight(1f), palette.inkSoft, 12.sp, fontFamily = HandFont,
                )
                if (codeError != null) {
                    Spacer(Modifier.width(8.dp))
                    Pill("重试", palette, icon = Icons.Default.Refresh, onClick = onRetryCode)
                }
            }
        }
        // Every reply is shown even while the code is missing, rendered with the null or blank
        // value. A tap on the whole row copies it.
        picks.forEach { reply ->
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(palette.paper)
                    .clickable { onCopyReply(reply) }.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(reply.label, color = palette.inkSoft, fontSize = 11.sp, fontFamily = HandFont)
                    Spacer(Modifier.height(2.dp))
                    Text(reply.render(inviteCode), color = palette.ink, fontSize = 13.sp, fontFamily = HandFont, lineHeight = 20.sp)
                }
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Default.ContentCopy, "复制", Modifier.size(16.dp), tint = palette.inkSoft)
            }
        }

    }
}

// ════════════════════════════════════════════════════════════════════════
// 我的邀请：折叠记录（默认收起，点一下展开）
// ════════════════════════════════════════════════════════════════════════

@Composable
internal fun InviteRecordsFold(
    data: InvitationDataResponse?,
    error: String?,
    palette: XhsPalette,
    onRetry: () -> Unit,
    onCopyCode: (String) -> Unit,
    onShareImage: (InvitationDataResponse) -> Unit,
) {
    // The fold starts collapsed each time it enters composition. The expanded flag is local, so
    // the parent cannot open it.
    var expanded by remember { mutableStateOf(false) }
    // Loading means neither data nor an error has arrived. Once data exists, a later error does
    // not switch the fold back to the error view.
    val loading = data == null && error == null

    Column(Modifier.fillMaxWidth().animateContentSize()) {
        // 折叠标题行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { expanded = !expanded }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("邀请记录", fontSize = 13.sp, fontFamily = HandFont, color = palette.inkSoft)
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Filled.ExpandMore,
                if (expanded) "收起" else "展开",
                modifier = Modifier.size(16.dp).rotate(if (expanded) 180f else 0f),
                tint = palette.inkSoft)
        }

        // The body is composed only when expanded. animateContentSize on the parent column
        // animates the height change when it opens and closes.
        if (expanded) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                color = palette.paper, border = BorderStroke(1.dp, palette.line)) {
                Column(Modifier.padding(14.dp)) {
                    // Branch order matters. With no data, the loading and error cases are caught
                    // first, so the else branch always has non-null data; the ?. and ?: there
                    // never take their fallback.
                    when {
                        loading && data == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(16.dp),
                                color = palette.inkSoft, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("加载中…", fontSize = 12.sp, fontFamily = HandFont,
                                color = palette.inkSoft)
                        }
                        error != null && data == null -> {
                            Text(error, fontSize = 12.sp, fontFamily = HandFont,
                                color = palette.inkSoft)
                            Spacer(Modifier.height(8.dp))
                            Pill("重新加载", palette, icon = Icons.Filled.Refresh) { onRetry() }
                        }
                        else -> {
                            // A null records list counts as empty and shows the "no invites yet"
                            // line.
                            val records = data?.records.orEmpty()
                            // 总览
                            Text(
                                "成功邀请 ${data?.usedCount ?: 0} 人 · 累计获得 ${data?.rewardDaysTotal ?: 0} 天 Pro",
                                fontSize = 13.sp, fontFamily = HandFont, color = palette.ink)

                            if (records.isEmpty()) {
                                Spacer(Modifier.height(6.dp))
                                Text("还没有人通过你的邀请注册。",
                                    fontSize = 12.sp, fontFamily = HandFont, color = palette.inkSoft)
                            } else {
                                // The date formatter is remembered so one instance is reused
                                // across recompositions. It follows the device locale, while the
                                // pattern stays fixed.
                                val fmt = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
                                records.forEach { r ->
                                    Spacer(Modifier.height(8.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // 被邀请人：截短展示
                                        Text("用户 ${r.invitee.take(4)}****",
                                            fontSize = 12.sp, fontFamily = HandFont, color = palette.ink,
                                            modifier = Modifier.weight(1f))
                                        // createdAt is treated as seconds and multiplied by 1000
                                        // for Date's milliseconds. For example, 1,000,000,000
                                        // becomes a date in September 2001 (UTC).
                                        Text(fmt.format(Date(r.createdAt * 1000)),
                                            fontSize = 11.sp, fontFamily = HandFont, color = palette.inkSoft)
                                        Spacer(Modifier.width(10.dp))
                                        // The reward is shown with a plus sign, for example 30
                                        // becomes "+30 天".
                                        Text("+${r.reward_days} 天",
                                            fontSize = 12.sp, fontFamily = HandFont, color = palette.ink,
                                            fontWeight = FontWeight.Medium)
                                    }
                                }
                            }

                            HorizontalDivider(Modifier.padding(vertical = 12.dp),
                                color = palette.line)
                            Text(
                                "邀请码只放在评论回复和私信里（上面的模板已经带上了），别写进正文和图片。" +
                                "朋友注册时填了它，你得 30 天 Pro，朋友得 7 天。",
                                fontSize = 12.sp, lineHeight = 19.sp, fontFamily = HandFont,
                                color = palette.inkSoft)
                            Spacer(Modifier.height(8.dp))
                            // A null code becomes empty, and a blank code disables both pills
                            // below. This keeps an empty string from reaching the clipboard or the
                            // share card.
                            val code = data?.code.orEmpty()
                            Pill("只复制邀请码", palette, icon = Icons.Filled.ContentCopy,
                                enabled = code.isNotBlank()) { onCopyCode(code) }
                            Spacer(Modifier.height(8.dp))
                            // data is non-null in this branch, so let always calls onShareImage
                            // with it when the pill is enabled.
                            Pill("分享邀请卡", palette, icon = Icons.Filled.Share,
                                enabled = code.isNotBlank()) { data?.let(onShareImage) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Opens the platform website. If no handler can open it (ActivityNotFoundException)
 * or opening is not permitted (SecurityException), a short toast asks the user
 * to open the platform manually instead.
 */
internal fun openPlatform(context: Context, platform: InvitationPlatform) {
    try {
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as the
        // application context. Without it startActivity would throw an exception that neither
        // catch block handles.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(platform.website))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(
            context,
            "暂时无法打开${platform.label}，请手动打开后粘贴文案",
            Toast.LENGTH_SHORT,
        ).show()
    } catch (e: SecurityException) {
        Toast.makeText(
            context,
            "暂时无法打开${platform.label}，请手动打开后粘贴文案",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
