package sg.weltevio.next.ui.components

/** 招呼按钮此刻的状态——见 [chatOpenerGreetButton]。 */
enum class ChatOpenerGreetButton {
    /** 放一条招呼语。 */
    GREET,

    /** 换一句：把输入框里的换掉。 */
    ANOTHER,

    /** 不出现。 */
    HIDDEN,
}
