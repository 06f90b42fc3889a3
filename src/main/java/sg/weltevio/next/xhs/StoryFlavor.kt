/*
 * Bundles the titles, openings, middles and kickers of one story flavor.
 */
package sg.weltevio.next.xhs

internal class StoryFlavor(
    val titles: List<String>,
    val openings: List<String>,
    val middles: List<String>,
    val kickers: List<String>,
)
