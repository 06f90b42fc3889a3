/*
 * Fetches stickers and sticker categories from StickerApi and keeps them in two cache layers:
 * in-memory fields and JSON strings in a private SharedPreferences file under two keys, a flat
 * sticker list and a whole library. Reads try memory first, then the persisted library, then the
 * persisted flat list. listStickerLibrary goes to the network only on a cache miss or a forced
 * refresh, and it writes both keys. Upload, delete, use and removeFromCache rewrite the in-memory
 * copies and the persisted copies together. Every API call unwraps the same envelope:
 * response.code must be 0 and then data.error must be 0; otherwise the matching msg becomes a
 * failed Result.
 */
package sg.weltevio.next.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import sg.weltevio.next.data.api.ProgressRequestBody
import sg.weltevio.next.data.api.StickerApi
import sg.weltevio.next.data.model.StickerCategoryDto
import sg.weltevio.next.data.model.StickerDto
import sg.weltevio.next.domain.model.MomentStickerCollection
import sg.weltevio.next.domain.model.Sticker
import sg.weltevio.next.domain.model.StickerCategory
import sg.weltevio.next.domain.model.StickerLibrary

class StickerRepository(
    private val api: StickerApi,
    private val context: Context,
) {
    /**
     * Both cache keys live in this one file, so clear() can wipe the whole cache with a single
     * edit.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("sticker_cache", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Holds a JSON array of StickerDto; saveLibraryToCache keeps it equal to the library's
     * top-level stickers.
     */
    private val cacheKey = "stickers_list"
    private val libraryCacheKey = "sticker_library"

    /**
     * A null value means nothing has been loaded into memory yet, or clear() ran. deleteSticker,
     * removeFromCache and markStickerUsed change the cache only when these fields are non-null.
     */
    private var cachedStickers: List<Sticker>? = null
    private var cachedLibrary: StickerLibrary? = null

    /**
     * Returns the first source that yields data. A stored library wins over the flat key, and
     * loading it also fills cachedStickers.
     */
    private fun loadFromCache(): List<Sticker>? {
        cachedStickers?.let { return it }
        loadLibraryFromCache()?.let { return it.stickers }
        val json = prefs.getString(cacheKey, null) ?: return null
        return try {
            // The TypeToken keeps the generic element type that erasure would drop, so Gson builds
            // StickerDto objects.
            val type = object : TypeToken<List<StickerDto>>() {}.type
            val list: List<StickerDto> = gson.fromJson(json, type)
            val result = list.map { it.toDomain() }
            cachedStickers = result
            result
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            // Unparseable JSON counts as a cache miss instead of an error.
            null
        }
    }

    /**
     * Loading a library fills both memory fields, so later flat-list reads come from memory.
     */
    private fun loadLibraryFromCache(): StickerLibrary? {
        cachedLibrary?.let { return it }
        val json = prefs.getString(libraryCacheKey, null) ?: return null
        return try {
            val type = object : TypeToken<CachedStickerLibrary>() {}.type
            val cached: CachedStickerLibrary = gson.fromJson(json, type)
            val stickers = cached.stickers.map { dto -> dto.toDomain() }
            val categories = cached.categories.map { dto -> dto.toDomain() }
                .ifEmpty { defaultCategories(stickers) }
            val result = StickerLibrary(stickers, categories)
            cachedLibrary = result
            cachedStickers = result.stickers
            result
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            null
        }
    }

    private fun saveToCache(stickers: List<Sticker>) {
        // Memory is updated before the asynchronous apply(), so reads right after this call see
        // the new list. Callers update the library themselves.
        cachedStickers = stickers
        val dtos = stickers.map { it.toDto() }
        prefs.edit().putString(cacheKey, gson.toJson(dtos)).apply()
    }

    private fun saveLibraryToCache(library: StickerLibrary) {
        cachedLibrary = library
        cachedStickers = library.stickers
        val cached = CachedStickerLibrary(
            stickers = library.stickers.map { it.toDto() },
            categories = library.categories.map { it.toDto() },
        )
        // Both keys are written in one edit, so the flat list and the library's stickers are
        // stored together.
        prefs.edit()
            .putString(libraryCacheKey, gson.toJson(cached))
            .putString(cacheKey, gson.toJson(cached.stickers))
            .apply()
    }

    fun getCachedStickers(): List<Sticker>? = loadFromCache()

    fun getCachedLibrary(): StickerLibrary? = loadLibraryFromCache()

    fun clear() {
        cachedStickers = null
        cachedLibrary = null
        prefs.edit().remove(cacheKey).remove(libraryCacheKey).apply()
    }

    suspend fun listStickers(forceRefresh: Boolean = false): Result<List<Sticker>> {
        return listStickerLibrary(forceRefresh).map { it.stickers }
    }

    /**
     * Unless forceRefresh is set, a cached library is returned as is. A flat list alone is wrapped
     * with default categories, and that wrapper is not saved.
     */
    suspend fun listStickerLibrary(forceRefresh: Boolean = false): Result<StickerLibrary> {
        if (!forceRefresh) {
            loadLibraryFromCache()?.let { return Result.success(it) }
            loadFromCache()?.let { return Result.success(StickerLibrary(it, defaultCategories(it))) }
        }
        return try {
            val response = api.listStickers(emptyMap())
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    val stickers = data.stickers.map { it.toDomain() }
                    // A null or empty category list both become the single default favorite
                    // category that holds every fetched sticker.
                    val categories = data.categories?.map { it.toDomain() }
                        ?.ifEmpty { defaultCategories(stickers) }
                        ?: defaultCategories(stickers)
                    val library = StickerLibrary(stickers, categories)
                    // The result is saved before it is returned, so getCachedLibrary sees it right
                    // away.
                    saveLibraryToCache(library)
                    Result.success(library)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Collections are fetched on every call and are never cached; the scene is sent as the only
     * request field.
     */
    suspend fun listMomentStickerCollections(
        scene: String = "moment_reply",
    ): Result<List<MomentStickerCollection>> {
        return try {
            val response = api.listMomentStickerCollections(mapOf("scene" to scene))
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    Result.success(data.collections.map { it.toDomain() })
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Leaves the cache unchanged. The success value is null when the server returns no sticker.
     */
    suspend fun addSticker(stickerOid: String): Result<Sticker?> {
        return try {
            val response = api.addSticker(mapOf("sticker_oid" to stickerOid))
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    Result.success(data.sticker?.toDomain())
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * On success the cache is updated with the server's copy of the sticker; if that copy is null,
     * only the timestamp changes.
     */
    suspend fun useSticker(stickerOid: String): Result<Sticker?> {
        return try {
            val response = api.useSticker(mapOf("sticker_oid" to stickerOid))
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    val sticker = data.sticker?.toDomain()
                    markStickerUsed(stickerOid, sticker)
                    Result.success(sticker)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    suspend fun uploadSticker(
        bytes: ByteArray,
        fileName: String,
        mimeType: String? = null,
        onProgress: (Float) -> Unit,
    ): Result<Sticker> {
        return try {
            // A missing type defaults to "image/jpeg"; toMediaTypeOrNull yields null for a string
            // it cannot parse.
            val normalizedMime = mimeType ?: "image/jpeg"
            val mediaType = normalizedMime.toMediaTypeOrNull()
            val requestBody = ProgressRequestBody(mediaType, bytes, onProgress)
            // The bytes are sent as the multipart form field "image" under the given file name.
            val part = MultipartBody.Part.createFormData("image", fileName, requestBody)
            val response = api.uploadSticker(part)
            if (response.code == 0) {
                val data = response.data
                val newSticker = data.sticker
                // error == 0 without a sticker is still a failure and carries data.msg.
                if (data.error == 0 && newSticker != null) {
                    val sticker = newSticker.toDomain()
                    // The new sticker goes to index 0, so the newest upload is listed first. If
                    // nothing is cached, the saved list holds only this sticker.
                    val current = loadFromCache()?.toMutableList() ?: mutableListOf()
                    current.add(0, sticker)
                    saveToCache(current)
                    // The library, when cached, has its favorite category and top-level stickers
                    // replaced by the same list.
                    loadLibraryFromCache()?.let { library ->
                        saveLibraryToCache(library.withFavoriteStickers(current))
                    }
                    Result.success(sticker)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * The local update depends on cachedStickers being in memory. If it was never loaded, the
     * server deletes the sticker but the persisted cache keeps it.
     */
    suspend fun deleteSticker(stickerOid: String): Result<Unit> {
        return try {
            val response = api.deleteSticker(mapOf("sticker_oid" to stickerOid))
            if (response.code == 0) {
                val data = response.data
                if (data.error == 0) {
                    cachedStickers?.let { current ->
                        val filtered = current.filter { it.oid != stickerOid }
                        saveToCache(filtered)
                        cachedLibrary?.let { library ->
                            saveLibraryToCache(library.withFavoriteStickers(filtered))
                        }
                    }
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(data.msg))
                }
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * Works only on what is loaded in memory; the library is updated only if cachedLibrary is
     * loaded too.
     */
    fun removeFromCache(stickerOid: String) {
        cachedStickers?.let { current ->
            val filtered = current.filter { it.oid != stickerOid }
            saveToCache(filtered)
            cachedLibrary?.let { library -> saveLibraryToCache(library.withFavoriteStickers(filtered)) }
        }
    }

    fun markStickerUsed(stickerOid: String, usedSticker: Sticker? = null) {
        // With no server sticker or no server timestamp, the current epoch time in seconds is
        // used; for example, 5_000_999 ms becomes 5_000.
        val lastUsedAt = usedSticker?.lastUsedAt ?: (System.currentTimeMillis() / 1000)
        // The server copy gets the resolved timestamp, so every matched sticker receives the same
        // value.
        val updatedUsedSticker = usedSticker?.copy(lastUsedAt = lastUsedAt)
        fun update(sticker: Sticker): Sticker {
            return sticker.withUsage(updatedUsedSticker, lastUsedAt, stickerOid)
        }
        // The flat list is updated first. When a library is cached, saveLibraryToCache then
        // overwrites cachedStickers with the library's updated top-level list.
        cachedStickers?.let { current ->
            saveToCache(current.map(::update))
        }
        cachedLibrary?.let { library ->
            val categories = library.categories.map { category ->
                category.copy(stickers = category.stickers.map(::update))
            }
            saveLibraryToCache(
                library.copy(
                    stickers = library.stickers.map(::update),
                    categories = categories,
                )
            )
        }
    }

    // A sticker matches by its own oid, or by asset oid against the used sticker's asset oid or oid.
    private fun Sticker.matches(stickerOid: String, usedSticker: Sticker?): Boolean {
        // For example, if the used sticker has assetOid "a1", a cached sticker with a different
        // oid but assetOid "a1" also matches.
        return oid == stickerOid ||
            (usedSticker?.assetOid?.let { assetOid == it } == true) ||
            (usedSticker?.oid?.let { assetOid == it } == true)
    }

    /**
     * A sticker that does not match is returned unchanged.
     */
    private fun Sticker.withUsage(usedSticker: Sticker?, lastUsedAt: Long, stickerOid: String): Sticker {
        if (!matches(stickerOid, usedSticker)) return this
        return if (usedSticker != null) {
            // Nullable fields take the server value when it is non-null and keep the cached value
            // otherwise. source and isFavorited are copied from the server even when they differ.
            copy(
                w = usedSticker.w ?: w,
                h = usedSticker.h ?: h,
                size = usedSticker.size ?: size,
                source = usedSticker.source,
                lastUsedAt = lastUsedAt,
                path = usedSticker.path ?: path,
                kind = usedSticker.kind ?: kind,
                isFavorited = usedSticker.isFavorited,
                packOid = usedSticker.packOid ?: packOid,
                assetOid = usedSticker.assetOid ?: assetOid,
            )
        } else {
            copy(lastUsedAt = lastUsedAt)
        }
    }

    /**
     * Builds one category with oid and type both "favorite" and sortOrder 0, holding the whole
     * list given.
     */
    private fun defaultCategories(stickers: List<Sticker>): List<StickerCategory> {
        return listOf(
            StickerCategory(
                oid = "favorite",
                type = "favorite",
                title = "收藏",
                icon = "heart",
                sortOrder = 0,
                stickers = stickers,
            )
        )
    }

    /**
     * Copies every field, so a sticker written through Gson reads back with the same values.
     */
    private fun Sticker.toDto(): StickerDto {
        return StickerDto(
            oid = oid,
            w = w,
            h = h,
            size = size,
            source = source,
            lastUsedAt = lastUsedAt,
            path = path,
            kind = kind,
            isFavorited = isFavorited,
            packOid = packOid,
            assetOid = assetOid,
        )
    }

    private fun StickerCategory.toDto(): StickerCategoryDto {
        return StickerCategoryDto(
            oid = oid,
            type = type,
            title = title,
            icon = icon,
            sortOrder = sortOrder,
            stickers = stickers.map { it.toDto() },
        )
    }

    /**
     * The library's top-level stickers are treated as the favorite list, so both places get the
     * same list.
     */
    private fun StickerLibrary.withFavoriteStickers(favoriteStickers: List<Sticker>): StickerLibrary {
        return copy(
            stickers = favoriteStickers,
            categories = withFavoriteStickers(categories, favoriteStickers),
        )
    }

    /**
     * Gson stores the library in this form; empty categories are refilled with defaults when it is
     * read back.
     */
    private data class CachedStickerLibrary(
        val stickers: List<StickerDto>,
        val categories: List<StickerCategoryDto>,
    )
}

/**
 * The favorite category takes [favoriteStickers]; in the other categories each sticker's favorite
 * flag follows them.
 */
internal fun withFavoriteStickers(categories: List<StickerCategory>, favoriteStickers: List<Sticker>): List<StickerCategory> {
    // Sets give constant-time membership checks for each sticker in the other categories.
    val favoriteAssetOids = favoriteStickers.mapNotNull { it.assetOid }.toSet()
    val favoriteStickerOids = favoriteStickers.map { it.oid }.toSet()
    return categories.map { category ->
        if (category.type == "favorite" || category.oid == "favorite") {
            category.copy(stickers = favoriteStickers)
        } else {
            category.copy(
                stickers = category.stickers.map { sticker ->
                    val isFavorite = sticker.assetOid?.let { favoriteAssetOids.contains(it) }
                        ?: favoriteStickerOids.contains(sticker.oid)
                    sticker.copy(isFavorited = isFavorite)
                }
            )
        }
    }
}
