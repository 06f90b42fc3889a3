/*
 * Intro section with a visibility flag defaulting true, optional texts and slides.
 */
package sg.weltevio.next.data.model

data class StorefrontFeatureIntroDto(
    val visible: Boolean = true,
    val title: String? = null,
    val cta: String? = null,
    val brand: String? = null,
    val slides: List<StorefrontFeatureIntroSlideDto> = emptyList(),
)
