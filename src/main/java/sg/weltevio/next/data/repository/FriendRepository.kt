/*
 * Wraps the friend API calls in Result values and keeps in-memory copies of the friend list and
 * the friend-request list. The two list methods return cold flows. Each flow emits any cached copy
 * first, then fetches the list and stores it as the new cache. Mutating calls clear one or both
 * caches when they succeed, so the next collection fetches again; removeFriend instead filters the
 * cached friend list. All five mutating calls turn a nonzero error code or a thrown exception into
 * Result.failure, and handleFriendRequest also lowers the pending-request count in UserStore for
 * certain actions.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import sg.weltevio.next.data.api.FriendApi
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.FriendRequestItem
import sg.weltevio.next.data.model.HandleFriendRequestRequest
import sg.weltevio.next.data.model.RemoveFriendRequest
import sg.weltevio.next.data.model.RequestFriendByCodeRequest
import sg.weltevio.next.data.model.RequestFriendRequest
import sg.weltevio.next.data.model.SetFriendRemarkRequest
import sg.weltevio.next.data.model.UserDto

/**
 * A null cache means nothing has been fetched yet, which is not the same as an empty list: an
 * empty list is a fetched result and is emitted like any other.
 */
class FriendRepository(
    private val api: FriendApi,
    private val userStore: UserStore,
) {
    /**
     * The caches are Volatile so that a write made on one thread is visible to a later read on
     * another thread.
     */
    @Volatile
    private var friendsCache: List<UserDto>? = null

    @Volatile
    private var friendRequestsCache: List<FriendRequestItem>? = null

    // Emits the cached list first (if any), then the refreshed one; failures are
    // only emitted when there was nothing cached to show.
    fun listFriends(): Flow<Result<List<UserDto>>> = flow {
        // The cache is read once, so this one value decides both the early emit and whether a
        // later failure is shown, even if another call clears the cache meanwhile.
        val cachedFriends = friendsCache
        if (cachedFriends != null) {
            emit(Result.success(cachedFriends))
        }

        try {
            val response = api.listFriends()
            // An error code of 0 means success; any other code is treated as a failure carrying
            // the server's msg.
            if (response.data.error == 0) {
                friendsCache = response.data.friends
                emit(Result.success(response.data.friends))
            } else if (cachedFriends == null) {
                emit(Result.failure(Exception(response.data.msg)))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // With three friends cached, a failed fetch leaves the collector with a single success
            // holding those three. With nothing cached, the collector gets a single failure.
            if (cachedFriends == null) emit(Result.failure(e))
        }
    }

    /**
     * Follows the same cache-then-fetch pattern as listFriends, applied to the friend-request
     * cache.
     */
    fun listFriendRequests(): Flow<Result<List<FriendRequestItem>>> = flow {
        val cachedRequests = friendRequestsCache
        if (cachedRequests != null) {
            emit(Result.success(cachedRequests))
        }

        try {
            val response = api.listFriendRequests()
            if (response.data.error == 0) {
                friendRequestsCache = response.data.requests
                emit(Result.success(response.data.requests))
            } else if (cachedRequests == null) {
                emit(Result.failure(Exception(response.data.msg)))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            if (cachedRequests == null) emit(Result.failure(e))
        }
    }

    suspend fun requestFriendByCode(inviteCode: String): Result<String> {
        return try {
            val response = api.requestFriendByCode(RequestFriendByCodeRequest(inviteCode))
            if (response.data.error == 0) {
                // Both caches are cleared because a new request may change either list. Collectors
                // then emit nothing cached until the next fetch finishes.
                friendsCache = null
                friendRequestsCache = null
                Result.success(response.data.msg)
            } else {
                Result.failure(Exception(response.data.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun requestFriend(targetUserOid: String): Result<String> {
        return try {
            val response = api.requestFriend(RequestFriendRequest(targetUserOid))
            if (response.data.error == 0) {
                friendsCache = null
                friendRequestsCache = null
                Result.success(response.data.msg)
            } else {
                Result.failure(Exception(response.data.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * The action is lowercased before the check, so "ACCEPT" matches "accept" and lowers the
     * count. Any other action still clears both caches but leaves the count unchanged.
     */
    suspend fun handleFriendRequest(requestOid: String, action: String): Result<String> {
        return try {
            val response = api.handleFriendRequest(requestOid, HandleFriendRequestRequest(action))
            // This early return skips both the cache clearing and the decrement.
            if (response.data.error != 0) {
                return Result.failure(Exception(response.data.msg))
            }
            friendsCache = null
            friendRequestsCache = null
            if (action.lowercase() in TERMINAL_INCOMING_REQUEST_ACTIONS) {
                userStore.decrementPendingRequests()
            }
            Result.success(response.data.msg)
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun removeFriend(targetUserOid: String): Result<String> {
        return try {
            val response = api.removeFriend(RemoveFriendRequest(targetUserOid))
            if (response.data.error == 0) {
                // Drop the removed friend from the cached list without refetching.
                friendsCache = friendsCache?.filterNot { it.oid == targetUserOid }
                // If no friend list was cached, friendsCache stays null and the next listFriends
                // call fetches the list.
                Result.success(response.data.msg)
            } else {
                Result.failure(Exception(response.data.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun setFriendRemark(friendOid: String, remark: String): Result<String> {
        return try {
            val response = api.setFriendRemark(SetFriendRemarkRequest(friendOid, remark))
            if (response.data.error == 0) {
                // Drop the friends cache so the next listFriends() call refetches
                // the updated remark.
                friendsCache = null
                // The friend-request cache is left as it is, because a remark only affects friend
                // entries.
                Result.success(response.data.msg)
            } else {
                Result.failure(Exception(response.data.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Only handleFriendRequest reads this set.
     */
    private companion object {
        // Actions that resolve an incoming request and lower the pending count.
        val TERMINAL_INCOMING_REQUEST_ACTIONS = setOf("accept", "reject", "ignore")
    }
}
