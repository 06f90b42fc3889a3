/*
 * Turns an "action" message whose payload event is assistant_helpfulness into a helpfulness prompt
 * card, or returns null. Options are read from the payload, keeping only known values and the
 * first option for each value. When no option survives, both enum values are offered with their
 * default labels.
 */
package sg.weltevio.next.domain.model

data class ProductAssistantHelpfulnessCard(
    val eventOid: String,
    val answer: String,
    val question: String,
    val options: List<ProductAssistantHelpfulnessOption>,
    val selectedValue: ProductAssistantHelpfulnessValue?,
    val recordedAt: Long?
) {
    companion object {
        /**
         * Returns null for a non-action type, a missing payload, a different event, or an absent
         * or blank event_oid.
         */
        fun from(message: Message): ProductAssistantHelpfulnessCard? {
            if (message.type != "action") return null
            val payload = message.payload ?: return null
            if (payload.feedbackString("event") != "assistant_helpfulness") return null
            val eventOid = payload.feedbackString("event_oid") ?: return null
            // A missing or non-list options entry becomes empty and so leads to the default set.
            val options = (payload["options"] as? List<*>)
                .orEmpty()
                .mapNotNull { item ->
                    val option = item as? Map<*, *> ?: return@mapNotNull null
                    // Items with an unknown value are dropped. A blank or missing label falls back
                    // to defaultLabel.
                    val value = ProductAssistantHelpfulnessValue.from(option["value"]?.toString())
                        ?: return@mapNotNull null
                    ProductAssistantHelpfulnessOption(
                        value = value,
                        label = option["label"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                            ?: value.defaultLabel
                    )
                }
                .distinctBy { it.value }
                .ifEmpty {
                    // For example, [{value:"HELPFUL"}, {value:"maybe"}] yields one HELPFUL option,
                    // while [{value:"maybe"}] yields both defaults.
                    ProductAssistantHelpfulnessValue.entries.map {
                        ProductAssistantHelpfulnessOption(it, it.defaultLabel)
                    }
                }
            // An unknown selected_value leaves selectedValue null. recorded_at may be a number or
            // a numeric string.
            return ProductAssistantHelpfulnessCard(
                eventOid = eventOid,
                answer = (message.text ?: "").trim(),
                question = payload.feedbackString("question") ?: "这个回答有帮助吗？",
                options = options,
                selectedValue = ProductAssistantHelpfulnessValue.from(payload.feedbackString("selected_value")),
                recordedAt = payload.feedbackLong("recorded_at")
            )
        }
    }
}
