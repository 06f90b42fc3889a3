/*
 * Groups the title, hook, transition, feeling, feature and tag lists kept together as one pool.
 */
package sg.weltevio.next.xhs

internal class ListPool(
    val titles: List<String>,
    val hooks: List<String>,
    val transitions: List<String>,
    val feelings: List<String>,
    val features: List<XhsFeature>,
    val coreTags: List<String>,
    val extraTags: List<String>,
)
