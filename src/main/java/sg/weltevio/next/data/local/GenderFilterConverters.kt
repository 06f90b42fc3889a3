/*
 * Room converters that store GenderFilter as its apiValue string and map a null filter to NONE's
 * value.
 */
package sg.weltevio.next.data.local

import androidx.room.TypeConverter
import sg.weltevio.next.domain.model.GenderFilter

class GenderFilterConverters {
    @TypeConverter
    fun fromGenderFilter(value: GenderFilter?): String = (value ?: GenderFilter.NONE).apiValue

    @TypeConverter
    fun toGenderFilter(value: String?): GenderFilter = GenderFilter.fromApi(value)
}
