/*
 * Renders a sign-up form in Compose that collects a name, a gender code, a password, an optional
 * sign-up source with optional detail text and an optional invite code, then hands all of them to
 * submitSignup in a coroutine. Two effects run once when the screen enters composition: one
 * applies a default theme color when the user has none and focuses the name field, the other swaps
 * the built-in source list for the repository's list when that call succeeds. The submit button is
 * enabled only while the name, password and gender rules hold, and the click handler checks them
 * again before it sets loading and clears the last error. GenderOption draws each of the three
 * gender tiles in the color it is given.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.domain.model.SignupSourceOption
import sg.weltevio.next.ui.components.NextButton
import sg.weltevio.next.ui.components.NextTextField
import sg.weltevio.next.ui.components.rememberAnimatedImeHeight
import sg.weltevio.next.ui.theme.FemaleColor
import sg.weltevio.next.ui.theme.MaleColor
import sg.weltevio.next.ui.theme.ThemeRed
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun SignupScreen(
    authRepository: AuthRepository,
    onSignupSuccess: () -> Unit
) {
    // The form's values are held as states of their own, which submitSignup reads and updates.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val inviteCodeState = remember { mutableStateOf("") }
    var inviteCode by inviteCodeState
    val genderState = remember { mutableStateOf<String?>(null) }
    var gender by genderState
    // Source and detail use rememberSaveable, so they survive a configuration change or process
    // recreation, while name, password, invite code, gender, loading and error use remember and
    // start empty again after recreation.
    val signupSourceState = rememberSaveable { mutableStateOf<String?>(null) }
    var signupSource by signupSourceState
    val signupDetailState = rememberSaveable { mutableStateOf("") }
    var signupDetail by signupDetailState
    // Starts from SignupSourceOption.DEFAULTS so the chips can render before the repository
    // answers; this list is not saved, so after recreation it shows the defaults until the fetch
    // below runs again.
    var sourceOptions by remember { mutableStateOf(SignupSourceOption.DEFAULTS) }
    // Recomputed on every recomposition; it is null both when no source is chosen and when the
    // chosen key is not in the current list, and either case hides the detail field.
    val currentOption = sourceOptions.find { it.key == signupSource }
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val nameFocusRequester = remember { FocusRequester() }

    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once per entry into composition; the default color is applied only
    // when no local theme choice exists, so a saved choice is never overwritten.
    LaunchedEffect(Unit) {
        if (!ThemeStore.hasLocalThemeSelection()) {
            ThemeStore.applyDefaultColor()
        }
        nameFocusRequester.requestFocus()
    }

    // On failure, or on an empty list, the defaults stay in place. When a non-empty list arrives
    // and the current key, for example one restored by rememberSaveable, is not in it, the
    // selection is cleared so currentOption and the extra fields do not refer to a missing option.
    LaunchedEffect(Unit) {
        val result = authRepository.signupSources()
        result.onSuccess { options ->
            if (options.isNotEmpty()) {
                sourceOptions = options
                if (options.none { it.key == signupSource }) {
                    signupSource = null
                }
            }
        }
    }

    // Example: name "Li", password "abcd1234" (8 characters) and gender "U" enable the button; a
    // 7-character password, a name of only spaces or no gender disables it.
    val isSignupEnabled =
        name.isNotBlank() &&
            password.length >= 8 &&
            gender != null

    // The column below is padded at the bottom by this animated keyboard height, so the last
    // fields are not hidden behind the keyboard and can be scrolled into view.
    val imeHeight by rememberAnimatedImeHeight()
    // Kept outside the chip row so the row keeps its horizontal offset across recompositions.
    val sourceListScrollState = rememberScrollState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Modifier order matters here: the keyboard padding comes before verticalScroll and
        // shrinks the visible area, while the padding after it belongs to the scrolled content and
        // scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = imeHeight)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(80.dp))
            Text(
                text = "请问该怎么称呼你？",
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(bottom = 8.dp),
                fontFamily = wqyMicrohei
            )
            Text(
                text = "设置你在 53Hz 的昵称和身份，头像不着急",
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 28.dp),
                fontFamily = wqyMicrohei
            )

            // Name
            NextTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = "名字",
                modifier = Modifier.focusRequester(nameFocusRequester),
                leadingIcon = { Icon(Icons.Default.Person, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
                textColor = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Gender Selection
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The codes "M", "F" and "U" are the values submitSignup receives through
                // genderState; tapping a tile replaces any earlier choice, and there is no way to
                // return to null.
                GenderOption(
                    text = "♂ 男生",
                    selected = gender == "M",
                    color = MaleColor,
                    onClick = { gender = "M" },
                    modifier = Modifier.weight(1f)
                )
                GenderOption(
                    text = "♀ 女生",
                    selected = gender == "F",
                    color = FemaleColor,
                    onClick = { gender = "F" },
                    modifier = Modifier.weight(1f)
                )
                GenderOption(
                    text = "保密",
                    selected = gender == "U",
                    color = ThemeRed,
                    onClick = { gender = "U" },
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Password
            NextTextField(
                value = password,
                onValueChange = { password = it },
                placeholder = "设置密码 (8-20位)",
                leadingIcon = { Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next
                ),
                textColor = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "你从哪里知道 53Hz？（可选）",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = wqyMicrohei
            )

            Spacer(modifier = Modifier.height(6.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(sourceListScrollState)
                    .selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // All chips sit in one selectableGroup with Role.RadioButton, so accessibility
                // services announce them as a single radio group.
                sourceOptions.forEach { option ->
                    val selected = signupSource == option.key
                    // The outer Box gives each chip a 48dp minimum touch target while the visible
                    // pill inside stays smaller. Tapping the chip that is already selected sets
                    // the source back to null, unlike the gender tiles.
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .widthIn(min = 48.dp)
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = {
                                    signupSource = if (selected) null else option.key
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Clip, then background, then padding: the fill takes the rounded shape
                        // and the padding falls inside the pill, so the label sits 8dp from its
                        // edges.
                        Text(
                            text = option.label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (selected) {
                                        ThemeRed.copy(alpha = 0.12f)
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f)
                                    }
                                )
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            color = if (selected) {
                                ThemeRed
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontFamily = wqyMicrohei,
                            fontSize = 13.sp,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }

            // Shown only when the chosen option allows detail. Input is cut to 200 characters as
            // it is typed, so pasting 250 keeps the first 200, and the placeholder falls back to
            // the built-in text when the option gives none.
            if (currentOption?.allowDetail == true) {
                Spacer(modifier = Modifier.height(6.dp))
                NextTextField(
                    value = signupDetail,
                    onValueChange = { signupDetail = it.take(200) },
                    placeholder = currentOption.detailPlaceholder ?: "简单说说（可不填）",
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Next
                    ),
                    textColor = MaterialTheme.colorScheme.onSurface
                )
            }

            // Invite Code (optional)
            if (signupSource != null) {
                Spacer(modifier = Modifier.height(6.dp))
                // Appears only once a source is chosen, and input is uppercased as it is typed, so
                // "ab12" is stored as "AB12". Clearing the source hides the field but leaves
                // inviteCode as it was.
                NextTextField(
                    value = inviteCode,
                    onValueChange = { inviteCode = it.uppercase() },
                    placeholder = "邀请码 (可选)",
                    leadingIcon = { Icon(Icons.Default.Redeem, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Done
                    ),
                    textColor = MaterialTheme.colorScheme.onSurface
                )
            }

            // errorMessage is written by submitSignup through errorMessageState; the null check
            // here is what lets the !! below read it.
            if (errorMessage != null) {
                Text(
                    text = errorMessage!!,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 16.dp)
                )
            }

            Spacer(modifier = Modifier.height(28.dp))

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd
            ) {
                // onClick repeats the isSignupEnabled rules, so a click that lands while the
                // button still looks enabled cannot start a submit with invalid input.
                // currentOption is passed as the value it had at click time, not as a state
                // holder.
                NextButton(
                    text = "完成注册",
                    onClick = {
                        if (name.isNotBlank() && password.length >= 8 && gender != null) {
                            // Loading is set before the coroutine starts, so the button shows
                            // progress at once, and the old error is cleared so it does not stay
                            // on screen during the new attempt.
                            isLoading = true
                            errorMessage = null
                            // submitSignup clears loading before it handles the result, so the
                            // button is re-enabled on both success and failure.
                            coroutineScope.launch {
                                submitSignup(
                                    authRepository, nameState, genderState, passwordState,
                                    inviteCodeState, signupSourceState, signupDetailState,
                                    currentOption, isLoadingState, onSignupSuccess, errorMessageState
                                )
                            }
                        }
                    },
                    enabled = isSignupEnabled,
                    containerColor = ThemeRed,
                    contentColor = Color.White,
                    isLoading = isLoading,
                    fullWidth = false
                )
            }
        }
    }
}

/**
 * Draws a 50dp-high tile whose look depends on selected: when selected, the color fills the
 * background at 0.14 alpha, the border at 0.45 and the label at full strength; otherwise the
 * background is surfaceVariant at 0.42 and the border is transparent, so the tile keeps the same
 * size in both states.
 */
@Composable
fun GenderOption(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    color: Color,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable, so the fill and the touch ripple both stay
    // inside the rounded corners, and the border uses the same 12dp shape so it lines up with
    // them.
    Box(
        modifier = modifier
            .height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) {
                    color.copy(alpha = 0.14f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f)
                }
            )
            .border(
                width = 1.dp,
                color = if (selected) color.copy(alpha = 0.45f) else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge.copy(
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
                textAlign = TextAlign.Center
            ),
            color = if (selected) color else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
