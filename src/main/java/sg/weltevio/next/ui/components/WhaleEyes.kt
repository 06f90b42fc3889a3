package sg.weltevio.next.ui.components

/**
 * One value can serve both eyes, or one side through WhaleMood.eyesL/eyesR.
 */
enum class WhaleEyes {
    /** 正常睁眼。 */
    OPEN,
    /** 睁大眼睛。 */
    WIDE,
    /** 眨眼。 */
    BLINK,
    /** 闭眼。 */
    CLOSED,
    /** 弯弯的笑眼。 */
    HAPPY,
    /** 眯眼笑。 */
    TIGHT,
}
