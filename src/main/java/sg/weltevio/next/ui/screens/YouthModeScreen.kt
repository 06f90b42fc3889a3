/*
 * Shows whether youth mode is on, as read from the repository's flow, with one button whose action
 * depends on that state. When the mode is off, the button calls setYouthModeEnabled(true) in a
 * coroutine and asks for nothing else. When it is on, the button opens a dialog that collects a
 * phone number and password and passes both to verifyPasswordAndDisableYouthMode. The screen never
 * sets the displayed state itself: labels change only when the repository flow emits, so a
 * successful call alone does not flip them. Dialog visibility, both fields and the in-flight flag
 * are remembered Compose state local to this screen.
 */
package sg.weltevio.next.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 青少年模式：开启直接生效；关闭前需用手机号与密码验证身份。开启期间社交功能隐藏。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YouthModeScreen(
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The screen renders as disabled until the flow first emits, because of initial = false. A tap
    // in that window takes the enable branch even if the stored value is already true.
    val youthModeEnabled by authRepository.youthModeEnabled.collectAsState(initial = false)
    // These values are held with remember, so they survive recomposition. Phone is kept between
    // dialog openings, and password is cleared only after a successful verification. Cancelling
    // leaves both fields as typed.
    var showVerifyDialog by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This flag blocks outside-tap dismissal and both dialog buttons, so a second verification
    // cannot start while one is pending.
    var isVerifying by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { YouthModeTopBarTitle() },
                navigationIcon = {
                    IconButton(onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onNavigateBack()
                    }) { YouthModeBackIcon() }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This text follows the repository flow, not the last button press.
            Text(
                text = if (youthModeEnabled) "已开启" else "未开启",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei,
            )
            Text(
                text = "开启后，聊天、好友等社交功能将被隐藏。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
            )
            Button(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    if (youthModeEnabled) {
                        // Disabling goes only through the dialog; this branch makes no repository
                        // call.
                        showVerifyDialog = true
                    } else {
                        // The scope belongs to this composition, so leaving the screen cancels a
                        // pending enable call.
                        scope.launch {
                            // Only failure is handled here. On success the screen updates when
                            // youthModeEnabled emits the new value. The toast falls back to a
                            // fixed message when the exception has no message.
                            authRepository.setYouthModeEnabled(true).onFailure {
                                Toast.makeText(context, it.message ?: "开启失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                // The button label is derived from the same flow value as the status text, so the
                // two always agree.
                Text(if (youthModeEnabled) "关闭青少年模式" else "开启青少年模式", fontFamily = wqyMicrohei)
            }
        }
    }

    if (showVerifyDialog) {
        // The dialog is shown only while showVerifyDialog is true. Back presses and outside taps
        // are ignored while isVerifying is set.
        AlertDialog(
            onDismissRequest = { if (!isVerifying) showVerifyDialog = false },
            title = { YouthModeVerifyDialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // KeyboardType.Phone only picks the soft keyboard; any characters typed are
                    // stored as they are. The confirm button stays disabled until both fields are
                    // non-blank.
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = { YouthModePhoneFieldLabel() },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    // The visual transformation only masks what is drawn; the password state holds
                    // the plain text that is sent to the repository.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { YouthModePasswordFieldLabel() },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        isVerifying = true
                        scope.launch {
                            // Youth mode stays on unless the password check succeeds.
                            authRepository.verifyPasswordAndDisableYouthMode(phone, password)
                                .onSuccess {
                                    // On success the dialog closes and the password is wiped,
                                    // while the phone number stays for a later attempt.
                                    showVerifyDialog = false
                                    password = ""
                                }
                                .onFailure {
                                    // On failure the dialog stays open with both fields intact, so
                                    // the user can retry.
                                    Toast.makeText(context, it.message ?: "验证失败", Toast.LENGTH_SHORT).show()
                                }
                            // This runs after either outcome and re-enables the buttons and
                            // dismissal.
                            isVerifying = false
                        }
                    },
                    enabled = !isVerifying && phone.isNotBlank() && password.isNotBlank(),
                ) { YouthModeConfirmDisableLabel(this) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showVerifyDialog = false },
                    enabled = !isVerifying,
                ) { YouthModeCancelLabel(this) }
            },
        )
    }
}
