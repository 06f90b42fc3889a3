package sg.weltevio.next.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import sg.weltevio.next.R
import sg.weltevio.next.data.model.InvitationDataResponse
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.xhs.XhsPostAngle
import sg.weltevio.next.xhs.XhsPostGenerator

private val StickerFont = FontFamily(Font(R.font.zcool_kuaile_regular))
private val HandFont = FontFamily(Font(R.font.xiaolai_regular))

@Composable
fun InvitationScreen(
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
) {
    val palette = rememberXhsPalette()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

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
    val retryKey = remember { mutableStateOf(0) }
    // Reading the key during composition makes each onRetry bump recompose the screen and relaunch
    // the effect below.
    val retry = retryKey.value
    // Restarts whenever retry changes. It clears the old error first so a new failure replaces it,
    // and it keeps any loaded invitation while the reload runs.
    LaunchedEffect(retry) {
        inviteError.value = null
        authRepository.getInvitation()
            .onSuccess { invitation.value = it }
            .onFailure { inviteError.value = it.message ?: "暂时无法加载邀请码" }
    }

    // Zero content insets mean the Scaffold adds no system-bar padding of its own. The top bar's
    // extra 10.dp is the only top offset.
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
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = palette.ink,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = palette.page,
                    titleContentColor = palette.ink,
                    navigationIconContentColor = palette.ink,
                ),
            )
        },
        bottomBar = {
            Surface(color = palette.page, shadowElevation = 12.dp) {
                FoldAwareInviteBottomBar(
                    palette = palette,
                    context = context,
                )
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
            // Each block is its own lazy item, so each one recomposes separately when its state
            // changes.
            item { PaperLabel(palette, "册 · 朋友圈") }
            item {
                XhsAngleChips(
                    palette = palette,
                    selected = angle.value,
                    onSelect = {
                        angle.value = it
                        post.value = XhsPostGenerator.generate(it, seed)
                    },
                )
            }
            item {
                CardStage(palette) {
                    // The state holder is passed rather than its value, so the card reads the
                    // current post itself and can set a new one.
                    XhsInviteCard(
                        palette = palette,
                        post = post,
                        seed = seed,
                        clipboard = clipboard,
                        context = context,
                    )
                }
            }
            item {
                XhsPostCaption(
                    palette = palette,
                    post = post.value,
                    angle = angle.value,
                )
            }
            // Copying is enabled only after getInvitation has succeeded at least once. The error
            // text and the retry action are shared with the inline block below.
            item {
                PrimaryCtaPanel(
                    palette = palette,
                    seed = seed,
                    label = "复制邀请码",
                    subtitle = "朋友在「添加好友」里粘贴即可",
                    enabled = invitation.value != null,
                    error = inviteError.value,
                    onClick = {
                        clipboard.setText(AnnotatedString(invitation.value?.inviteCode ?: ""))
                        Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show()
                    },
                    onRetry = {
                        inviteError.value = null
                        retryKey.value = retryKey.value + 1
                    },
                )
            }
            // Uses the same retry path as the panel above: clear the error, then bump the key so
            // the effect loads again.
            item {
                InviteErrorInline(
                    palette = palette,
                    clipboard = clipboard,
                    context = context,
                    data = invitation.value,
                    error = inviteError.value,
                    onRetry = {
                        inviteError.value = null
                        retryKey.value = retryKey.value + 1
                    },
                )
            }
        }
    }
}

/**
 * The arguments are positional, so their order must match the XhsPalette constructor. DarkPalette
 * keeps the same slot order.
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
