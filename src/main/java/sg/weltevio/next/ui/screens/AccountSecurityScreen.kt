/*
 * Holds three account-security screens. AccountSecurityScreen only draws a top bar and a list of
 * entries, passing taps on to the navigation callbacks. ChangePhoneScreen runs a two-step flow
 * with a single button: the first press asks AuthRepository to send a code for the typed password
 * and new phone, and after that the same button submits the code, with codeSent deciding which
 * call runs and which fields can be edited. DeleteAccountScreen collects phone and password and
 * hands them to deleteAccount inside a coroutine. The two forms launch repository calls on
 * rememberCoroutineScope, so a call still running is cancelled when its screen leaves composition.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 账号与安全：修改手机号、注销账号两个入口。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSecurityScreen(
    onOpenChangePhone: () -> Unit,
    onOpenDeleteAccount: () -> Unit,
    onBack: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = AccountSecurityScreenSingletons.accountSecurityScreenTitle,
                navigationIcon = { AccountSecurityBackButton(haptic, onBack) },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(top = 12.dp)) {
            // This screen keeps no state; the haptic handle and both callbacks go straight to
            // AccountSecurityItems.
            AccountSecurityItems(haptic, onOpenChangePhone, onOpenDeleteAccount)
        }
    }
}

/**
 * 修改手机号：先用当前密码与新手机号获取验证码，再填写验证码完成修改。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePhoneScreen(
    authRepository: AuthRepository,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The scope is tied to this composable: if the screen leaves composition mid-call, the
    // coroutine is cancelled and none of the toasts or state updates after the suspended call run.
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Set once the code is sent; the code field and the confirm step then show.
    var codeSent by remember { mutableStateOf(false) }
    // True from the button press until the launched call returns; while it is true the button is
    // disabled, which blocks a second request.
    var isLoading by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = AccountSecurityScreenSingletons.changePhoneTitle,
                navigationIcon = {
                    IconButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onBack()
                        },
                        content = AccountSecurityScreenSingletons.changePhoneBackIcon,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Locked once codeSent is true, so the password and phone sent with the code in step
            // two are the ones the code was requested for. PasswordVisualTransformation only masks
            // what is displayed; the state still holds the plain text.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = AccountSecurityScreenSingletons.passwordInputLabel,
                singleLine = true,
                enabled = !codeSent,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = newPhone,
                onValueChange = { newPhone = it },
                label = AccountSecurityScreenSingletons.phoneInputLabel,
                singleLine = true,
                enabled = !codeSent,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            // Appears only after a successful send, so code stays empty during step one.
            if (codeSent) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("请输入验证码", fontFamily = wqyMicrohei) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The button is enabled only when password and phone are non-blank and, once codeSent,
            // code is also non-blank; e.g. after sending, with code still "", it stays disabled.
            // isLoading is set before launch, so the button disables even before the coroutine
            // starts.
            Button(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    isLoading = true
                    scope.launch {
                        // codeSent is read when the coroutine runs and picks between sending the
                        // code and confirming. A failed send leaves codeSent false, so the fields
                        // stay editable and the user can press again.
                        if (!codeSent) {
                            authRepository.changePhoneSendCode(password, newPhone)
                                .onSuccess {
                                    codeSent = true
                                    // A blank success value, such as "" or "  ", falls back to the
                                    // default text; any other value is shown as is.
                                    Toast.makeText(context, it.ifBlank { "验证码已发送" }, Toast.LENGTH_SHORT).show()
                                }
                                .onFailure {
                                    // An exception without a message falls back to a fixed failure
                                    // text.
                                    Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                                }
                        } else {
                            authRepository.changePhone(password, newPhone, code)
                                .onSuccess {
                                    // The success value is shown in the toast as the new number,
                                    // and onDone runs right after, before isLoading is reset
                                    // below.
                                    Toast.makeText(context, "手机号已修改为 $it", Toast.LENGTH_SHORT).show()
                                    onDone()
                                }
                                .onFailure {
                                    Toast.makeText(context, it.message ?: "修改失败", Toast.LENGTH_SHORT).show()
                                }
                        }
                        // Runs after both success and failure, which re-enables the button.
                        isLoading = false
                    }
                },
                enabled = !isLoading && password.isNotBlank() && newPhone.isNotBlank() &&
                    (!codeSent || code.isNotBlank()),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                if (codeSent) {
                    Text("确认修改", color = MaterialTheme.colorScheme.onPrimary, fontFamily = wqyMicrohei)
                } else {
                    // nextStepLabel is a RowScope extension lambda, so the button content's
                    // RowScope is passed to it as the receiver.
                    AccountSecurityScreenSingletons.nextStepLabel(this)
                }
            }
        }
    }
}

/**
 * 注销账号：填写手机号与密码提交注销申请；成功后由 [onLogout] 退出登录。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteAccountScreen(
    authRepository: AuthRepository,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // phone is a delegated var, while password and isLoading stay MutableState holders because
    // deleteAccount takes the holders themselves, which lets it read and write their values.
    var phone by remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = AccountSecurityScreenSingletons.deleteAccountTitle,
                navigationIcon = { DeleteAccountBackButton(haptic, onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = AccountSecurityScreenSingletons.phoneInputLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = AccountSecurityScreenSingletons.passwordInputLabel,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // Enabled only when not loading and both fields are non-blank. The error container
            // colour sets this button apart from the change-phone button, which keeps the default
            // colours.
            Button(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    isLoading.value = true
                    scope.launch {
                        // phone goes in as its current String, while password and isLoading go in
                        // as holders. Nothing in this screen sets isLoading back to false; only
                        // deleteAccount and DeleteAccountButtonContent receive that holder.
                        deleteAccount(authRepository, phone, password, isLoading, context, onLogout)
                    }
                },
                enabled = !isLoading.value && phone.isNotBlank() && password.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) {
                // Gets the isLoading holder, so the button content can depend on the loading
                // state.
                DeleteAccountButtonContent(isLoading)
            }
        }
    }
}
