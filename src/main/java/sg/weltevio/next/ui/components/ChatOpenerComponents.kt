/*
 * Draws the opener shown for a new chat: a whale illustration with the peer's avatar at its
 * corner, a title and subtitle from the opener, a greet button whose variant the caller picks, and
 * a safety footnote with two links. ChatOpenerPanel fades the whole column in over 220 ms.
 * PeerAvatar waits 300 ms and then springs up from 30% scale. Both effects are keyed on Unit, so
 * they play once each time the panel enters composition, not on every recomposition. Every tap is
 * handed back through a callback, and the only state kept here is the animation values.
 */
package sg.weltevio.next.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.themeFillColor
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun ChatOpenerPanel(
    opener: ChatOpener,
    peerName: String,
    avatarUrl: String?,
    peerId: String?,
    greetButton: ChatOpenerGreetButton,
    onGreet: () -> Unit,
    onPeerTap: () -> Unit,
    onCommunityGuidelines: () -> Unit,
    onReportAndSafety: () -> Unit,
    background: Color,
    modifier: Modifier = Modifier
) {
    // Blank names fall back to a generic pronoun.
    val displayName = peerName.trim().ifEmpty { "TA" }

    // Remembered so the fade progress survives recomposition; it starts at 0, so the first frame
    // is fully transparent.
    val appear = remember { Animatable(0f) }
    // Keyed on Unit, so new arguments do not replay the fade; leaving and re-entering composition
    // restarts it from 0.
    LaunchedEffect(Unit) {
        appear.animateTo(1f, tween(220))
    }

    // Alpha is read inside the graphicsLayer block, so each animation frame only redraws the layer
    // instead of recomposing the column.
    Column(
        modifier = modifier
            .graphicsLayer { alpha = appear.value }
            .padding(horizontal = 28.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 196 dp width bounds the whale, and the avatar is pinned bottom-end and shifted
        // 21 dp right and 3 dp up, so it hangs over the illustration's edge.
        Box(modifier = Modifier.width(196.dp)) {
            GreetingWhale(modifier = Modifier.fillMaxWidth())

            // The avatar is drawn only for a non-null URL with non-whitespace text; otherwise only
            // the whale shows and onPeerTap can never fire.
            if (!avatarUrl.isNullOrBlank()) {
                PeerAvatar(
                    avatarUrl = avatarUrl,
                    peerId = peerId,
                    displayName = displayName,
                    background = background,
                    onTap = onPeerTap,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = 21.dp, y = (-3).dp)
                )
            }
        }

        // Uses the fallback displayName, so a blank peerName still gives a title; the title is
        // capped at two lines with an ellipsis, while the subtitle has no cap.
        Text(
            text = opener.title(displayName),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp)
        )

        Text(
            text = opener.subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp)
        )

        // On a state change both animations run together: the new button fades and grows from 0.9
        // scale over 180 ms, and the old one fades and shrinks to 0.9 in 120 ms, so it is gone
        // before the new one settles.
        AnimatedContent(
            targetState = greetButton,
            transitionSpec = {
                (fadeIn(animationSpec = tween(180)) + scaleIn(animationSpec = tween(180), initialScale = 0.9f))
                    .togetherWith(
                        fadeOut(animationSpec = tween(120)) + scaleOut(animationSpec = tween(120), targetScale = 0.9f)
                    )
            },
            label = "chatOpenerGreetButton",
            contentAlignment = Alignment.Center
        ) { state ->
            when (state) {
                // Both visible variants call the same onGreet, so the caller tells them apart only
                // by the state it passed in.
                ChatOpenerGreetButton.GREET -> {
                    GreetButton(
                        onGreet = onGreet,
                        modifier = Modifier.padding(top = 18.dp)
                    )
                }
                ChatOpenerGreetButton.ANOTHER -> {
                    AnotherGreetingButton(
                        onGreet = onGreet,
                        modifier = Modifier.padding(top = 18.dp)
                    )
                }
                // Nothing is drawn, so the 18 dp top padding that the buttons carry disappears too
                // and the footnote moves up.
                ChatOpenerGreetButton.HIDDEN -> Unit
            }
        }

        // Shown whatever the button state is.
        ChatSafetyFootnote(
            onCommunityGuidelines = onCommunityGuidelines,
            onReportAndSafety = onReportAndSafety,
            modifier = Modifier.padding(top = 26.dp)
        )
    }
}

@Composable
private fun PeerAvatar(
    avatarUrl: String?,
    peerId: String?,
    displayName: String,
    background: Color,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This animation is separate from the panel fade and is remembered, so it plays once per entry
    // into composition.
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The 300 ms wait is longer than the panel's 220 ms fade, so the avatar pops in after the
        // column is fully visible.
        delay(300)
        // A damping ratio below 1 lets the spring overshoot past 1 before it settles.
        shown.animateTo(1f, spring(dampingRatio = 0.58f, stiffness = 224f))
    }

    // A 60 dp shadowed circle filled with the panel background; the 54 dp avatar inside leaves a 3
    // dp ring of that color.
    Box(
        modifier = modifier
            .graphicsLayer {
                // Maps progress 0..1 onto scale 0.3..1. For example, 0 gives 0.3 and 0.5 gives
                // 0.65, and an overshoot of 1.1 gives 1.07, so the avatar is briefly larger than
                // full size.
                val scale = 0.3f + shown.value * 0.7f
                scaleX = scale
                scaleY = scale
                // Clamped because the spring overshoot can push the value above 1, while alpha has
                // to stay within 0..1.
                alpha = shown.value.coerceIn(0f, 1f)
            }
            .size(60.dp)
            .shadow(4.dp, CircleShape)
            .background(background, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The accessibility label is the display name plus a fixed suffix, and the avatar's click
        // is forwarded to onTap.
        AvatarWithFrame(
            avatarPath = avatarUrl,
            displayName = displayName,
            frameId = null,
            size = 54.dp,
            contentDescription = "$displayName 的主页",
            onClick = onTap
        )
    }
}

@Composable
private fun GreetButton(onGreet: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and clickable, so both the fill and the ripple are bounded by
    // the pill. Padding comes after clickable, so the tap area includes the 26 dp sides.
    Row(
        modifier = modifier
            .height(46.dp)
            .clip(CircleShape)
            .background(themeFillColor(ThemeStore.appPrimaryColor.value))
            .clickable(onClick = onGreet)
            .padding(horizontal = 26.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("👋", fontSize = 16.sp)
        Text("打个招呼", color = Color.White, fontSize = 16.sp, fontFamily = wqyMicrohei, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun AnotherGreetingButton(onGreet: () -> Unit, modifier: Modifier = Modifier) {
    // A smaller secondary style than GreetButton: 38 dp high, with the primary color at 10% alpha
    // as the fill.
    Row(
        modifier = modifier
            .height(38.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
            .clickable(onClick = onGreet)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        AppIcon(
            imageVector = LucidIcon.Refresh,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Text(
            text = "换一句",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontFamily = wqyMicrohei,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Public, so it can be used outside the panel: a faint centered notice line above two tappable
 * links.
 */
@Composable
fun ChatSafetyFootnote(
    onCommunityGuidelines: () -> Unit,
    onReportAndSafety: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "真诚友善，保护好隐私，不向陌生人转账",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.30f),
            fontSize = 11.5.sp,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center
        )

        // This row does not fill the width; it is centered by the column's CenterHorizontally
        // alignment.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FootnoteLink(
                text = "社区公约",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onCommunityGuidelines
            )
            Text(
                text = "·",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.30f),
                fontSize = 11.5.sp,
                fontFamily = wqyMicrohei
            )
            FootnoteLink(
                text = "举报与安全",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onReportAndSafety
            )
        }
    }
}

@Composable
private fun FootnoteLink(
    text: String,
    color: Color,
    onClick: () -> Unit
) {
    // Padding is added after clickable, so the 4 dp sides and 6 dp top and bottom enlarge the
    // touch target beyond the small 11.5 sp text.
    Text(
        text = text,
        color = color,
        fontSize = 11.5.sp,
        fontFamily = wqyMicrohei,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 6.dp)
    )
}
