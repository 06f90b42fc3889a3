/*
 * Groups story flavors with the core and extra tags shared across all of them.
 */
package sg.weltevio.next.xhs

internal class StoryPool(
    val flavors: List<StoryFlavor>,
    val coreTags: List<String>,
    val extraTags: List<String>,
) {
    /**
     * Wraps the four text lists into a single StoryFlavor, so flavors has exactly one entry.
     */
    constructor(
        titles: List<String>,
        openings: List<String>,
        middles: List<String>,
        kickers: List<String>,
        coreTags: List<String>,
        extraTags: List<String>,
    ) : this(
        flavors = listOf(
            StoryFlavor(
                titles = titles,
                openings = openings,
                middles = middles,
                kickers = kickers,
            ),
        ),
        coreTags = coreTags,
        extraTags = extraTags,
    )
}
