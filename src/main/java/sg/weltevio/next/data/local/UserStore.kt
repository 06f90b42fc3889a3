/*
 * Keeps the signed-in account, its auth token, device and push identifiers and a few app settings
 * in one Preferences DataStore, exposing each as a Flow and changing them through suspend edits.
 * An in-memory user copy and a ProMembershipCache are kept in step with the writes, and with each
 * emission of the user flow while it is collected. This lets synchronous callers read cachedUser
 * and the ad decision without suspending. A session is the stored owner oid paired with the token,
 * and conditional writes compare against that pair so that data for a replaced login is dropped.
 */
package sg.weltevio.next.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.google.gson.Gson

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

import sg.weltevio.next.domain.model.User

/** The app-wide preferences file behind [UserStore]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_store")

class UserStore(
    private val context: Context,
) {
    // Starts null and is filled only by a save or by a collected user emission, so cachedUser
    // stays null after process start until one of those happens.
    private val userMemoryCache = MutableStateFlow<User?>(null)
    private val proMembershipCache = ProMembershipCache(context)
    private val storeFlavorResolver = StoreFlavorResolver(context)

    val authToken: Flow<String?> = context.dataStore.data.map { it[KEY_TOKEN] }
    val userStatus: Flow<String?> = context.dataStore.data.map { it[KEY_USER_STATUS] }
    val userOid: Flow<String?> = context.dataStore.data.map { it[KEY_USER_OID] }
    val session: Flow<UserSession?> =
        context.dataStore.data.map { preferences ->
            val ownerOid = preferences[KEY_USER_OID]
            val token = preferences[KEY_TOKEN]
            // Both parts must be non-blank. A temp token saved with a null oid, for example,
            // yields no session.
            if (ownerOid.isNullOrBlank() || token.isNullOrBlank()) {
                null
            } else {
                UserSession(userOid = ownerOid, token = token)
            }
        }
    val deviceId: Flow<String?> = context.dataStore.data.map { it[KEY_DEVICE_ID] }
    val user: Flow<User?> =
        context.dataStore.data
            .map { preferences ->
                preferences[KEY_USER_JSON]?.let {
                    // Stored JSON that Gson cannot parse emits null instead of failing the flow.
                    try {
                        Gson().fromJson(it, User::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
            }
            .onEach { user ->
                userMemoryCache.value = user
                // A null user clears the memory copy but leaves the membership cache as it was.
                user?.let(proMembershipCache::update)
            }
    val lastUpdateCheckTime: Flow<Long?> = context.dataStore.data.map { it[KEY_LAST_UPDATE_CHECK_TIME] }
    val youthModeEnabled: Flow<Boolean> = context.dataStore.data.map { it[KEY_YOUTH_MODE_ENABLED] == true }

    val cachedUser: User?
        get() = userMemoryCache.value

    fun shouldSuppressAdsForMembership(): Boolean {
        return proMembershipCache.shouldSuppressAds()
    }

    val storeFlavor: String
        get() = storeFlavorResolver.getCurrent()

    suspend fun saveAuth(
        token: String,
        user: User,
    ) {
        // Both caches are updated before the edit runs, so cachedUser already shows this user even
        // if the write then throws.
        userMemoryCache.value = user
        proMembershipCache.update(user)
        context.dataStore.edit { preferences ->
            preferences[KEY_TOKEN] = token
            preferences[KEY_USER_OID] = user.oid
            preferences[KEY_USER_JSON] = Gson().toJson(user)
            // This marks a full login, unlike the "pending" status written by saveTempToken.
            preferences[KEY_USER_STATUS] = "active"
        }
    }

    suspend fun saveUser(user: User) {
        userMemoryCache.value = user
        proMembershipCache.update(user)
        context.dataStore.edit { preferences ->
            preferences[KEY_USER_JSON] = Gson().toJson(user)
        }
    }

    suspend fun decrementPendingRequests() {
        // The read, decrement and write happen in one edit, so no other edit can land between
        // reading the JSON and writing it back. A count of 0 stays 0 rather than becoming -1. A
        // missing or unparsable JSON leaves everything unchanged.
        context.dataStore.edit { preferences ->
            val json = preferences[KEY_USER_JSON] ?: return@edit
            val user = runCatching { Gson().fromJson(json, User::class.java) }.getOrNull() ?: return@edit
            val updated = user.copy(pendingRequests = (user.pendingRequests - 1).coerceAtLeast(0))
            userMemoryCache.value = updated
            proMembershipCache.update(updated)
            preferences[KEY_USER_JSON] = Gson().toJson(updated)
        }
    }

    // Persists only while the stored owner and token still match; the memory cache
    // is refreshed only if the session is still the same afterwards.
    suspend fun saveUserIfCurrent(
        user: User,
        expectedToken: String,
    ): Boolean {
        var saved = false
        // The owner and token check shares one edit with the write. A concurrent saveTempToken or
        // clear therefore cannot slip in between the check and the write.
        context.dataStore.edit { preferences ->
            if (
                preferences[KEY_USER_OID] != user.oid ||
                preferences[KEY_TOKEN] != expectedToken
            ) {
                return@edit
            }
            preferences[KEY_USER_JSON] = Gson().toJson(user)
            saved = true
        }
        if (!saved) return false
        // The session is read again because another edit may have replaced it after this one
        // committed. In that case the file keeps the write, but the caches are not touched.
        val currentSession = session.first()
        if (currentSession == UserSession(userOid = user.oid, token = expectedToken)) {
            userMemoryCache.value = user
            proMembershipCache.update(user)
        }
        return true
    }

    internal suspend fun authTokenForOwner(ownerOid: String): String? {
        val preferences = context.dataStore.data.first()
        val token = preferences[KEY_TOKEN]
        // A blank token, or one stored for a different owner, gives null.
        return token?.takeIf {
            it.isNotBlank() && preferences[KEY_USER_OID] == ownerOid
        }
    }

    suspend fun saveTempToken(
        token: String,
        oid: String?,
    ) {
        // The token no longer belongs to a known full user, so the cached and stored user data are
        // dropped along with the membership state.
        userMemoryCache.value = null
        proMembershipCache.clear()
        context.dataStore.edit { preferences ->
            preferences[KEY_TOKEN] = token
            preferences[KEY_USER_STATUS] = "pending"
            if (oid != null) {
                preferences[KEY_USER_OID] = oid
            } else {
                // Removing the oid keeps an earlier owner from pairing with the new token. The
                // session stays null until saveAuth runs.
                preferences.remove(KEY_USER_OID)
            }
            preferences.remove(KEY_USER_JSON)
        }
    }

    suspend fun saveLastUpdateCheckTime(time: Long) {
        context.dataStore.edit { preferences ->
            preferences[KEY_LAST_UPDATE_CHECK_TIME] = time
        }
    }

    suspend fun saveDeviceId(id: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_DEVICE_ID] = id
        }
    }

    suspend fun savePushToken(
        brand: String,
        token: String,
    ) {
        context.dataStore.edit { preferences ->
            preferences[pushTokenKey(brand)] = token
        }
    }

    suspend fun saveYouthModeEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_YOUTH_MODE_ENABLED] = enabled
        }
    }

    suspend fun getPushToken(brand: String): String? {
        // Only one snapshot is read, so later changes to the token are not observed.
        return context.dataStore.data.map { it[pushTokenKey(brand)] }.first()
    }

    suspend fun clear() {
        userMemoryCache.value = null
        proMembershipCache.clear()
        context.dataStore.edit { preferences ->
            // The youth mode setting survives clearing the stored account data.
            val youthModeEnabled = preferences[KEY_YOUTH_MODE_ENABLED] == true
            // If youth mode was never set, it is written back as an explicit false.
            preferences.clear()
            preferences[KEY_YOUTH_MODE_ENABLED] = youthModeEnabled
        }
    }

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_USER_OID = stringPreferencesKey("user_oid")
        private val KEY_USER_JSON = stringPreferencesKey("user_json")
        private val KEY_USER_STATUS = stringPreferencesKey("user_status")
        private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        private val KEY_LAST_UPDATE_CHECK_TIME = longPreferencesKey("last_update_check_time")
        private val KEY_YOUTH_MODE_ENABLED = booleanPreferencesKey("youth_mode_enabled")

        /**
         * Each brand gets its own key, so brand "a" is stored under "push_token_a", and tokens for
         * different brands never overwrite each other.
         */
        private fun pushTokenKey(brand: String) = stringPreferencesKey("push_token_$brand")
    }
}
