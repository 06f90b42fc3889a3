/*
 * Renders an invitation card into a bitmap and shares it as an image. The card's style picks which
 * InvitationArtboard routine paints it, and the format sets its aspect ratio. Sharing runs in a
 * fixed order: it renders on the default dispatcher, writes a share URI on the IO dispatcher, then
 * opens the chooser on the main dispatcher.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reference design width; a format's designHeight is scaled against it so the card keeps its
 * proportions at any output width.
 */
private const val DESIGN_WIDTH = 390f
private const val SHARE_WIDTH = 1080

val INVITATION_CAPTIONS = listOf(
    "这个碎碎念 App 不错啊！",
    "想找日记 App？用这个！",
)

fun renderInvitationBitmap(
    style: InvitationCardStyle,
    format: InvitationImageFormat,
    content: InvitationShareContent,
    width: Int,
): Bitmap {
    // For example, with width 1080 and a designHeight of 844, height is 1080 × 844 / 390 ≈ 2337.2,
    // which is truncated to 2337.
    val height = (width * format.designHeight / DESIGN_WIDTH).toInt()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val artboard = InvitationArtboard(Canvas(bitmap), width, height, content.brandLogo)
    when (style) {
        InvitationCardStyle.NIGHT -> artboard.drawNight(content, format)
        InvitationCardStyle.SIGNAL -> artboard.drawSignal(content, format)
        InvitationCardStyle.TICKET -> artboard.drawTicket(content, format)
        InvitationCardStyle.MEMBER_PASS -> artboard.drawMemberPass(content, format)
        InvitationCardStyle.TERMINAL -> artboard.drawTerminal(content, format)
        InvitationCardStyle.MINIMAL -> artboard.drawMinimal(content, format)
        InvitationCardStyle.POSTER -> artboard.drawPoster(content, format)
        InvitationCardStyle.RADIO -> artboard.drawRadio(content, format)
        InvitationCardStyle.LETTER -> artboard.drawLetter(content, format)
        InvitationCardStyle.MIXTAPE -> artboard.drawMixtape(content, format)
    }
    return bitmap
}

suspend fun shareInvitationAsImage(
    context: Context,
    style: InvitationCardStyle,
    format: InvitationImageFormat,
    code: String,
    userName: String,
    usedCount: Int,
    rewardDays: Int,
    brandLogo: Bitmap?,
) {
    withContext(Dispatchers.Default) {
        renderInvitationBitmap(
            style = style,
            format = format,
            content = InvitationShareContent(
                code = code,
                userName = userName,
                usedCount = usedCount,
                rewardDays = rewardDays,
                brandLogo = brandLogo,
            ),
            width = SHARE_WIDTH,
        )
    }.let { bitmap ->
        val uri = withContext(Dispatchers.IO) {
            createShareImageUri(context, bitmap, "invitation")
        }
        // The chooser opens on the main dispatcher, and the share text joins one randomly picked
        // caption with the invitation code.
        withContext(Dispatchers.Main) {
            launchShareImageUri(
                context = context,
                uri = uri,
                chooserTitle = "分享邀请卡",
                shareText = "${INVITATION_CAPTIONS.random()}注册时输入我的邀请码：$code",
            )
        }
    }
}

/**
 * Returns null when the asset cannot be opened or decoded; use closes the stream in either case.
 */
fun loadInvitationBrandLogo(context: Context): Bitmap? =
    runCatching {
        context.assets.open("share_logo.png").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

/**
 * Parses a colour string into an ARGB int; a string it cannot parse throws
 * IllegalArgumentException.
 */
internal fun c(value: String): Int = Color.parseColor(value)
