/*
 * Titled group that keeps its items as untyped Gson JsonElement trees.
 */
package sg.weltevio.next.data.model

import com.google.gson.JsonElement

data class StorefrontFeatureGroupDto(
    val title: String,
    val items: List<JsonElement> = emptyList(),
)
