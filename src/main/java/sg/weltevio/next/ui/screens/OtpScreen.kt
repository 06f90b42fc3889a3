package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.components.NextButton
import sg.weltevio.next.ui.components.NextTextField
import sg.weltevio.next.ui.theme.ThemeRed
import sg.weltevio.next.ui.theme.wqyMicrohei

/** Seconds before a new code may be asked for. */
private const val RESEND_SECONDS = 60

/**
 * Code check for a new number. The phone check has already sent the first code; resending asks
 * the phone check again. A right code stores a pending session, then [onAuthenticated] runs.
 */
@Composable
fun OtpScreen(
    authRepository: AuthRepository,
    initialPhone: String,
    onAuthenticated: () -> Unit,
    onBackToLogin: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var isResending by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Counts down from the last code sent; 0 means a new one may be asked for.
    var secondsLeft by remember { mutableIntStateOf(RESEND_SECONDS) }
    var codesSent by remember { mutableIntStateOf(1) }
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current

    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    LaunchedEffect(codesSent) {
        secondsLeft = RESEND_SECONDS
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft--
        }
    }

    AuthFormColumn(title = "输入验证码", subtitle = "验证码已发送至 $initialPhone") {

        NextTextField(
            value = code,
            onValueChange = { code = it.filter(Char::isDigit).take(6); errorMsg = null },
            placeholder = "6 位验证码",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.focusRequester(focusRequester),
        )

        if (errorMsg != null) {
            Text(
                text = errorMsg!!,
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = {
                    errorMsg = null
                    isResending = true
                    scope.launch {
                        authRepository.checkPhone(initialPhone).fold(
                            onSuccess = { codesSent++ },
                            onFailure = { errorMsg = it.message ?: "验证码发送失败，请稍后重试" },
                        )
                        isResending = false
                    }
                },
                enabled = secondsLeft == 0 && !isResending,
            ) {
                Text(
                    text = if (secondsLeft > 0) "${secondsLeft} 秒后重新发送" else "重新发送",
                    fontSize = 14.sp,
                    fontFamily = wqyMicrohei,
                )
            }
            TextButton(onClick = onBackToLogin) {
                Text(text = "换个号码", fontSize = 14.sp, fontFamily = wqyMicrohei)
            }
        }

        Spacer(Modifier.height(16.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            NextButton(
                text = "验证",
                onClick = {
                    keyboardController?.hide()
                    isLoading = true
                    errorMsg = null
                    scope.launch {
                        val result = authRepository.verifyCode(initialPhone, code)
                        isLoading = false
                        result.fold(
                            onSuccess = { onAuthenticated() },
                            onFailure = { errorMsg = it.message ?: "验证失败，请稍后重试" },
                        )
                    }
                },
                enabled = code.length == 6,
                containerColor = ThemeRed,
                contentColor = Color.White,
                isLoading = isLoading,
                fullWidth = false,
            )
        }
    }
}
