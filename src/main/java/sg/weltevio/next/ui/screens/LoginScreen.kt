/*
 * Signs a known phone number in with a password, and supplies the shared page layout for the
 * sign-in forms. LoginScreen keeps the typed password, a loading flag and an error message in
 * remembered state. The login button launches AuthRepository.login in the screen's coroutine scope
 * and folds the Result into either onLoginSuccess or an error line under the field. Every edit
 * clears the error, so an old failure never sits next to a new password. AuthFormColumn puts the
 * caller's content in a scrolling column, padded by the animated keyboard height, under a title
 * and subtitle.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.components.NextButton
import sg.weltevio.next.ui.components.NextTextField
import sg.weltevio.next.ui.components.rememberAnimatedImeHeight
import sg.weltevio.next.ui.theme.ThemeRed
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Password login for a number the phone check found registered. A successful login saves the
 * session; what comes next is the caller's, through [onLoginSuccess].
 */
@Composable
fun LoginScreen(
    authRepository: AuthRepository,
    phone: String,
    onLoginSuccess: () -> Unit,
    onForgotPassword: (String) -> Unit,
) {
    // The password is passed to login exactly as typed, with no trimming, so leading or trailing
    // spaces are part of it.
    var password by remember { mutableStateOf("") }
    // Drives the button's spinner. It is set before the coroutine starts and cleared as soon as
    // login returns, on success and on failure alike.
    var isLoading by remember { mutableStateOf(false) }
    // Null means no error line is drawn. It is set only from a failed login result and is cleared
    // on every edit and on every new attempt.
    var errorMsg by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so focus is requested once, when the screen enters composition, and not again
    // on recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    AuthFormColumn(title = "欢迎回来", subtitle = "输入 $phone 的密码登录") {

        NextTextField(
            value = password,
            onValueChange = { password = it; errorMsg = null },
            placeholder = "密码",
            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            modifier = Modifier.focusRequester(focusRequester),
        )

        // The !! below is reached only inside this null check within the same composition pass.
        if (errorMsg != null) {
            Text(
                text = errorMsg!!,
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // Hands the phone number on so the reset flow starts with the same number; the password
        // typed so far is not passed.
        TextButton(onClick = { onForgotPassword(phone) }) {
            Text(text = "忘记密码？", color = ThemeRed, fontSize = 14.sp, fontFamily = wqyMicrohei)
        }

        Spacer(Modifier.height(16.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Disabled while the password is empty, so login is never sent with an empty string. A
            // password made only of spaces still enables it.
            NextButton(
                text = "登录",
                onClick = {
                    keyboardController?.hide()
                    isLoading = true
                    errorMsg = null
                    scope.launch {
                        // isLoading is reset before the fold, so the button is usable again right
                        // after a failure. A failure with no message falls back to the generic
                        // retry text.
                        val result = authRepository.login(phone, password)
                        isLoading = false
                        result.fold(
                            onSuccess = { onLoginSuccess() },
                            onFailure = { errorMsg = it.message ?: "登录失败，请稍后重试" },
                        )
                    }
                },
                enabled = password.isNotEmpty(),
                containerColor = ThemeRed,
                contentColor = Color.White,
                isLoading = isLoading,
                fullWidth = false,
            )
        }
    }
}

/**
 * The page of the sign-in screens, laid out as PhoneCheckScreen's: a scrolling column above the
 * keyboard, headed by a title and a line under it, with a back button in place of the top space
 * where [onBack] is given.
 */
@Composable
internal fun AuthFormColumn(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The keyboard height is applied as bottom padding before verticalScroll. The scroll viewport
    // therefore shrinks to the area above the keyboard, and lower fields can be scrolled into
    // view.
    val imeHeight by rememberAnimatedImeHeight()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(bottom = imeHeight)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Without a back action an 80 dp gap sits above the title; with one, the back button and a
        // 32 dp gap take its place.
        if (onBack == null) {
            Spacer(Modifier.height(80.dp))
        } else {
            TextButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
            Spacer(Modifier.height(32.dp))
        }
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 16.sp,
            fontFamily = wqyMicrohei,
        )
        Spacer(Modifier.height(16.dp))
        // Caller content is laid out in this ColumnScope, start-aligned, after a 16 dp gap under
        // the subtitle.
        content()
    }
}
