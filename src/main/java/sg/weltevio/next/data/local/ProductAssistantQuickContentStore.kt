/*
 * Persists one ProductAssistantQuickContent per environment and owner in private shared
 * preferences as Gson JSON, keyed by assistantQuickContentKey. save normalizes the questions and
 * overwrites that single entry. load reads it back and returns it only when owner, environment and
 * chat all match, so saving for a second chat replaces the first chat's cache.
 */
package sg.weltevio.next.data.local

import android.content.Context
import com.google.gson.Gson
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto
import sg.weltevio.next.data.model.normalizeProductAssistantSuggestedQuestions

class ProductAssistantQuickContentStore(
    context: Context,
    private val environment: String = NetworkModule.BASE_URL
) {
    private val prefs = context.getSharedPreferences("assistant_quick_content_v1", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(ownerOid: String, chatOid: String): ProductAssistantQuickContent? {
        return runCatching {
            // Parse or preference failures are caught by runCatching and yield null. Questions are
            // normalized again on read, so returned entries take the same form save produces.
            if (ownerOid.isBlank() || chatOid.isBlank()) return null
            val raw = prefs.getString(assistantQuickContentKey(environment, ownerOid), null) ?: return null
            val cached = gson.fromJson(raw, ProductAssistantQuickContent::class.java) ?: return null
            cached.takeIf {
                it.ownerOid == ownerOid &&
                    it.environment == environment &&
                    it.chatOid == chatOid
            }?.copy(questions = normalizeProductAssistantSuggestedQuestions(cached.questions))
        }.getOrNull()
    }

    fun save(
        ownerOid: String,
        chatOid: String,
        enabled: Boolean,
        questions: List<ProductAssistantSuggestedQuestionDto>
    ) {
        // Blank ids are dropped rather than stored, which matches load returning null for blank
        // ids.
        if (ownerOid.isBlank() || chatOid.isBlank()) return
        val cached = ProductAssistantQuickContent(
            ownerOid = ownerOid,
            environment = environment,
            chatOid = chatOid,
            nextStepEnabled = enabled,
            questions = normalizeProductAssistantSuggestedQuestions(questions)
        )
        prefs.edit()
            .putString(assistantQuickContentKey(environment, ownerOid), gson.toJson(cached))
            .apply()
    }
}
