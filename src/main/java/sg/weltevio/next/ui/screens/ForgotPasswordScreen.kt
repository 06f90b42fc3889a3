/*
 * Resets a password in two network steps. "获取验证码" checks only that the phone field is not blank,
 * then calls forgotPasswordSendCode. "重设密码" checks the form locally, then calls
 * forgotPasswordReset with the code and the new password. Both calls run in a composition-scoped
 * coroutine and use the same normalised phone number. Each turns off its loading flag before it
 * looks at the Result, and then either fills a dialog message or sets resetDone.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.components.NextButton
import sg.weltevio.next.ui.components.NextTextField
import sg.weltevio.next.ui.theme.ThemeRed
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Resets a forgotten password with a code sent to the phone. The result and every problem are
 * told in a "提示" dialog; after a reset its confirm leads back to login.
 */
@Composable
fun ForgotPasswordScreen(
    authRepository: AuthRepository,
    initialPhone: String,
    onBackToLogin: () -> Unit,
) {
    // remember has no key, so initialPhone only seeds the field on first composition; later
    // changes to the parameter are ignored.
    var phone by remember { mutableStateOf(initialPhone) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Drives the spinner on the send button only; isLoading does the same for the reset button.
    var isSending by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // The sending result, a problem, and the reset's success each have their own dialog.
    var sendMessage by remember { mutableStateOf<String?>(null) }
    // Null means no error dialog. Both the local checks and either failed call write it.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var resetDone by remember { mutableStateOf(false) }
    // This scope is cancelled when the screen leaves composition, so a pending call's result is
    // then never applied.
    val scope = rememberCoroutineScope()
    // It is recomputed on every recomposition from the trimmed field. Input that does not start
    // with "+" gets "+86" in front: " 12345 " becomes "+8612345", while "+6512345" is kept as is.
    val fullPhone = phone.trim().let { if (it.startsWith("+")) it else "+86$it" }

    AuthFormColumn(title = "找回密码", subtitle = "验证手机号后设置新密码", onBack = onBackToLogin) {

        NextTextField(
            value = phone,
            onValueChange = { phone = it },
            placeholder = "手机号",
            leadingIcon = { Icon(Icons.Default.PhoneAndroid, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
        )

        Spacer(Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only digits are kept, and at most six: typing "12a3456789" leaves "123456".
            NextTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                placeholder = "验证码",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            NextButton(
                text = "获取验证码",
                onClick = {
                    if (phone.isBlank()) {
                        errorMessage = "请输入手机号"
                    } else {
                        // Set before launch so the spinner shows at once, not after the coroutine
                        // starts.
                        isSending = true
                        scope.launch {
                            val result = authRepository.forgotPasswordSendCode(fullPhone)
                            // Cleared before fold, so the spinner stops on success and on failure
                            // alike.
                            isSending = false
                            // A blank success message from the server is replaced with a default
                            // text; a failure without a message gets a fallback.
                            result.fold(
                                onSuccess = { sendMessage = it.ifBlank { "验证码已发送" } },
                                onFailure = { errorMessage = it.message ?: "验证码发送失败，请稍后重试" },
                            )
                        }
                    }
                },
                containerColor = ThemeRed,
                contentColor = Color.White,
                isLoading = isSending,
                fullWidth = false,
            )
        }

        Spacer(Modifier.height(12.dp))

        NextTextField(
            value = password,
            onValueChange = { password = it },
            placeholder = "新密码 (8-20位)",
            leadingIcon = { Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
        )

        Spacer(Modifier.height(12.dp))

        NextTextField(
            value = confirmPassword,
            onValueChange = { confirmPassword = it },
            placeholder = "再次输入新密码",
            leadingIcon = { Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        )

        Spacer(Modifier.height(28.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            NextButton(
                text = "重设密码",
                onClick = {
                    // The form is checked here in order; the server checks the code.
                    errorMessage = when {
                        // The first check that fails decides the message. For example, a blank
                        // code together with mismatched passwords reports only the code.
                        phone.isBlank() -> "请输入手机号"
                        code.isBlank() -> "请输入验证码"
                        password.length < 8 -> "密码至少 8 位"
                        password != confirmPassword -> "两次输入的密码不一致"
                        else -> null
                    }
                    if (errorMessage == null) {
                        // Runs only when every local check passed and errorMessage was set back to
                        // null.
                        isLoading = true
                        scope.launch {
                            // The password is sent as typed, with no trimming, and the phone is
                            // the normalised fullPhone.
                            val result = authRepository.forgotPasswordReset(fullPhone, code, password)
                            isLoading = false
                            result.fold(
                                onSuccess = { resetDone = true },
                                onFailure = { errorMessage = it.message ?: "重设失败，请稍后重试" },
                            )
                        }
                    }
                },
                containerColor = ThemeRed,
                contentColor = Color.White,
                isLoading = isLoading,
                fullWidth = false,
            )
        }
    }

    // Closing this dialog, by the button or by dismissing it, just clears the message.
    sendMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { sendMessage = null },
            confirmButton = { TextButton(onClick = { sendMessage = null }) { Text("好的", fontFamily = wqyMicrohei) } },
            title = { Text("提示", fontFamily = wqyMicrohei) },
            text = { Text(message, fontFamily = wqyMicrohei) },
        )
    }
    // Either way of closing sets errorMessage back to null, and that removes the dialog.
    errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = { TextButton(onClick = { errorMessage = null }) { Text("好的", fontFamily = wqyMicrohei) } },
            title = { Text("提示", fontFamily = wqyMicrohei) },
            text = { Text(message, fontFamily = wqyMicrohei) },
        )
    }
    // resetDone never goes back to false here, so this dialog is drawn on every recomposition
    // until the caller navigates away.
    if (resetDone) {
        // Only its confirm closes it, and that leads back to login.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = onBackToLogin) { Text("去登录", fontFamily = wqyMicrohei) } },
            title = { Text("提示", fontFamily = wqyMicrohei) },
            text = { Text("修改成功，请重新登录", fontFamily = wqyMicrohei) },
        )
    }
}
