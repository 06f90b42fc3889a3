/*
 * Gift catalog response with an error code, a message and a catalog that may be null.
 */
package sg.weltevio.next.data.model

data class GiftCatalogDataResponse(
    val error: Int,
    val msg: String,
    val catalog: GiftCatalogDto? = null
)
