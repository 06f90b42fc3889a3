/*
 * Collects a phone number, requires the terms checkbox to be ticked, and then asks
 * authRepository.checkPhone whether the number already has an account. Local Compose state drives
 * everything: phone, isLoading, errorMsg and agreed. Typing clears the error. Pressing the button
 * either shakes it (when agreed is false) or launches the check in the composition's coroutine
 * scope. When the result comes back, that coroutine clears the loading state and either shows the
 * failure message or routes to login or OTP through the callbacks. Both routes receive the full
 * "+86"-prefixed number.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.components.NextButton
import sg.weltevio.next.ui.components.NextTextField
import sg.weltevio.next.ui.components.rememberAnimatedImeHeight
import sg.weltevio.next.ui.theme.ThemeRed
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The navigation callbacks that take a String are handed the complete number as sent to
 * checkPhone, not the raw digits the user typed.
 */
@Composable
fun PhoneCheckScreen(
    authRepository: AuthRepository,
    onNavigateToLogin: (String) -> Unit,
    onNavigateToOtp: (String) -> Unit,
    onNavigateToHome: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    // phone keeps only what the user typed. The country prefix is added at submit time, so the
    // text field never shows it.
    var phone by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // A null errorMsg hides the error line. It becomes non-null only when checkPhone fails.
    var errorMsg by remember { mutableStateOf<String?>(null) }
    var agreed by remember { mutableStateOf(false) }
    // Holds the button's horizontal offset, read as dp. Its resting value is 0, and the shake
    // animation always returns to it.
    val shakeOffset = remember { Animatable(0f) }
    val haptic = LocalHapticFeedback.current
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // The animated keyboard height is applied as bottom padding, which keeps the form above the
    // soft keyboard as it opens and closes.
    val imeHeight by rememberAnimatedImeHeight()
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // Auto-focus after a short delay
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition. After 300 ms it
        // focuses the phone field, which carries this focusRequester through its modifier.
        delay(300)
        focusRequester.requestFocus()
    }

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
        Spacer(Modifier.height(80.dp))

        Text(
            text = "你的手机号是？",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
        )

        Spacer(Modifier.height(16.dp))

        Text(
            text = "手机号将是你登录的唯一标识\n不会透露给别人",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 16.sp,
            fontFamily = wqyMicrohei,
        )

        Spacer(Modifier.height(16.dp))

        NextTextField(
            value = phone,
            onValueChange = { phone = it; errorMsg = null },
            placeholder = "",
            leadingIcon = {
                Text(
                    text = "+86",
                    color = ThemeRed,
                    fontSize = 16.sp,
                    fontFamily = wqyMicrohei,
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.focusRequester(focusRequester),
        )

        // The error line appears only between a failed check and the next edit or submit.
        if (errorMsg != null) {
            Text(
                text = errorMsg!!,
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        Spacer(Modifier.height(32.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Column(horizontalAlignment = Alignment.End) {
                // True only at exactly 11 characters, for example "13800138000". It is passed
                // positionally to NextButton together with the colours and isLoading.
                val isPhoneValid = phone.length == 11
                NextButton(
                    onClick = {
                        if (!agreed) {
                            // Terms not accepted: vibrate and shake the button
                            scope.launch {
                                // The long-press haptic type serves as the vibration cue for the
                                // missing agreement.
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // The target is 0 over 300 ms. Along the way the button swings to
                                // -10, 10, -10 and 10 at 50 ms steps, eases to -5 at 250 ms, and
                                // settles back at 0, so repeated taps always start from rest.
                                shakeOffset.animateTo(0f, keyframes {
                                    durationMillis = 300
                                    -10f at 50
                                    10f at 100
                                    -10f at 150
                                    10f at 200
                                    -5f at 250
                                    0f at 300
                                })
                            }
                        } else if (phone.isNotBlank()) {
                            // The submit path needs both agreed and a non-blank phone. With agreed
                            // set and a blank field, a tap does nothing.
                            keyboardController?.hide()
                            // Setting isLoading before launching lets the button reflect loading
                            // on the same frame as the tap.
                            isLoading = true
                            errorMsg = null
                            scope.launch {
                                // For example, "13800138000" becomes "+8613800138000". Input that
                                // already starts with "+" is sent unchanged.
                                val fullPhone = if (phone.startsWith("+")) phone else "+86$phone"
                                val result = authRepository.checkPhone(fullPhone)
                                // Loading is cleared before branching, so it ends on success and
                                // failure alike.
                                isLoading = false
                                result.fold(
                                    onSuccess = { status ->
                                        when (status) {
                                            "EXISTING_USER" -> onNavigateToLogin(fullPhone)
                                            else -> {
                                                // Every status other than "EXISTING_USER" leads to
                                                // the OTP route, after a 100 ms pause inside the
                                                // same coroutine.
                                                delay(100)
                                                onNavigateToOtp(fullPhone)
                                            }
                                        }
                                    },
                                    onFailure = {
                                        errorMsg = it.message ?: ""
                                    },
                                )
                            }
                        }
                    },
                    modifier = Modifier.offset(x = shakeOffset.value.dp),
                    isPhoneValid,
                    "",
                    ThemeRed,
                    Color.White,
                    isLoading,
                    false,
                )

                Spacer(Modifier.height(12.dp))

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The legal pages share this base, which is NetworkModule.BASE_URL followed by
                    // "/about/". The terms and privacy links append "terms/" and "privacy/" to it.
                    val legalUrl = NetworkModule.BASE_URL.trimEnd(*charArrayOf()) + "/about/"
                    val termsText = buildAnnotatedString {
                        append("我已阅读并同意 ")
                        // The tags "terms" and "privacy" are the keys the click handler queries.
                        // Each annotation covers only the text appended before its matching pop().
                        pushStringAnnotation("terms", "${legalUrl}terms/")
                        withStyle(SpanStyle(color = ThemeRed, fontWeight = FontWeight.Bold)) {
                            append("")
                        }
                        pop()
                        append("")
                        pushStringAnnotation("privacy", "${legalUrl}privacy/")
                        withStyle(SpanStyle(color = ThemeRed, fontWeight = FontWeight.Bold)) {
                            append("")
                        }
                        pop()
                    }
                    // Each tap checks the tapped character offset against both tags. A match opens
                    // that annotation's URL through WebViewActivity.open, and taps outside any
                    // annotated range do nothing.
                    ClickableText(
                        text = termsText,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = wqyMicrohei,
                            lineHeight = 20.sp,
                        ),
                        onClick = { offset ->
                            termsText.getStringAnnotations("terms", offset, offset)
                                .firstOrNull()?.let { WebViewActivity.open(context, it.item, "") }
                            termsText.getStringAnnotations("privacy", offset, offset)
                                .firstOrNull()?.let { WebViewActivity.open(context, it.item, "") }
                        },
                    )
                    Spacer(Modifier.width(4.dp))
                    // This checkbox is the only place agreed changes, and agreed decides whether
                    // the button submits or shakes.
                    Checkbox(
                        checked = agreed,
                        onCheckedChange = { agreed = it },
                        modifier = Modifier.size(24.dp),
                        colors = CheckboxDefaults.colors(
                            checkedColor = ThemeRed,
                            uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            checkmarkColor = Color.White,
                        ),
                    )
                }
            }
        }
    }
}
