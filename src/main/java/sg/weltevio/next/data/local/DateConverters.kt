/*
 * Room uses this pair for Date fields; null maps to null in both directions.
 */
package sg.weltevio.next.data.local

import androidx.room.TypeConverter
import java.util.Date

/** Stores dates as epoch milliseconds. */
class DateConverters {
    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(millis: Long?): Date? = millis?.let(::Date)
}
