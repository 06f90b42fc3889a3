/*
 * Shows a modal prompt that offers the Pro membership when a collection action needs it. Each of
 * the two public dialogs passes its own fixed text to CollectionProPromptDialog. That function
 * opens a platform Dialog, takes the theme's primary color and builds a
 * CollectionProPromptContent, which lays out an icon badge, title, description, a tappable benefit
 * row and two buttons. The benefit row and the filled button both call onOpenPro. The outlined
 * button calls the same onDismissRequest the Dialog uses.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.R
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Holds the prompt's inputs as fields so the layout can read them without passing them on. It is
 * rebuilt on every recomposition of the dialog, so it keeps no state of its own.
 */
private class CollectionProPromptContent(
    private val primary: Color,
    private val title: String,
    private val description: String,
    private val onOpenPro: () -> Unit,
    private val onDismissRequest: () -> Unit,
    private val icon: ImageVector,
    private val benefit: String
) {

    /**
     * As an operator, invoke lets a caller draw the content by calling the instance itself, as in
     * CollectionProPromptContent(...)().
     */
    @Composable
    operator fun invoke() {

        Column(modifier = Modifier.padding(24.dp)) {
            // A 48dp circle filled with primary at 11% alpha, with the icon centered inside it.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(primary.copy(alpha = 0.11f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The description is null because the icon is decorative and the title text
                // carries the meaning.
                AppIcon(imageVector = icon, contentDescription = null, modifier = Modifier.size(23.dp), tint = primary)
            }
            Spacer(Modifier.height(18.dp))
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei
            )
            Spacer(Modifier.height(9.dp))
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
                lineHeight = 22.sp
            )
            Spacer(Modifier.height(18.dp))
            // The benefit band uses a lighter tint than the badge (7.5% against 11%). The Surface
            // clips its content to the 16dp rounded shape, so the row's ripple keeps those
            // corners.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = primary.copy(alpha = 0.075f)
            ) { BenefitSection(onOpenPro, benefit) }
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onOpenPro,
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.pro_continue_to_pro)) }
            Spacer(Modifier.height(9.dp))
            // The outlined button's text and border are drawn in the dialog's primary color.
            OutlinedButton(
                onClick = onDismissRequest,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = primary),
                border = BorderStroke(1.dp, primary)
            ) { Text(stringResource(R.string.pro_not_now)) }
        }
    }
}

/** The benefit line under a prompt; a tap opens the membership page as the main button does. */
@Composable
private fun BenefitSection(onOpenPro: () -> Unit, benefit: String) {
    // clickable comes before padding, so the padding lies inside the tap area and the whole band
    // reacts to a touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenPro)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The check icon reads the theme's primary color directly, while the rest of the prompt
        // uses the primary value passed in from the dialog.
        AppIcon(imageVector = AppIcons.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(benefit, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface, fontFamily = wqyMicrohei)
    }
}

/** Shown when no more collections may be created; unlocking leads to the membership page. */
@Composable
fun CollectionLimitDialog(onDismiss: () -> Unit, onUnlock: () -> Unit) {
    CollectionProPromptDialog(
        title = "合集数量已达上限",
        description = "当前账号能开的合集已经用完。开通 PRO 后，可以开更多合集，把动态按主题收好。",
        benefit = "PRO 可创建更多合集",
        onOpenPro = onUnlock,
        onDismissRequest = onDismiss,
    )
}

/** Shown when a non-Pro user turns on visitor visibility for a collection. */
@Composable
fun CollectionVisitorVisibilityDialog(onDismiss: () -> Unit, onUnlock: () -> Unit) {
    CollectionProPromptDialog(
        title = "访客可见是 PRO 功能",
        description = "开启后访客可在主页看到此合集，但仍只会看到原本对其可见的动态。",
        benefit = "PRO 可设置合集访客可见",
        onOpenPro = onUnlock,
        onDismissRequest = onDismiss,
    )
}

@Composable
private fun CollectionProPromptDialog(
    title: String,
    description: String,
    benefit: String,
    onOpenPro: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Read once here so the badge, benefit tint and outlined button all share one color value.
    val primary = MaterialTheme.colorScheme.primary
    // The Dialog calls onDismissRequest on a back press or a tap outside, the same callback the
    // not-now button fires.
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
            // The arguments are positional, and onOpenPro and onDismissRequest have the same type.
            // Swapping them would still compile but would reverse what the two buttons do.
            CollectionProPromptContent(primary, title, description, onOpenPro, onDismissRequest, AppIcons.Collection, benefit)()
        }
    }
}
