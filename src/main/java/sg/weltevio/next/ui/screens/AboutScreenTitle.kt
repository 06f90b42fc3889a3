/*
 * Defines the about screen's title, back icon and intro text as top-level composable lambdas, so
 * each is created once and shared by every composition that uses it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * MaterialTheme is written with its full package name here and below because only Text and Icon
 * are imported from material3.
 */
val aboutScreenTitle: @Composable () -> Unit = {
        Text(
            "关于 53Hz",
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium
        )
    }

/**
 * The AutoMirrored arrow flips in right-to-left layouts, so the back icon points the correct way
 * for the layout direction.
 */
val aboutScreenBackIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }

/**
 * Separates paragraphs with blank lines inside one string, drawn at 78% onSurface alpha with a 23
 * sp line height and 16 dp horizontal and 15 dp vertical padding.
 */
val aboutScreenIntroText: @Composable () -> Unit = {
        Text(
            "立项于 2025 年 12 月，上线于 2026 年 3 月。\n\n5000+ 位遗民共创完成。\n\n我们不忘记。\n\n会变得更好。",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 15.dp),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f),
            fontSize = 14.sp, fontFamily = wqyMicrohei, lineHeight = 23.sp
        )
    }
