package sg.weltevio.next.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.R
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.theme.wqyMicrohei

private class CollectionProPromptContent(
    private val primary: Color,
    private val title: String,
    private val description: String,
    private val onOpenPro: () -> Unit,
    private val onDismissRequest: () -> Unit,
    private val icon: ImageVector,
    private val benefit: String
) : @Composable () -> Unit {

    @Composable
        override fun invoke() {

        Column(modifier = Modifier.padding(24.dp)) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(primary.copy(alpha = 0.11f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription makes accessibility services treat the icon as
                // decorative.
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
            // BenefitSection is handed the same onOpenPro callback as the main button below. This
            // surface's tint is lighter than the icon circle's (0.075 against 0.11 alpha).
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
            // Content and border both take primary, so the dismiss button follows the accent
            // colour rather than the theme's default outline.
            OutlinedButton(
                onClick = onDismissRequest,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = primary),
                border = BorderStroke(1.dp, primary)
            ) { Text(stringResource(R.string.pro_not_now)) }
        }
    }
}
