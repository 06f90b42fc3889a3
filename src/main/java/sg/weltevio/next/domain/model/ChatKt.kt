/*
 * Helpers for chat models that recognize and rename the product assistant bot, search its aliases,
 * spot unsent outgoing messages and pick a fallback display name.
 */
@file:JvmName("ChatKt")

package sg.weltevio.next.domain.model

const val PRODUCT_ASSISTANT_BOT_ROLE = "product_assistant"

const val PRODUCT_ASSISTANT_DISPLAY_NAME = "小客服"

private val PRODUCT_ASSISTANT_SEARCH_ALIASES = listOf(
    "小客服",
    "小响",
    "官方小客服",
    "53Hz 官方小客服"
)

/**
 * Both acc and botRole must match, so the right role on another account returns false.
 */
fun ChatPeer.isProductAssistant(): Boolean {
    return acc == "a_bot" && botRole == PRODUCT_ASSISTANT_BOT_ROLE
}

// Matches when the trimmed query and an alias contain one another, ignoring case.
fun productAssistantAliasMatches(query: String): Boolean {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return false
    return PRODUCT_ASSISTANT_SEARCH_ALIASES.any { alias ->
        alias.contains(trimmed, ignoreCase = true) || trimmed.contains(alias, ignoreCase = true)
    }
}

fun ChatPeer.withProductAssistantDisplayName(): ChatPeer {
    return copy(
        name = PRODUCT_ASSISTANT_DISPLAY_NAME,
        remark = null
    )
}

/**
 * Only the owner's messages qualify, and a local- id counts even when neither flag is set.
 */
fun Message.isUnsentOutgoingFor(ownerOid: String): Boolean {
    return userOid == ownerOid &&
        (isPending || isFailed || oid.startsWith("local-"))
}

/**
 * A blank remark falls through, so remark " " with name "Ann" gives "Ann".
 */
val ChatUserUpdate.displayName: String
    get() = remark?.takeIf { it.isNotBlank() }
        ?: name?.takeIf { it.isNotBlank() }
        ?: "用户"
