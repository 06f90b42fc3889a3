/*
 * Shows a DiaryAudience as labeled switches and keeps no state of its own. Each switch reads one
 * Boolean field of audience, and toggling it builds a new DiaryAudience via copy with only that
 * field changed, then hands it to onChange. The caller must store that value and recompose with
 * it, or the switch shows its old position again. One enabled flag governs all five switches
 * together.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.ui.theme.wqyMicrohei

// 五项范围开关（可被同频到 / 可被拉一拉 / 个人主页可见 / 好友可见 / 陌生人可见），
// 前三项与后两项之间以分隔线隔开；任一项变更都以 copy 后的新值交给 [onChange]。
@Composable
internal fun AudienceSwitchesContent(
    audience: DiaryAudience,
    enabled: Boolean,
    onChange: (DiaryAudience) -> Unit
) {
    Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
        // The lambda gets the switch's requested state as it; every other field keeps its value
        // from the audience passed in on this composition.
        AudienceSwitch("可被同频到", audience.allowEcho, enabled) { onChange(audience.copy(allowEcho = it)) }
        AudienceSwitch("可被拉一拉", audience.allowPull, enabled) { onChange(audience.copy(allowPull = it)) }
        AudienceSwitch("个人主页可见", audience.visibleOnProfile, enabled) { onChange(audience.copy(visibleOnProfile = it)) }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 6.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
        AudienceSwitch("好友可见", audience.visibleToFriends, enabled) { onChange(audience.copy(visibleToFriends = it)) }
        AudienceSwitch("陌生人可见", audience.visibleToStrangers, enabled) { onChange(audience.copy(visibleToStrangers = it)) }
    }
}

// 单项范围开关：左侧文案，右侧开关；enabled 为 false 时开关不可拨动。
@Composable
private fun AudienceSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all the width the Switch leaves, which pushes the Switch to
        // the row's right edge.
        Text(label, modifier = Modifier.weight(1f), fontFamily = wqyMicrohei, fontSize = 15.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
