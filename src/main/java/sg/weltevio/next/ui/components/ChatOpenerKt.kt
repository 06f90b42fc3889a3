/*
 * Chooses the greet-button state from the opener case, the trimmed draft and the last greeting
 * inserted.
 */
@file:JvmName("ChatOpenerKt")

package sg.weltevio.next.ui.components

/**
 * 招呼按钮此刻是什么。
 *
 * 判"输入框是不是原样放的招呼"两条路都认：精确比对上一条放入的招呼，或认得招呼语表。
 */
fun chatOpenerGreetButton(
    opener: ChatOpener,
    inputText: String,
    insertedGreeting: String?,
    canPrefill: Boolean,
): ChatOpenerGreetButton {
    val draft = inputText.trim()
    // Blank or whitespace-only input gives GREET even when canPrefill is false. canPrefill only
    // gates the ANOTHER state.
    if (draft.isEmpty()) return ChatOpenerGreetButton.GREET
    if (!canPrefill) return ChatOpenerGreetButton.HIDDEN
    return if (draft == insertedGreeting || opener.isGreeting(draft)) {
        ChatOpenerGreetButton.ANOTHER
    } else {
        ChatOpenerGreetButton.HIDDEN
    }
}
