/*
 * Shared Compose building blocks: a pill-shaped button, a single-line text field, and two modal
 * dialogs, one for app updates and one for server-configured popups. Both dialogs draw the same 16
 * dp rounded surface card and use NextButton for their main action. Each dialog calls onShown
 * through a LaunchedEffect keyed on the data's identity, so it fires once per shown version or
 * popup and not on every recomposition. The text field treats Color.Unspecified as "not supplied"
 * and falls back to MaterialTheme-derived colors.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import sg.weltevio.next.data.model.AppPopupDto
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.ui.theme.Primary
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Width depends on fullWidth: the button either fills its parent or grows from a 120 dp minimum,
 * and the height is fixed at 40 dp either way. While isLoading is true the button is disabled, so
 * repeated taps cannot fire onClick, and a spinner replaces the label.
 */
@Composable
fun NextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: String = "继续",
    containerColor: Color = Primary,
    contentColor: Color = Color.White,
    isLoading: Boolean = false,
    fullWidth: Boolean = true
) {
    // Padding is horizontal only, so the 24 dp spinner fits inside the 40 dp height. When
    // disabled, the content keeps its color at 70% alpha on a LightGray container.
    Button(
        onClick = onClick,
        modifier = (if (fullWidth) modifier.fillMaxWidth() else modifier.widthIn(min = 120.dp))
            .height(40.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = Color.LightGray,
            disabledContentColor = contentColor.copy(alpha = 0.7f)
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 2.dp,
            pressedElevation = 0.dp
        ),
        contentPadding = PaddingValues(horizontal = 24.dp)
    ) {
        // With fullWidth off, the loading state is 24 dp of spinner plus 48 dp of padding, which
        // is 72 dp. The 120 dp minimum still applies, so the button's width does not collapse
        // while loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = contentColor,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = text,
                color = contentColor,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Light,
                    fontFamily = wqyMicrohei
                ),
            )
        }
    }
}

/**
 * Each color parameter defaults to Color.Unspecified. That value means "use the theme" and is
 * resolved below, so callers only pass the colors they want to override.
 */
@Composable
fun NextTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    readOnly: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    cursorColor: Color = Color.Unspecified,
    containerColor: Color = Color.Unspecified,
    textColor: Color = Color.Unspecified,
    placeholderColor: Color = Color.Unspecified,
    trailingIcon: @Composable (() -> Unit)? = null
) {
    // The theme counts as dark when the background luminance is under 0.5. For example, a black
    // background (luminance 0) gives a container of surfaceVariant at 42% alpha. A white one
    // (luminance 1) gives the fixed light grey.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // An explicit containerColor wins in both light and dark themes. The same color is used for
    // the focused, unfocused and disabled states, so the field does not change shade on focus.
    val actualContainerColor = if (containerColor != Color.Unspecified) {
        containerColor
    } else if (isDark) {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f)
    } else {
        Color(0xFFF5F5F5)
    }
    val actualTextColor = if (textColor != Color.Unspecified) {
        textColor
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    val actualPlaceholderColor = if (placeholderColor != Color.Unspecified) {
        placeholderColor
    } else {
        // The placeholder falls back to onSurfaceVariant at 78% alpha and is dimmed further to 70%
        // of that when disabled.
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f)
    }
    val actualCursorColor = if (cursorColor != Color.Unspecified) {
        cursorColor
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // The text and the placeholder are centered when there is no leading icon and start-aligned
    // when there is one. The placeholder fills the field's width so that its alignment applies
    // across the whole field. All indicator colors are transparent, so the field shows no
    // underline, and it keeps at least 56 dp of height.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        readOnly = readOnly,
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            textAlign = if (leadingIcon == null) TextAlign.Center else TextAlign.Start,
            fontFamily = wqyMicrohei
        ),
        placeholder = {
            Text(
                text = placeholder,
                modifier = Modifier.fillMaxWidth(),
                color = actualPlaceholderColor,
                textAlign = if (leadingIcon == null) TextAlign.Center else TextAlign.Start,
                fontFamily = wqyMicrohei
            )
        },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = actualTextColor,
            unfocusedTextColor = actualTextColor,
            disabledTextColor = actualTextColor.copy(alpha = 0.7f),
            focusedContainerColor = actualContainerColor,
            unfocusedContainerColor = actualContainerColor,
            disabledContainerColor = actualContainerColor,
            cursorColor = actualCursorColor,
            focusedPlaceholderColor = actualPlaceholderColor,
            unfocusedPlaceholderColor = actualPlaceholderColor,
            disabledPlaceholderColor = actualPlaceholderColor.copy(alpha = 0.7f),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        )
    )
}

/**
 * forceUpdate makes the dialog impossible to dismiss. Back press and outside clicks are turned
 * off, onDismissRequest ignores the request, and the cancel button is hidden. That leaves onUpdate
 * as the only way out.
 */
@Composable
fun UpdateDialog(
    data: CheckUpdateResponse,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit,
    onShown: () -> Unit = {}
) {
    // Keyed on version, so onShown runs when the dialog first appears and again only if a
    // different version is passed in.
    LaunchedEffect(data.version) { onShown() }
    // The forceUpdate check inside onDismissRequest repeats the DialogProperties flags, so
    // onDismiss cannot be reached through any dismissal request while an update is forced.
    Dialog(
        onDismissRequest = {
            if (!data.forceUpdate) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = !data.forceUpdate,
            dismissOnClickOutside = !data.forceUpdate
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surface,
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(24.dp)
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "发现新版本 ${data.version}",
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    fontFamily = wqyMicrohei
                )
                // The Spacer has no size of its own, and padding(8.dp) pads all sides, so it takes
                // 16 dp of vertical space. The later padding(12.dp) gives 24 dp.
                Spacer(modifier = Modifier.padding(8.dp))
                Text(
                    text = data.description,
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = wqyMicrohei
                )
                Spacer(modifier = Modifier.padding(12.dp))
                NextButton(
                    onClick = onUpdate,
                    text = "立即更新"
                )

                // The cancel button appears only for optional updates and calls the same onDismiss
                // as back press or an outside click.
                if (!data.forceUpdate) {
                    TextButton(onClick = onDismiss) {
                        Text("取消")
                    }
                }
            }
        }
    }
}

/**
 * This dialog can always be dismissed. The confirm button calls onConfirm, while back press,
 * outside clicks and the optional secondary button all call onDismiss.
 */
@Composable
fun AppPopupDialog(
    data: AppPopupDto,
    onShown: () -> Unit = {},
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Keyed on oid, so onShown fires once for each distinct popup rather than on every
    // recomposition.
    LaunchedEffect(data.oid) { onShown() }

    /** 是否为开通引导（ctaAction == "open_pro"） */
    val isOpenPro = data.ctaAction == "open_pro"
    // 按钮文案：优先用 API 配置的，空时按 action 类型给默认值
    val primaryLabel = data.ctaLabel.ifBlank { if (isOpenPro) "立即开通" else "知道了" }

    // Read once and applied to the title, body and secondary label so they share one color.
    val contentColor = MaterialTheme.colorScheme.onSurface

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surface,
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(24.dp)
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = data.title,
                    style = MaterialTheme.typography.titleLarge,
                    color = contentColor,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
                Spacer(modifier = Modifier.padding(8.dp))
                Text(
                    text = data.body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = contentColor,
                    fontFamily = wqyMicrohei
                )
                Spacer(modifier = Modifier.padding(12.dp))
                // primaryLabel uses ctaLabel unless it is blank. For example, a label of "   "
                // counts as blank, so an open_pro popup gets its built-in default instead.
                NextButton(
                    onClick = onConfirm,
                    text = primaryLabel
                )
                // Only the open_pro action shows a secondary button. For other actions the popup
                // has a single button, and it can otherwise be closed only by back press or an
                // outside click.
                if (isOpenPro) {
                    TextButton(onClick = onDismiss) {
                        Text("稍后", color = contentColor, fontFamily = wqyMicrohei)
                    }
                }
            }
        }
    }
}
