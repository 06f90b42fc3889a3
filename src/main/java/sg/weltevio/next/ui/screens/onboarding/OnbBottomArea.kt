/*
 * Renders the answer area under the onboarding chat. It picks one panel from model.panel and may
 * place a quiz countdown bar above it. Every panel reads from and writes to the same
 * OnboardingChatModel. Typed text goes to model.draft or model.code, and taps call model methods
 * such as choose, chooseColor, chooseMbti, submitDraft, enterTapped and exitTapped. Highlighting
 * comes from model.pickedOptionId and model.agreed. OnbOptions and OnbChip are shared by the
 * option lists, the quick replies above the text field, the code panel's resend links and the MBTI
 * fallback, so all of those taps go through model.choose.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel.InputKind
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel.Option
import sg.weltevio.next.ui.screens.onboarding.OnboardingChatModel.Panel
import sg.weltevio.next.ui.theme.wqyMicrohei

/** 底部作答区：按 [OnboardingChatModel.panel] 换成输入框、验证码、选项、颜色、MBTI 或进入/退出按钮。 */
@Composable
internal fun OnbBottomArea(model: OnboardingChatModel, colors: OnbColors) {
    // animateContentSize smooths the height change when one panel replaces another of a different
    // size.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The clock appears only while quizClock is non-null, and it sits above whatever panel is
        // active.
        if (model.quizClock != null) OnbQuizClock(model, colors)
        when (val panel = model.panel) {
            // With no panel, a 4dp spacer keeps a small gap instead of collapsing the area
            // completely.
            Panel.None -> Spacer(Modifier.height(4.dp))
            is Panel.Input -> OnbInputPanel(model, panel, colors)
            is Panel.Code -> OnbCodePanel(model, panel, colors)
            is Panel.Options -> OnbOptions(model, panel.options, colors)
            Panel.Colors -> OnbColorsPanel(model, colors)
            Panel.Mbti -> OnbMbtiPanel(model, colors)
            // Enter and Exit share the full-width button and differ only in label and model
            // callback.
            Panel.Enter -> OnbWideButton("进入", colors) { model.enterTapped() }
            Panel.Exit -> OnbWideButton("好的，过几年再见", colors) { model.exitTapped() }
        }
    }
}

/** 闪答倒计时条：从满格在 [OnboardingChatModel.quizLimit] 内走空。 */
@Composable
private fun OnbQuizClock(model: OnboardingChatModel, colors: OnbColors) {
    // Keying remember on quizClock creates a fresh Animatable at 1 for each new clock value, so
    // every question starts with a full bar.
    val left = remember(model.quizClock) { Animatable(1f) }
    LaunchedEffect(model.quizClock) {
        // quizLimit is used as a duration in milliseconds with linear easing. For example, a limit
        // of 8000 empties the bar evenly over 8 s and leaves it half full at 4 s. A new quizClock
        // cancels this effect and starts a new one.
        left.animateTo(0f, tween(model.quizLimit.toInt(), easing = LinearEasing))
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colors.hairline),
    ) {
        // The width fraction follows the animation. The colour reads quizExpired separately, so it
        // changes only when the model sets that flag, not when the bar reaches zero.
        Box(
            Modifier
                .fillMaxWidth(left.value)
                .fillMaxHeight()
                .background(if (model.quizExpired) colors.muted else colors.accent),
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OnbOptions(model: OnboardingChatModel, options: List<Option>, colors: OnbColors) {
    // Chips wrap onto new lines, and with Alignment.End each row is pushed to the right edge.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip counts as picked when its id matches model.pickedOptionId, and every tap goes to
        // model.choose.
        options.forEach { option -> OnbChip(option, model.pickedOptionId == option.id, colors) { model.choose(option) } }
    }
}

@Composable
private fun OnbChip(option: Option, picked: Boolean, colors: OnbColors, onClick: () -> Unit) {
    // PRIMARY chips always look filled, the same as a picked chip.
    val filled = picked || option.style == Option.Style.PRIMARY
    val background = when {
        filled -> colors.accent
        // QUIET chips that are not filled get no background, muted text and no border.
        option.style == Option.Style.QUIET -> Color.Transparent
        else -> colors.chip
    }
    val ink = when {
        filled -> colors.onAccent
        option.style == Option.Style.QUIET -> colors.muted
        else -> colors.ink
    }
    // The clip comes before background and clickable, so both the fill and the touch ripple follow
    // the rounded shape. The padding comes after clickable, so the padded area is part of the tap
    // target.
    OnbText(
        option.title,
        15,
        ink,
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(background)
            .then(if (!filled && option.style != Option.Style.QUIET) Modifier.border(0.5.dp, colors.hairline, RoundedCornerShape(20.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        weight = if (filled) FontWeight.Medium else FontWeight.Normal,
    )
}

@Composable
private fun OnbInputPanel(model: OnboardingChatModel, panel: Panel.Input, colors: OnbColors) {
    // Quick replies are drawn above the field only when the panel supplies them, and they go
    // through model.choose like any other option.
    if (panel.quick.isNotEmpty()) OnbOptions(model, panel.quick, colors)
    // Both password kinds mask the drawn text.
    val secret = panel.kind == InputKind.PASSWORD || panel.kind == InputKind.NEW_PASSWORD
    // The trimmed draft is checked by OnboardingChatModel.canSend for this kind, and sending is
    // blocked while the model is busy. The send button's colours and enabled state follow this
    // value.
    val canSend = OnboardingChatModel.canSend(panel.kind, model.draft.trim()) && !model.busy
    Row(verticalAlignment = Alignment.Bottom) {
        // INTRO and DETAIL are the multi-line kinds. OnbField gives them up to six lines and the
        // default keyboard action, while the other kinds get one line and a Send key that calls
        // submitDraft.
        OnbField(
            value = model.draft,
            onValueChange = { model.draft = it },
            placeholder = panel.placeholder ?: onbPlaceholder(panel.kind),
            colors = colors,
            modifier = Modifier.weight(1f),
            keyboardType = when (panel.kind) {
                InputKind.PHONE -> KeyboardType.Phone
                InputKind.PASSWORD, InputKind.NEW_PASSWORD -> KeyboardType.Password
                else -> KeyboardType.Text
            },
            singleLine = panel.kind != InputKind.INTRO && panel.kind != InputKind.DETAIL,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            onDone = { model.submitDraft() },
        )
        Spacer(Modifier.width(8.dp))
        // When canSend is false the tap is ignored and the button is drawn muted.
        OnbText(
            "发送",
            15,
            if (canSend) colors.onAccent else colors.muted,
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(if (canSend) colors.accent else colors.chip)
                .clickable(enabled = canSend) { model.submitDraft() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            weight = FontWeight.Medium,
        )
    }
    // The agreement toggle appears only on the phone step. Whether agreement is required before
    // sending is decided inside the model.
    if (panel.kind == InputKind.PHONE) {
        Row(
            modifier = Modifier.clickable { model.toggleAgreed() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(if (model.agreed) colors.accent else Color.Transparent)
                    .border(1.dp, if (model.agreed) colors.accent else colors.muted, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark is drawn only while agreed is set. Otherwise the circle shows
                // only its muted border.
                if (model.agreed) OnbText("✓", 10, colors.onAccent, weight = FontWeight.Bold)
            }
            Spacer(Modifier.width(6.dp))
            OnbText("我已阅读并同意《用户协议》和《隐私政策》", 12, colors.muted)
        }
    }
}

/**
 * This placeholder is used only when panel.placeholder is null. As a when expression it must cover
 * every InputKind, so a new kind needs a branch here.
 */
private fun onbPlaceholder(kind: InputKind): String = when (kind) {
    InputKind.PHONE -> "输入手机号"
    InputKind.PASSWORD -> "输入密码"
    InputKind.NEW_PASSWORD -> "8–20 位密码"
    InputKind.NAME -> "你的名字"
    InputKind.INTRO -> "写几句介绍自己"
    InputKind.DETAIL -> "比如某个群、某个博主"
    InputKind.INVITE -> "输入邀请码"
}

@Composable
private fun OnbField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    colors: OnbColors,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onDone: () -> Unit = {},
) {
    // When singleLine is true, the field gets maxLines 1 and ImeAction.Send, and onSend calls
    // onDone. Multi-line fields get the default action, so the keyboard never calls onDone for
    // them.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(colors.chip)
            .border(0.5.dp, colors.hairline, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        textStyle = TextStyle(color = colors.ink, fontSize = 15.sp, fontFamily = wqyMicrohei),
        cursorBrush = SolidColor(colors.accent),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 6,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = if (singleLine) ImeAction.Send else ImeAction.Default),
        keyboardActions = KeyboardActions(onSend = { onDone() }),
        decorationBox = { inner ->
            Box {
                // The placeholder and the inner field share one Box, so the hint is drawn at the
                // text's position only while the value is empty.
                if (value.isEmpty()) OnbText(placeholder, 15, colors.muted)
                inner()
            }
        },
    )
}

/** 六格验证码：输满自动发送；输错时左右抖一下；倒计时结束后可重新发送。 */
@Composable
private fun OnbCodePanel(model: OnboardingChatModel, panel: Panel.Code, colors: OnbColors) {
    // The shake Animatable is remembered once, and its value is applied as a horizontal offset in
    // dp.
    val shake = remember { Animatable(0f) }
    LaunchedEffect(model.codeShake) {
        // The effect is keyed on the codeShake counter. A value of 0 skips the first composition,
        // and each later change replays the shake. The keyframes move 0 to -12 by 60 ms, 12 by 140
        // ms, -8 by 220 ms, 6 by 290 ms and back to 0 at 360 ms.
        if (model.codeShake > 0) {
            shake.animateTo(0f, keyframes {
                durationMillis = 360
                -12f at 60
                12f at 140
                -8f at 220
                6f at 290
            })
        }
    }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // This loop updates now once per second. It restarts whenever codeSentAt changes, so the
    // countdown refreshes right after a new code is sent.
    LaunchedEffect(model.codeSentAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Integer division truncates the elapsed time to whole seconds. For example, with a limit of
    // 60 and 12 400 ms elapsed, 12 400 / 1000 = 12 and waitSeconds is 48. After the limit,
    // waitSeconds goes to zero or below, and only its sign is used.
    val waitSeconds = OnboardingChatModel.RESEND_SECONDS - ((now - model.codeSentAt) / 1000).toInt()

    // Edits go to model.codeChanged, which decides what is kept. The boxes below are drawn from
    // model.code alone.
    BasicTextField(
        value = model.code,
        onValueChange = { model.codeChanged(it) },
        modifier = Modifier
            .fillMaxWidth()
            .offset(x = shake.value.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Box i shows the i-th character or nothing. The outlined box is the one at index
                // code.length, the next slot to fill. For example, the code "123" highlights the
                // fourth box, and a full six-digit code highlights none.
                repeat(6) { i ->
                    val digit = model.code.getOrNull(i)?.toString().orEmpty()
                    Box(
                        Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.chip)
                            .border(
                                if (i == model.code.length) 1.5.dp else 0.5.dp,
                                if (i == model.code.length) colors.accent else colors.hairline,
                                RoundedCornerShape(12.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        OnbText(digit, 20, colors.ink, weight = FontWeight.SemiBold)
                    }
                }
            }
        },
    )
    // "resend" is offered only once the wait is over, and "no_code" is always present. Both go to
    // model.choose, followed by any panel quick replies.
    val extra = buildList {
        if (waitSeconds <= 0) add(Option("resend", "重新发送", Option.Style.PRIMARY))
        add(Option("no_code", "收不到验证码？", Option.Style.QUIET))
    }
    // The countdown text replaces the resend option while waitSeconds is positive.
    if (waitSeconds > 0) OnbText("${waitSeconds} 秒后可重新发送", 12, colors.muted)
    OnbOptions(model, extra + panel.quick, colors)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OnbColorsPanel(model: OnboardingChatModel, colors: OnbColors) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each swatch's tap calls chooseColor. The ring is drawn when color.id equals
        // pickedOptionId.
        model.colors.forEach { color ->
            Column(
                modifier = Modifier
                    .width(64.dp)
                    .clickable { model.chooseColor(color) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // onbHex turns color.hex into the fill, with colors.accent passed as its second
                // argument.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(onbHex(color.hex, colors.accent))
                        .then(if (model.pickedOptionId == color.id) Modifier.border(3.dp, colors.ink, CircleShape) else Modifier),
                )
                OnbText(color.name, 12, colors.muted, Modifier.padding(top = 4.dp))
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OnbMbtiPanel(model: OnboardingChatModel, colors: OnbColors) {
    // Rows hold at most four items, and weight(1f) splits each row's width evenly among its items.
    // For example, sixteen types fill four rows of four.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 4,
    ) {
        model.mbtiTypes.forEach { type ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (model.pickedOptionId == type.type) colors.accent else colors.chip)
                    .clickable { model.chooseMbti(type.type) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The MBTI code is compared with the same pickedOptionId used for option ids, so a
                // type and an option share one selection slot.
                val picked = model.pickedOptionId == type.type
                OnbText(type.type, 14, if (picked) colors.onAccent else colors.ink, weight = FontWeight.SemiBold)
                OnbText(type.name, 11, if (picked) colors.onAccent else colors.muted)
            }
        }
    }
    // The fallback "unknown" goes through model.choose, not chooseMbti.
    OnbOptions(model, listOf(Option("unknown", "不知道 / 没测过", Option.Style.QUIET)), colors)
}

@Composable
private fun OnbWideButton(text: String, colors: OnbColors, onClick: () -> Unit) {
    // This button is always enabled and stretches to the full width, with centred text on the
    // accent colour.
    OnbText(
        text,
        16,
        colors.onAccent,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(colors.accent)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        weight = FontWeight.SemiBold,
        align = androidx.compose.ui.text.style.TextAlign.Center,
    )
}
