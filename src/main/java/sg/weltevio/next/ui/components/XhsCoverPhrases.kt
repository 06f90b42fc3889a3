/*
 * Holds a fixed list of three general-purpose cover phrases.
 */
package sg.weltevio.next.ui.components

/** 通用封面短语。 */
object XhsCoverPhrases {
    val generic: List<String> = listOf(
        "安静、好写、有回应",
        "我的碎碎念小角落",
        "备忘录退役了",
    )
}
