/*
 * Names the resource type strings and maps each one to a Chinese display name and counting unit;
 * an unknown type returns its raw string, or the generic unit.
 */
package sg.weltevio.next.domain.model

object ResourceTypes {
    const val CHAT_ORIGINAL = "CHAT_ORIGINAL"
    const val VOICE_MESSAGE = "VOICE_MESSAGE"
    const val PULL = "PULL"
    const val ECHO_REFILL = "ECHO_REFILL"

    fun displayName(resourceType: String): String = when (resourceType) {
        CHAT_ORIGINAL -> "聊天原图"
        VOICE_MESSAGE -> "语音"
        PULL -> "拉一拉"
        ECHO_REFILL -> "同频续杯"
        else -> resourceType
    }

    fun unitLabel(resourceType: String): String = when (resourceType) {
        VOICE_MESSAGE -> "条"
        CHAT_ORIGINAL -> "张"
        else -> "次"
    }
}
