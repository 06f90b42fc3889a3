/*
 * Holds a shared text constant and derives a per-session key: SHA-256 over the user oid and token
 * joined by a NUL character, encoded as 64 lowercase hex characters.
 */
@file:JvmName("NextStepBetaSendRegistryKt")

package sg.weltevio.next.data.repository

import java.security.MessageDigest

import sg.weltevio.next.data.local.UserSession

internal const val NEXT_STEP_BETA_TEXT = "我要参与内测"

internal fun nextStepSessionKey(session: UserSession): String {
    val digest = MessageDigest.getInstance("SHA-256")
    return digest
        .digest("${session.userOid}\u0000${session.token}".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
