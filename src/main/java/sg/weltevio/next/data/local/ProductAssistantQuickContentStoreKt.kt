/*
 * Builds the preference key as the lowercase hex SHA-256 of environment and owner joined by a NUL
 * character.
 */
@file:JvmName("ProductAssistantQuickContentStoreKt")

package sg.weltevio.next.data.local

import java.security.MessageDigest

fun assistantQuickContentKey(environment: String, ownerOid: String): String {
    return MessageDigest.getInstance("SHA-256")
        .digest("$environment\u0000$ownerOid".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
