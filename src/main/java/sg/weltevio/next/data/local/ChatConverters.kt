/*
 * Converts chat peers, last messages and message payloads to and from JSON text so Room can keep
 * each of them in one column. One shared Gson instance has a nested adapter that writes Dates as
 * epoch-millisecond numbers. That adapter reads Dates back from numbers, from numeric strings or
 * from older formatted date text. The readers replace null fields with defaults, so rebuilt values
 * always hold text and dates.
 */
package sg.weltevio.next.data.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sg.weltevio.next.domain.model.ChatMessage
import sg.weltevio.next.domain.model.ChatPeer

class ChatConverters {
    /**
     * The Date adapter registered here applies to every Date nested inside peers and messages,
     * both on write and on read.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, EpochMillisDateAdapter())
        .create()

    @TypeConverter
    fun fromChatPeer(peer: ChatPeer): String {
        return gson.toJson(peer)
    }

    @TypeConverter
    fun toChatPeer(json: String): ChatPeer {
        val peer = gson.fromJson<ChatPeer>(json, object : TypeToken<ChatPeer>() {}.type)
        // Gson sets fields reflectively, so a key missing from the stored JSON can leave a field
        // null; the copy replaces those nulls with empty strings.
        return peer.copy(
            oid = peer.oid ?: "",
            name = peer.name ?: "",
            gender = peer.gender ?: ""
        )
    }

    @TypeConverter
    fun fromChatMessage(message: ChatMessage?): String? {
        return message?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun toChatMessage(json: String?): ChatMessage? {
        if (json == null) return null
        val message = gson.fromJson<ChatMessage>(json, object : TypeToken<ChatMessage>() {}.type)
            ?: return null
        // Missing fields get defaults: empty strings, a createdAt of Date(0L), and a status of
        // visible.
        return message.copy(
            oid = message.oid ?: "",
            type = message.type ?: "",
            createdAt = message.createdAt ?: Date(0L),
            userOid = message.userOid ?: "",
            status = message.status ?: "visible"
        )
    }

    @TypeConverter
    fun fromMessagePayload(payload: Map<String, Any>?): String? {
        return payload?.let { gson.toJson(it, object : TypeToken<Map<String, Any>>() {}.type) }
    }

    @TypeConverter
    fun toMessagePayload(json: String?): Map<String, Any>? {
        // Gson reads JSON numbers inside an untyped Map as Double, so a payload saved with the
        // value 3 comes back as 3.0.
        return json?.let { gson.fromJson(it, object : TypeToken<Map<String, Any>>() {}.type) }
    }

    private class EpochMillisDateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
        override fun serialize(
            src: Date?,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            return if (src == null) JsonNull.INSTANCE else JsonPrimitive(src.time)
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Date? {
            if (json == null || json.isJsonNull) return null
            if (!json.isJsonPrimitive) return null
            val primitive = json.asJsonPrimitive
            // Numbers are epoch milliseconds, matching serialize: the number 1500 becomes
            // Date(1500).
            if (primitive.isNumber) return Date(primitive.asLong)
            if (primitive.isString) {
                val text = primitive.asString
                // A numeric string such as "1500" is read like the number, and only non-numeric
                // text falls through to the legacy patterns.
                text.toLongOrNull()?.let { return Date(it) }
                return parseLegacyDateString(text)
            }
            return null
        }

        private fun parseLegacyDateString(raw: String): Date? {
            // Turns no-break space characters into plain spaces so the ordinary spaces in the
            // patterns can match them.
            val normalized = raw
                .replace('\u202F', ' ')
                .replace('\u00A0', ' ')
            val formats = arrayOf(
                "MMM d, yyyy, h:mm:ss a",
                "MMM dd, yyyy, h:mm:ss a",
                "MMM d, yyyy h:mm:ss a",
                "MMM dd, yyyy h:mm:ss a"
            )
            for (format in formats) {
                try {
                    // A new parser is made for each attempt, so no formatter is shared between
                    // calls. With leniency off, out-of-range fields throw instead of rolling over,
                    // and text that matches none of the four patterns gives null.
                    val parser = SimpleDateFormat(format, Locale.US)
                    parser.isLenient = false
                    return parser.parse(normalized)
                } catch (_: ParseException) {
                    // Try next format.
                }
            }
            return null
        }
    }
}
