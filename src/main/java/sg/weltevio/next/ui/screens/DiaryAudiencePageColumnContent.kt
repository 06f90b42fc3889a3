/*
 * Lays out the body of the default-audience page inside the caller's column. It shows the heading
 * texts, an upgrade notice for non-Pro users, and three choice cards: public, private and custom.
 * In custom mode it adds per-audience switches. Below these come a progress bar, a status note
 * and, for Pro users, retry and save buttons. The caller owns every value and receives changes
 * through callbacks; the only state written here is customState.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.DiaryAudience

/**
 * The caller must apply onChange to its own audience, since the cards and switches read selection
 * only from the audience passed in.
 */
@Composable
internal fun ColumnScope.DiaryAudiencePageColumnContent(
    isPro: Boolean,
    onUpgrade: () -> Unit,
    busy: Boolean,
    message: String?,
    enabled: Boolean,
    onRetry: () -> Unit,
    onSave: () -> Unit,
    audience: DiaryAudience,
    onChange: (DiaryAudience) -> Unit,
    customState: MutableState<Boolean>,
    error: Boolean,
) {
    Eyebrow("留一点空间，给自己")
    Text(
        "新的一篇，\n按你的心意。",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Medium,
        lineHeight = 37.sp,
    )
    Text(
        "为新动态选一个默认范围。每次发布前，仍可以单独调整。",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = 23.sp,
    )

    // Non-Pro users get this notice and, further down, no save or retry button.
    if (!isPro) {
        ProFeatureNotice("记住你的选择，让记录更自在。", onUpgrade)
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Public and private are selected only while custom mode is off and audience matches the
        // all-open or all-closed form, so an audience that is neither shows no card selected until
        // custom is picked.
        ChoiceCard(
            "公开",
            "让生活与更多人相遇",
            Icons.Outlined.Public,
            selected = !customState.value && audience.isAllOpen,
            enabled = enabled,
        ) {
            // Leaving custom mode here keeps the custom card from staying selected beside the new
            // preset.
            customState.value = false
            onChange(DiaryAudience.allOpen())
        }
        ChoiceCard(
            "私密",
            "仅自己可见，安心写给自己",
            Icons.Outlined.Lock,
            selected = !customState.value && audience.isAllClosed,
            enabled = enabled,
        ) {
            customState.value = false
            onChange(DiaryAudience.allClosed())
        }
        ChoiceCard(
            "自定义范围",
            "按自己的方式，分享给合适的人",
            Icons.Outlined.Tune,
            selected = customState.value,
            enabled = enabled,
        ) {
            // This only switches mode; audience stays unchanged, so the switches start from its
            // current values.
            customState.value = true
        }
    }

    if (customState.value) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            AudienceSwitchesContent(
                audience = audience,
                enabled = enabled,
                onChange = onChange,
            )
        }
    }

    Text(
        "只影响今后新写的动态，已有动态和草稿保持原来的范围。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        lineHeight = 20.sp,
    )

    if (busy) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    val currentMessage = message
    if (currentMessage != null) {
        StatusNote(currentMessage, isError = error)
    }

    if (isPro) {
        // Retry shows only when enabled is false and busy is false, so it stays hidden while a
        // save runs.
        if (!enabled && !busy) {
            OutlinedButton(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
            ) {
                RetryLabel()
            }
        }
        // Save follows enabled, and its label changes with busy.
        Button(
            onClick = onSave,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            AudienceSaveLabel(busy)
        }
    }
}
