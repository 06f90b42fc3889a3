/*
 * Carries optional storefront invitation text; each field is nullable and defaults to null.
 */
package sg.weltevio.next.data.model

data class StorefrontInvitationDto(
    val title: String? = null,
    val description: String? = null,
    val cta: String? = null,
)
