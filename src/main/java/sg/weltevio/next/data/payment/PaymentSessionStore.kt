/*
 * Persists pending payment sessions in private SharedPreferences: one JSON string per
 * clientRequestId under "session_id_<id>", plus a string set of all ids. Every public method first
 * runs migrateStoredSessions, directly or through allSessions, which folds two older layouts into
 * this one and deletes their keys. Lookups load every session and usually keep the newest match by
 * createdAtMillis. Removal drops the JSON entries and their ids in one edit. All writes use
 * apply(), so they are visible to later reads at once while disk writes happen in the background.
 */
package sg.weltevio.next.data.payment

import android.content.Context

import org.json.JSONObject

class PaymentSessionStore(context: Context) : PaymentSessionStorage {
    /**
     * Uses the application context so the store does not keep a shorter-lived context alive.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun save(session: PendingPaymentSession) {
        // Migration runs first so the id set read next already holds any migrated sessions before
        // it is written back.
        migrateStoredSessions()
        val sessionIds = sessionIds()
        // Saving an existing clientRequestId again overwrites its JSON and leaves the set
        // unchanged.
        sessionIds += session.clientRequestId
        preferences.edit()
            .putString(sessionIdKey(session.clientRequestId), session.toJson().toString())
            .putStringSet(KEY_SESSION_IDS, sessionIds)
            .apply()
    }

    /**
     * Prefers the newest session with a non-blank appId and falls back to the newest overall.
     * Example: A(appId "x", 100) and B(appId null, 200) returns A. It returns null when nothing is
     * stored.
     */
    override fun get(): PendingPaymentSession? {
        val sessions = allSessions()
        return sessions
            .filter { !it.appId.isNullOrBlank() }
            .maxByOrNull { it.createdAtMillis }
            ?: sessions.maxByOrNull { it.createdAtMillis }
    }

    /**
     * Searches every stored session, not only the one get() would pick.
     */
    override fun getForStorefront(storefrontCode: String): PendingPaymentSession? {
        return allSessions()
            .filter { it.storefrontCode == storefrontCode }
            .maxByOrNull { it.createdAtMillis }
    }

    override fun getForProduct(storefrontCode: String, sku: String): PendingPaymentSession? {
        return allSessions()
            .filter { it.storefrontCode == storefrontCode && it.sku == sku }
            .maxByOrNull { it.createdAtMillis }
    }

    override fun getForSelfProduct(storefrontCode: String, sku: String): PendingPaymentSession? {
        return allSessions()
            .filter { it.storefrontCode == storefrontCode && it.sku == sku && it.purchaseMode == "SELF" }
            .maxByOrNull { it.createdAtMillis }
    }

    override fun getByOrder(orderOid: String): PendingPaymentSession? {
        // Unlike the other lookups, this returns the first match in id-set iteration order rather
        // than the newest.
        return allSessions().firstOrNull { it.orderOid == orderOid }
    }

    override fun getForGiftChat(chatOid: String): PendingPaymentSession? {
        return allSessions()
            .filter { it.purchaseMode == "GIFT" && it.chatOid == chatOid }
            .maxByOrNull { it.createdAtMillis }
    }

    override fun clearAttempt(clientRequestId: String) {
        migrateStoredSessions()
        removeSessions(setOf(clientRequestId))
    }

    override fun clear(orderOid: String?, storefrontCode: String?) {
        migrateStoredSessions()
        val clientRequestIds = allSessions()
            .filter { session ->
                when {
                    orderOid != null -> session.orderOid == orderOid
                    storefrontCode != null -> session.storefrontCode == storefrontCode
                    else -> true
                }
            }
            .mapTo(linkedSetOf()) { it.clientRequestId }
        // Skips creating an editor when nothing matched.
        if (clientRequestIds.isNotEmpty()) {
            removeSessions(clientRequestIds)
        }
    }

    private fun allSessions(): List<PendingPaymentSession> {
        migrateStoredSessions()
        // Ids whose entry is missing or fails to parse are skipped but stay in the id set.
        return sessionIds().mapNotNull { clientRequestId ->
            readSessionById(clientRequestId)
        }
    }

    private fun readSessionById(clientRequestId: String): PendingPaymentSession? {
        val raw = preferences.getString(sessionIdKey(clientRequestId), null) ?: return null
        return parseSession(raw)
    }

    private fun parseSession(raw: String): PendingPaymentSession? {
        return runCatching {
            val json = JSONObject(raw)
            // getString and getLong throw when storefront_code, sku, client_request_id or
            // created_at is absent; runCatching turns that into null.
            PendingPaymentSession(
                orderOid = json.nullableString(KEY_ORDER_OID),
                appId = json.nullableString(KEY_APP_ID),
                storefrontCode = json.getString(KEY_STOREFRONT_CODE),
                sku = json.getString(KEY_SKU),
                clientRequestId = json.getString(KEY_CLIENT_REQUEST_ID),
                createdAtMillis = json.getLong(KEY_CREATED_AT),
                purchaseMode = json.optString(KEY_PURCHASE_MODE, "SELF").ifBlank { "SELF" },
                chatOid = json.nullableString(KEY_CHAT_OID),
            )
        }.getOrNull()
    }

    private fun sessionIds(): MutableSet<String> {
        // Returns a copy because the set from getStringSet must not be modified in place; callers
        // edit the copy and write it back.
        return preferences.getStringSet(KEY_SESSION_IDS, emptySet()).orEmpty().toMutableSet()
    }

    /**
     * Locks on this store instance so two threads in the same object cannot migrate the same
     * legacy data at once.
     */
    @Synchronized
    private fun migrateStoredSessions() {
        val sessions = mutableListOf<PendingPaymentSession>()
        // First legacy layout: a single session stored in flat top-level keys. It is migrated only
        // if storefront code, sku and request id are all present. A missing created_at becomes 0,
        // so that session sorts as oldest.
        val legacyStorefrontCode = preferences.getString(KEY_STOREFRONT_CODE, null)
        val legacySku = preferences.getString(KEY_SKU, null)
        val legacyClientRequestId = preferences.getString(KEY_CLIENT_REQUEST_ID, null)
        if (legacyStorefrontCode != null && legacySku != null && legacyClientRequestId != null) {
            sessions += PendingPaymentSession(
                orderOid = preferences.getString(KEY_ORDER_OID, null),
                appId = preferences.getString(KEY_APP_ID, null),
                storefrontCode = legacyStorefrontCode,
                sku = legacySku,
                clientRequestId = legacyClientRequestId,
                createdAtMillis = preferences.getLong(KEY_CREATED_AT, 0L),
            )
        }

        // Second legacy layout: a set of storefront codes, each with its JSON under
        // "session_<code>". Entries that are absent or unparseable are dropped.
        val legacyStorefronts = preferences.getStringSet(KEY_SESSION_STOREFRONTS, emptySet()).orEmpty()
        legacyStorefronts.forEach { storefrontCode ->
            val raw = preferences.getString(legacySessionKey(storefrontCode), null) ?: return@forEach
            parseSession(raw)?.let { sessions += it }
        }

        // With no legacy data, normal calls return here after only reads.
        if (sessions.isEmpty() && legacyStorefronts.isEmpty()) return

        val sessionIds = sessionIds()
        sessionIds += sessions.map { it.clientRequestId }
        // One editor carries the new entries, the merged id set and the removal of old keys, so
        // they are applied together.
        val editor = preferences.edit()
        sessions.forEach { session ->
            editor.putString(sessionIdKey(session.clientRequestId), session.toJson().toString())
        }
        editor.putStringSet(KEY_SESSION_IDS, sessionIds)
        legacyStorefronts.forEach { storefrontCode ->
            editor.remove(legacySessionKey(storefrontCode))
        }
        editor.remove(KEY_SESSION_STOREFRONTS)
        // The flat keys are removed even when they were incomplete and nothing was migrated from
        // them.
        editor.remove(KEY_ORDER_OID)
        editor.remove(KEY_APP_ID)
        editor.remove(KEY_STOREFRONT_CODE)
        editor.remove(KEY_SKU)
        editor.remove(KEY_CLIENT_REQUEST_ID)
        editor.remove(KEY_CREATED_AT)
        editor.apply()
    }

    private fun removeSessions(clientRequestIds: Set<String>) {
        val sessionIds = sessionIds()
        sessionIds.removeAll(clientRequestIds)
        val editor = preferences.edit()
        // Ids that were never stored are removed without effect.
        clientRequestIds.forEach { editor.remove(sessionIdKey(it)) }
        editor.putStringSet(KEY_SESSION_IDS, sessionIds)
        editor.apply()
    }

    private fun PendingPaymentSession.toJson(): JSONObject {
        return JSONObject().apply {
            // org.json drops a key whose value is null, so absent optional fields are omitted
            // rather than written as JSON null.
            put(KEY_ORDER_OID, orderOid)
            put(KEY_APP_ID, appId)
            put(KEY_STOREFRONT_CODE, storefrontCode)
            put(KEY_SKU, sku)
            put(KEY_CLIENT_REQUEST_ID, clientRequestId)
            put(KEY_CREATED_AT, createdAtMillis)
            put(KEY_PURCHASE_MODE, purchaseMode)
            put(KEY_CHAT_OID, chatOid)
        }
    }

    private fun JSONObject.nullableString(key: String): String? {
        // Returns null for a missing key, a JSON null or a blank string, so empty optional fields
        // read back as null.
        if (isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }

    companion object {
        private const val PREFERENCES_NAME = "wechat_payment_session"
        private const val KEY_ORDER_OID = "order_oid"
        private const val KEY_APP_ID = "app_id"
        private const val KEY_STOREFRONT_CODE = "storefront_code"
        private const val KEY_SKU = "sku"
        private const val KEY_CLIENT_REQUEST_ID = "client_request_id"
        private const val KEY_CREATED_AT = "created_at"
        private const val KEY_PURCHASE_MODE = "purchase_mode"
        private const val KEY_CHAT_OID = "chat_oid"
        private const val KEY_SESSION_STOREFRONTS = "session_storefronts"
        /**
         * The id set uses its own key, separate from the legacy storefront set, so the two layouts
         * never share a key.
         */
        private const val KEY_SESSION_IDS = "session_ids_v2"
        private const val LEGACY_SESSION_KEY_PREFIX = "session_"
        private const val SESSION_ID_KEY_PREFIX = "session_id_"

        private fun sessionIdKey(clientRequestId: String): String = "$SESSION_ID_KEY_PREFIX$clientRequestId"

        private fun legacySessionKey(storefrontCode: String): String = "$LEGACY_SESSION_KEY_PREFIX$storefrontCode"
    }
}
