/*
 * Renders a PRO badge image, either on its own (optionally tappable) or inline inside text
 * wherever the token PRO appears. Both paths pick the light or dark drawable through
 * proBadgeDrawable and size the badge with ProBadgeAspect as width over height. ProBadgeText scans
 * its text with ProTokenRegex and turns each match into a numbered inline placeholder in an
 * annotated string. It then supplies a matching map of inline content that draws the badge, and
 * falls back to a plain Text when nothing matches.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import sg.weltevio.next.R
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore

/**
 * Width-to-height ratio of the badge, used both for the standalone image's aspect ratio and as the
 * inline placeholder's width in em.
 */
private const val ProBadgeAspect = 1.3965786f

/**
 * An explicit dark flag wins. Otherwise ThemeStore's mode decides, and only SYSTEM defers to the
 * system setting, so LIGHT shows the light badge even on a dark system.
 */
@Composable
private fun proBadgeDrawable(dark: Boolean?): Int {
    if (dark != null) {
        return if (dark) R.drawable.pro_badge_dark else R.drawable.pro_badge
    }
    // Read before the when, so it is queried on every call that gets past the explicit flag,
    // whatever the stored mode.
    val systemDark = isSystemInDarkTheme()
    val resolvedDark = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.SYSTEM -> systemDark
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    return if (resolvedDark) R.drawable.pro_badge_dark else R.drawable.pro_badge
}

/**
 * Standalone badge whose height is size and whose width follows the aspect ratio, so the default
 * 16.dp comes out about 22.3.dp wide. Without onClick the caller's modifier passes through
 * unchanged.
 */
@Composable
fun ProNameBadge(
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    dark: Boolean? = null,
) {
    val clickableModifier = if (onClick != null) {
        // Remembered so the same source survives recomposition; with a null indication the tap
        // shows no press feedback.
        val interactionSource = remember { MutableInteractionSource() }
        modifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    } else {
        modifier
    }
    Image(
        painter = painterResource(id = proBadgeDrawable(dark)),
        contentDescription = "PRO",
        modifier = clickableModifier
            .height(size)
            .aspectRatio(ProBadgeAspect),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Draws text with each standalone PRO token replaced by the badge, passing every Text parameter
 * through unchanged on both the plain and the annotated path.
 */
@Composable
fun ProBadgeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
    dark: Boolean? = null,
    onProClick: (() -> Unit)? = null,
    showBadge: Boolean = true,
) {
    // Cached per text. Letters on either side block a match, in any case, so "improve" and
    // "PROFILE" are skipped, while "Pro-tip" and "PRO2" match. With showBadge off nothing matches.
    val matches = remember(text, showBadge) {
        if (showBadge) ProTokenRegex.findAll(text).toList() else emptyList()
    }
    // With no badge to draw, the same text and styling go to a plain Text, and the annotated
    // string and inline map are never built.
    if (matches.isEmpty()) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            letterSpacing = letterSpacing,
            textAlign = textAlign,
            lineHeight = lineHeight,
            overflow = overflow,
            softWrap = softWrap,
            maxLines = maxLines,
            style = style,
        )
        return
    }

    // Each PRO token becomes an inline placeholder that is rendered as the badge image
    val annotatedText = remember(text) {
        buildAnnotatedString {
            // The cursor marks the end of text already copied. Matches come in order and don't
            // overlap, so each step copies the gap before a match, then its placeholder. For "Go
            // PRO now" the match covers 3..5: "Go " is appended, then pro_badge_0, the cursor
            // becomes 6, and " now" follows.
            var cursor = 0
            matches.forEachIndexed { index, match ->
                append(text.substring(cursor, match.range.first))
                // The matched text, in its original casing, is kept as the placeholder's alternate
                // text.
                appendInlineContent("pro_badge_$index", match.value)
                cursor = match.range.last + 1
            }
            append(text.substring(cursor))
        }
    }

    val badgePainter = painterResource(id = proBadgeDrawable(dark))
    // Keys must equal the ids written into annotatedText, with one entry per match, all sharing
    // one painter. The placeholder scales with the font: at 14.sp it is 14.sp high and about
    // 19.6.sp wide, centred on the line.
    val inlineContent = matches.indices.associate { index ->
        "pro_badge_$index" to InlineTextContent(
            placeholder = Placeholder(
                width = (ProBadgeAspect).em,
                height = 1.em,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
            ),
        ) {
            Image(
                painter = badgePainter,
                contentDescription = if (onProClick != null) "查看 PRO" else null,
                modifier = if (onProClick != null) {
                    // Each inline badge is composed separately, so each one remembers its own
                    // interaction source.
                    val interactionSource = remember { MutableInteractionSource() }
                    Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onProClick,
                        )
                } else {
                    Modifier.fillMaxSize()
                },
                contentScale = ContentScale.Fit,
            )
        }
    }

    Text(
        text = annotatedText,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        inlineContent = inlineContent,
        style = style,
    )
}

// Matches "PRO" (any case) when not part of a longer word of letters
private val ProTokenRegex = Regex("(?<![A-Z])PRO(?![A-Z])", RegexOption.IGNORE_CASE)
