/*
 * Room type converters that store an AdDecision column as Gson JSON text and read it back.
 */
package sg.weltevio.next.data.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import sg.weltevio.next.domain.model.AdDecision

class AdDecisionConverters {
    private val gson = Gson()

    @TypeConverter
    fun fromAdDecision(ad: AdDecision?): String? =
        ad?.let { gson.toJson(it) }

    /**
     * Null, empty or blank text reads back as null and is never passed to Gson.
     */
    @TypeConverter
    fun toAdDecision(value: String?): AdDecision? =
        value?.takeIf { it.isNotBlank() }?.let { gson.fromJson(it, AdDecision::class.java) }

}
