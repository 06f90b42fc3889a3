/*
 * Opens the signed-in owner's local draft ledger and forwards every draft operation to it. The
 * ledger is a LocalDiaryDrafts backed by a JSON file in diary_drafts_v2, named by the SHA-256 of
 * the owner id. Stores built for the same owner share one ledger through a process-wide map
 * guarded by that map's lock, so separate instances see the same state. Construction also moves
 * draft data from older SharedPreferences keys into the ledger once and then removes those keys.
 */
package sg.weltevio.next.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryImage

class DiaryDraftStore(context: Context, ownerId: String) {
    val drafts: LocalDiaryDrafts

    init {
        require(ownerId.isNotBlank()) { "A signed-in owner is required for local drafts" }
        val applicationContext = context.applicationContext
        val directory = File(applicationContext.filesDir, "diary_drafts_v2")
        val bucket = MessageDigest.getInstance("SHA-256").digest(ownerId.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Directory creation, ledger lookup and migration happen under one lock, so two stores
        // created together cannot build two ledgers for one file or import the legacy data twice.
        drafts = synchronized(ledgers) {
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Cannot create local draft storage")
            }
            // The canonical path is the map key, so different spellings of the same file resolve
            // to one ledger.
            val file = File(directory, "$bucket.json").canonicalFile
            val ledger = ledgers.getOrPut(file.absolutePath) {
                val persistence = AtomicDiaryDraftPersistence(file)
                LocalDiaryDrafts(persistence)
            }
            // Migration runs on every construction, including when the ledger already existed; it
            // returns early once the legacy keys are gone.
            migrateLegacy(applicationContext, directory, bucket, ledger)
            ledger
        }
    }

    fun listDrafts() = drafts.listDrafts()

    fun getDraft(clientId: String) = drafts.getDraft(clientId)

    fun getActiveDraft() = drafts.getActiveDraft()

    fun startNewDraft(draft: DiaryDraft = DiaryDraft()) = drafts.startNewDraft(draft)

    fun saveDraft(
        clientId: String?,
        draft: DiaryDraft,
        activate: Boolean = true,
        expectedVersion: Long? = null
    ) = drafts.saveDraft(clientId, draft, activate, expectedVersion)

    fun selectDraft(clientId: String) = drafts.selectDraft(clientId)

    fun mergeCloudDrafts(cloudDrafts: List<CloudDiaryDraft>) = drafts.mergeCloudDrafts(cloudDrafts)

    fun acknowledgeCloudSave(
        clientId: String,
        sentVersion: Long,
        cloud: CloudDiaryDraft
    ) = drafts.acknowledgeCloudSave(clientId, sentVersion, cloud)

    fun deleteDraft(clientId: String) = drafts.deleteDraft(clientId)

    fun completePublish(clientId: String, sentVersion: Long) =
        drafts.completePublish(clientId, sentVersion)

    fun pendingDeletes() = drafts.pendingDeletes()

    fun acknowledgeCloudDelete(cloudOid: String) = drafts.acknowledgeCloudDelete(cloudOid)

    companion object {
        // Lives for the whole process and is touched only while its own lock is held.
        private val ledgers = mutableMapOf<String, LocalDiaryDrafts>()
        private val legacyKeys = listOf(
            "draft_content",
            "draft_images",
            "draft_audience",
            "cloud_draft_oid",
            "cloud_draft_client_id",
            "cloud_draft_revision"
        )

        private fun migrateLegacy(
            context: Context,
            directory: File,
            ownerHash: String,
            ledger: LocalDiaryDrafts
        ) {
            val preferences = context.getSharedPreferences("diary_draft_prefs", Context.MODE_PRIVATE)
            // If none of the legacy keys remain, there is nothing to migrate.
            if (legacyKeys.none(preferences::contains)) return
            val markerPersistence =
                AtomicDiaryDraftPersistence(File(directory, "legacy-owner"))
            val legacyOwner = markerPersistence.read()
            // The first owner to open a store claims the legacy data by writing its hash; for
            // example, once owner A is recorded, owner B returns here and the preferences stay for
            // A.
            if (legacyOwner != null && legacyOwner != ownerHash) return
            if (legacyOwner == null) markerPersistence.write(ownerHash)
            // This guards against a second import when an earlier run imported the draft but
            // stopped before the preferences were cleared.
            if (!ledger.hasImportedLegacy()) {
                val gson = Gson()
                val imagesJson = preferences.getString("draft_images", null)
                // Blank or missing JSON gives an empty list; JSON that parses to null, such as
                // "null", aborts the migration.
                val images = if (imagesJson.isNullOrBlank()) emptyList() else {
                    gson.fromJson<List<DiaryImage>>(
                        imagesJson,
                        object : TypeToken<List<DiaryImage>>() {}.type
                    ) ?: throw IOException("Invalid legacy draft images")
                }
                val audienceJson = preferences.getString("draft_audience", null)
                val audience = audienceJson?.let { gson.fromJson(it, DiaryAudience::class.java) }
                ledger.importLegacy(
                    draft = DiaryDraft(
                        content = preferences.getString("draft_content", "") ?: "",
                        images = images,
                        audience = audience
                    ),
                    identity = CloudDiaryDraftIdentity(
                        oid = preferences.getString("cloud_draft_oid", null),
                        clientId = preferences.getString("cloud_draft_client_id", null),
                        revision = preferences.takeIf { it.contains("cloud_draft_revision") }
                            ?.getInt("cloud_draft_revision", 0)
                            ?.takeIf { it > 0 }
                    )
                )
            }
            // commit writes synchronously, so the keys are gone before construction finishes.
            preferences.edit().apply {
                legacyKeys.forEach { remove(it) }
            }.commit()
        }
    }
}
