/*
 * Error code and message plus optional domain-layer placement settings, null unless supplied.
 */
package sg.weltevio.next.data.model

import sg.weltevio.next.domain.model.AdPlacementsConfig

data class AdsConfigResponse(
    val error: Int,
    val msg: String,
    val placements: AdPlacementsConfig? = null
)
