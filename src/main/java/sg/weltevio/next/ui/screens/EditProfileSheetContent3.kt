/*
 * Renders a save text button whose click clears the gender-confirmation flag and then hands the
 * current name, motto, optional name color id, gender and gender visibility to onSave. The
 * MutableState holders are shared with the rest of the sheet and are read only inside the click
 * lambda, so the values sent are those at the moment of the click.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 确认按钮：先关闭性别确认，再保存资料（名字颜色仅 Pro 用户提交）
internal class EditProfileSheetContent3(
    private val onSave: (String, String, String?, String, Boolean) -> Unit,
    private val nameState: MutableState<String>,
    private val mottoState: MutableState<String>,
    private val isPro: Boolean,
    private val nameColorIdState: MutableState<String>,
    private val selectedGenderState: MutableState<String>,
    private val genderVisibleState: MutableState<Boolean>,
    private val showGenderConfirmationState: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function, for example
     * EditProfileSheetContent3(...)().
     */
    @Composable
    internal operator fun invoke() {
        TextButton(
            {
                showGenderConfirmationState.value = false;
                // When isPro is false, onSave receives null as the name color whatever
                // nameColorIdState holds.
                onSave(
                    nameState.value,
                    mottoState.value,
                    if (isPro) nameColorIdState.value else null,
                    selectedGenderState.value,
                    genderVisibleState.value,
                )
            },
            content = { Text("保存") }
        )
    }
}
