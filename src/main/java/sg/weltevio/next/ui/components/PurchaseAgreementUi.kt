/*
 * Builds the purchase agreement URL and two Compose pieces that link to it: a short notice line
 * and a confirmation dialog shown before buying. Both build an annotated string with
 * appendAgreementLink, which tags the 《title》 span with the agreement URL under the
 * "purchase_agreement" tag. Their click handlers look up that tag at the tapped character offset
 * and open the URL in WebViewActivity under AGREEMENT_TITLE. The dialog picks its title, body and
 * confirm label from PurchaseConfirmKind. It leaves purchasing and closing to the caller's
 * onConfirm and onDismiss callbacks.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.ui.screens.WebViewActivity
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Used both as the link text and as the WebView page title, so the two always match.
 */
private const val AGREEMENT_TITLE = "增值服务购买协议"

fun purchaseAgreementUrl(): String {
    // trimEnd removes every trailing slash before the path is joined, so a base ending in "x//"
    // gives "x/about/purchase/" rather than a doubled slash.
    return NetworkModule.BASE_URL.trimEnd('/') + "/about/purchase/"
}

// Appends 《协议名》 tagged with the agreement URL so click handlers can find it
private fun AnnotatedString.Builder.appendAgreementLink(linkColor: Color) {
    // The annotation runs from here to pop(), so it covers both brackets as well as the title, and
    // tapping a bracket also opens the page; only the title is underlined.
    pushStringAnnotation("purchase_agreement", purchaseAgreementUrl())
    withStyle(SpanStyle(color = linkColor)) {
        append("《")
    }
    withStyle(SpanStyle(
        color = linkColor,
        textDecoration = TextDecoration.Underline,
    )) {
        append(AGREEMENT_TITLE)
    }
    withStyle(SpanStyle(color = linkColor)) {
        append("》")
    }
    // Closes the annotation. Without it, text appended afterwards, such as the dialog's trailing
    // "。", would also carry the tag and open the agreement.
    pop()
}

@Composable
fun PurchaseAgreementNotice(
    modifier: Modifier = Modifier,
    text: String = "购买即表示同意",
    textColor: Color,
    linkColor: Color,
) {
    val context = LocalContext.current
    // Rebuilt only when text or either colour changes. The URL is read when the string is built,
    // not on each tap.
    val annotated = remember(text, textColor, linkColor) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = textColor)) {
                append(text)
            }
            // Separates the caller's prefix from the opening 《 bracket.
            append(" ")
            appendAgreementLink(linkColor)
        }
    }
    // 统一走 WebViewActivity 打开协议页
    ClickableText(
        text = annotated,
        modifier = modifier.fillMaxWidth(),
        style = TextStyle(
            fontSize = 11.sp,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        ),
        onClick = { offset ->
            annotated.getStringAnnotations(
                tag = "purchase_agreement",
                start = offset,
                end = offset,
            ).firstOrNull()?.let {
                // it.item is the URL stored by appendAgreementLink. A tap on the prefix or the
                // space finds no annotation, so firstOrNull yields null and nothing opens.
                WebViewActivity.open(context, it.item, AGREEMENT_TITLE)
            }
        },
    )
}

/**
 * The dialog does not hide itself. It shows for as long as the caller composes it, so onConfirm
 * and onDismiss must clear whatever state keeps it shown.
 */
@Composable
fun PurchaseConfirmDialog(
    kind: PurchaseConfirmKind,
    productTitle: String,
    priceLabel: String,
    recipient: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    containerColor: Color = Color.White,
    titleColor: Color = Color(0xFF111827),
    bodyColor: Color = Color(0xFF4B5563),
    accentColor: Color = Color(0xFF2563EB),
    mutedColor: Color = Color(0xFF6B7280),
) {
    val context = LocalContext.current
    // None of these three when expressions has an else branch, so a new PurchaseConfirmKind value
    // has to be handled in all of them.
    val title = when (kind) {
        PurchaseConfirmKind.PRO -> "确认开通"
        PurchaseConfirmKind.BOOSTER -> "确认购买"
        PurchaseConfirmKind.GIFT -> "确认赠送"
    }
    val body = when (kind) {
        PurchaseConfirmKind.PRO ->
            "开通「$productTitle」后，相关权益会尽快生效。这一份支持，会帮助 53Hz 继续安静地陪着你。"
        PurchaseConfirmKind.BOOSTER ->
            "确认购买「$productTitle」吗？额度到账后即可使用；未用完的次数会一直留在你的账户里。"
        PurchaseConfirmKind.GIFT -> {
            // A null, empty or whitespace-only recipient falls back to "TA"; for example "  "
            // becomes "TA".
            val name = recipient?.takeIf { it.isNotBlank() } ?: "TA"
            "准备把「$productTitle」送给 $name。支付成功后，礼物会立刻送到对话里，也请帮我们确认一下心意送到了正确的人。"
        }
    }
    val confirmLabel = when (kind) {
        // The caller's priceLabel is shown verbatim after a middle dot; for example "¥12" gives
        // "确认开通 · ¥12".
        PurchaseConfirmKind.PRO -> "确认开通 · $priceLabel"
        PurchaseConfirmKind.BOOSTER -> "确认购买 · $priceLabel"
        PurchaseConfirmKind.GIFT -> "确认赠送 · $priceLabel"
    }
    // Keyed only on the colours, because the sentence itself is fixed.
    val agreementAnnotated = remember(bodyColor, accentColor) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = bodyColor)) {
                append("继续即表示你已阅读并同意")
            }
            appendAgreementLink(accentColor)
            withStyle(SpanStyle(color = bodyColor)) {
                append("。")
            }
        }
    }
    // Shared by all three buttons in the row.
    val buttonPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // All three buttons sit in the confirmButton slot inside one end-aligned Row, so
                // from left to right they read 再想想, 查看协议, then the confirm button.
                TextButton(
                    onClick = onDismiss,
                    contentPadding = buttonPadding,
                ) {
                    Text(
                        "再想想",
                        color = mutedColor,
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                        maxLines = 1,
                    )
                }
                // Opens the same page as the inline link but leaves the dialog open.
                TextButton(
                    onClick = {
                        WebViewActivity.open(context, purchaseAgreementUrl(), AGREEMENT_TITLE)
                    },
                    contentPadding = buttonPadding,
                ) {
                    Text(
                        "查看协议",
                        color = mutedColor,
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                        maxLines = 1,
                    )
                }
                TextButton(
                    onClick = onConfirm,
                    contentPadding = buttonPadding,
                ) {
                    // Only this label sets an ellipsis, so a long price label is cut to one line
                    // with "…". The other two labels also use maxLines = 1 but keep the default
                    // overflow.
                    Text(
                        confirmLabel,
                        color = accentColor,
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        title = {
            Text(
                title,
                fontFamily = wqyMicrohei,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    body,
                    color = bodyColor,
                    fontSize = 14.sp,
                    fontFamily = wqyMicrohei,
                    lineHeight = 22.sp,
                )
                // Uses the same tag lookup as PurchaseAgreementNotice. The "。" lies outside the
                // tagged range, so taps on it do nothing.
                ClickableText(
                    text = agreementAnnotated,
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = wqyMicrohei,
                        lineHeight = 22.sp,
                    ),
                    onClick = { offset ->
                        agreementAnnotated.getStringAnnotations(
                            tag = "purchase_agreement",
                            start = offset,
                            end = offset,
                        ).firstOrNull()?.let {
                            WebViewActivity.open(context, it.item, AGREEMENT_TITLE)
                        }
                    },
                )
            }
        },
        containerColor = containerColor,
        titleContentColor = titleColor,
        textContentColor = bodyColor,
    )
}
