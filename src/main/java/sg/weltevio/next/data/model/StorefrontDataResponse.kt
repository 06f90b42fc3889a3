/*
 * Pairs an error code and message with an optional storefront.
 */
package sg.weltevio.next.data.model

data class StorefrontDataResponse(
    val error: Int,
    val msg: String,
    val storefront: StorefrontDto?,
)
