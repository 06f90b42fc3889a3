/*
 * Pairs the texts for cover images with a list of screenshot entries.
 */
package sg.weltevio.next.xhs

data class XhsImagePlan(
    val coverTexts: List<String>,
    val screenshots: List<String>,
)
