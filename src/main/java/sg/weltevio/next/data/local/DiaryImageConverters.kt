/*
 * Lets Room store a DiaryImage list as Gson JSON text; a null list is written as "[]", and null or
 * blank text reads back as an empty list.
 */
package sg.weltevio.next.data.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import sg.weltevio.next.domain.model.DiaryImage

class DiaryImageConverters {
    private val gson = Gson()

    @TypeConverter
    fun fromDiaryImages(images: List<DiaryImage>?): String = gson.toJson(images ?: emptyList<DiaryImage>())

    @TypeConverter
    fun toDiaryImages(value: String?): List<DiaryImage> {
        if (value.isNullOrBlank()) return emptyList()
        val type = object : TypeToken<List<DiaryImage>>() {}.type
        return gson.fromJson(value, type)
    }
}
