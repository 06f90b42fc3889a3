package sg.weltevio.next.data.model

/**
 * 广告事件批量上报请求体：`{ "events": [ ... ] }`
 */
data class AdEventBatchRequest(
    val events: List<AdBatchEventItem>,
)
