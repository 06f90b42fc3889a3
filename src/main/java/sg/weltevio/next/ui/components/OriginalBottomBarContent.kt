/*
 * Draws a stateless bottom bar with an original-image toggle, a help icon and a send button. The
 * caller holds all the state: it passes in the current values and receives each tap through a
 * callback. The toggle row passes originalSelected to a private round selector. The send button
 * shows the selected count and follows enabled. All colours arrive as parameters, so the bar takes
 * its tint from the caller.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 原图底栏内容：原图开关、原图说明按钮与发送按钮
 */
@Composable
internal fun OriginalBottomBarContent(
    selectedCount: Int,
    enabled: Boolean,
    originalSelected: Boolean,
    primaryColor: Color,
    onPrimaryColor: Color,
    contentColor: Color,
    onOriginalToggle: () -> Unit,
    onOriginalInfoClick: () -> Unit,
    onConfirm: () -> Unit,
) {
    // navigationBarsPadding comes before height, so the 58dp applies to the bar content and the
    // navigation-bar inset is added beneath it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .height(58.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selector and its label share one clickable row, so tapping either calls
        // onOriginalToggle; clip comes before clickable, so the ripple stays inside the 18dp
        // rounded shape.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .clickable(onClick = onOriginalToggle)
                .padding(horizontal = 2.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OriginalSelector(originalSelected, primaryColor, onPrimaryColor, contentColor)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "原图",
                color = contentColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
            )
        }
        // The help button only reports the tap; whatever explanation appears is up to
        // onOriginalInfoClick.
        IconButton(
            onClick = onOriginalInfoClick,
            modifier = Modifier.size(32.dp),
        ) {
            AppIcon(
                LucidIcon.Help,
                "原图说明",
                Modifier.size(18.dp),
                contentColor.copy(alpha = 0.72f),
            )
        }
        // The weighted spacer takes all the leftover width, which pushes the send button to the
        // right edge.
        Spacer(modifier = Modifier.weight(1f))
        // When enabled is false, the button ignores taps and shows the primary colour at 28% alpha
        // with white text at 72% alpha.
        Button(
            onClick = onConfirm,
            enabled = enabled,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primaryColor,
                contentColor = onPrimaryColor,
                disabledContainerColor = primaryColor.copy(alpha = 0.28f),
                disabledContentColor = Color.White.copy(alpha = 0.72f),
            ),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp),
        ) {
            // The count is appended only when it is positive: 3 selected gives "发送 (3)", while 0
            // gives plain "发送".
            Text(
                text = "发送" + if (selectedCount > 0) " ($selectedCount)" else "",
                fontFamily = wqyMicrohei,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Round check for the original toggle: filled with a check mark when selected, a ring otherwise. */
@Composable
private fun OriginalSelector(
    selected: Boolean,
    primaryColor: Color,
    onPrimaryColor: Color,
    contentColor: Color,
) {
    // The fill is clipped to the circle and the 1.5dp border is drawn over it: primary when
    // selected, otherwise the content colour at 60% alpha around a transparent fill.
    Box(
        modifier = Modifier
            .size(20.dp)
            .clip(CircleShape)
            .background(if (selected) primaryColor else Color.Transparent)
            .border(1.5.dp, if (selected) primaryColor else contentColor.copy(alpha = 0.6f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The check mark appears only when selected, tinted onPrimaryColor so it contrasts with
        // the primary fill.
        if (selected) {
            AppIcon(AppIcons.Check, null, Modifier.size(14.dp), onPrimaryColor)
        }
    }
}
