/*
 * Draws the label inside the diary editor's submit button: a small white spinner while work is in
 * flight, otherwise bold white text whose word depends on whether an existing diary is being
 * edited.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.CreateDiaryEditorButtonLabel(
    isEditMode: Boolean,
    isLoading: MutableState<Boolean>
) {
    // Reading isLoading.value during composition means that whoever flips this shared state causes
    // a recomposition that swaps the spinner and the text.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // Edit mode shows the save word and any other case the publish word, both in wqyMicrohei
        // at 13sp.
        Text(
            text = if (isEditMode) "保存" else "发布",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
    }
}
