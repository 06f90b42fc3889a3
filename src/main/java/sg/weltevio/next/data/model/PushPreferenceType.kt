package sg.weltevio.next.data.model

/**
 * Push 偏好设置类型
 */
data class PushPreferenceType(
    val type: String,
    val title: String,
    val enabled: Boolean
)
