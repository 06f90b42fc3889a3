// Stand-in for the app's own HTTP backend (tests and the start command), not the real server:
// import jobs for diaries exported from another diary app (jobs, items, image uploads).
package stub.backend

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class ImportItem(val oid: String, val clientId: String, val seq: Int, val sourceTs: Long?, val content: String, val imageFilenames: List<String>, val hasVideo: Boolean) {
    var state = "PENDING"
    var diaryOid: String? = null
    var errorMessage: String? = null
    val uploads = linkedMapOf<String, Int>()
}

class ImportJob(val oid: String, val userOid: String, val manifestHash: String, val videosSkipped: Int) {
    val createdAt = now()
    var finishedAt: Long? = null
    var state = "ACTIVE"
    var itemsComplete = false
    var reported = false
    val items = linkedMapOf<String, ImportItem>()
}

private val zone = ZoneId.of("Asia/Shanghai")

/** Source times come as text ("2021-03-04 05:06[:07]", "2021-03-04T05:06:07", a date, or epoch seconds); unknown gives null. */
private fun parseSourceTime(text: String): Long? {
    text.trim().toDoubleOrNull()?.let { return (it * 1000).toLong() }
    for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm")) {
        runCatching { return LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern(pattern)).atZone(zone).toInstant().toEpochMilli() }
    }
    return runCatching { LocalDate.parse(text.trim()).atStartOfDay(zone).toInstant().toEpochMilli() }.getOrNull()
}

private fun itemJson(item: ImportItem): Map<String, Any?> = linkedMapOf(
    "oid" to item.oid,
    "client_id" to item.clientId,
    "seq" to item.seq,
    "source_ts" to item.sourceTs?.let { it / 1000.0 },
    "state" to item.state,
    "has_video" to item.hasVideo,
    "image_filenames" to item.imageFilenames,
    "diary_oid" to item.diaryOid,
    "error_message" to item.errorMessage,
)

private fun progressJson(job: ImportJob): Map<String, Any?> {
    val done = job.items.values.filter { it.state == "DONE" }
    return linkedMapOf(
        "oid" to job.oid,
        "state" to job.state,
        "total_diaries" to job.items.size,
        "total_images" to job.items.values.sumOf { it.imageFilenames.size },
        "done_diaries" to done.size,
        "done_images" to done.sumOf { it.imageFilenames.size },
    )
}

private fun jobJson(job: ImportJob): Map<String, Any?> = progressJson(job) + mapOf(
    "manifest_hash" to job.manifestHash,
    "total_videos_skipped" to job.videosSkipped,
    "created_at" to job.createdAt / 1000.0,
    "finished_at" to job.finishedAt?.let { it / 1000.0 },
    "items" to job.items.values.sortedBy { it.seq }.map { itemJson(it) },
    "registration_complete" to job.itemsComplete,
)

private fun Call.addItems(job: ImportJob) {
    for (element in json.getAsJsonArray("items") ?: return) {
        val o: JsonObject = element.asJsonObject
        val clientId = o.get("client_id").asString
        if (job.items.containsKey(clientId)) continue
        job.items[clientId] = ImportItem(
            newOid(), clientId, o.get("seq")?.asInt ?: job.items.size,
            parseSourceTime(o.get("source_ts")?.asString.orEmpty()), o.get("content")?.asString.orEmpty(),
            o.getAsJsonArray("image_filenames")?.map { it.asString }.orEmpty(), o.get("has_video")?.asBoolean ?: false,
        )
    }
    bool("items_complete")?.let { job.itemsComplete = it }
}

private fun Call.ownJob(oid: String): ImportJob = store.importJobs[oid]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "导入任务不存在")

private fun Call.ownItem(oid: String): Pair<ImportJob, ImportItem> {
    val job = store.importJobs.values.firstOrNull { it.userOid == me.oid && it.items.values.any { item -> item.oid == oid } } ?: throw Fail(4, "条目不存在")
    if (job.state != "ACTIVE") throw Fail(2, "导入任务已结束")
    return job to job.items.values.first { it.oid == oid }
}

/** The imported diary is only for its owner: no matching, no pull, not on the profile. */
private fun Call.importDiary(item: ImportItem, imageOids: List<String>) {
    if (item.content.isBlank() && imageOids.isEmpty()) {
        item.state = "SKIPPED"
        return
    }
    val diary = Diary(newOid(), me.oid, item.content, item.sourceTs ?: now())
    diary.audience = Audience(false, false, false, false, false)
    diary.status = "no_match"
    store.diaries[diary.oid] = diary
    imageOids.forEachIndexed { index, oid -> store.images[oid]?.let { it.diaryOid = diary.oid; it.pos = index; it.uploaded = true } }
    diary.imageOids = imageOids
    item.diaryOid = diary.oid
    item.state = "DONE"
    item.errorMessage = null
}

fun Server.importRoutes() {
    post("api/v1/import/kehua/jobs/active/") {
        val active = store.importJobs.values.lastOrNull { it.userOid == me.oid && it.state == "ACTIVE" }
        val completed = store.importJobs.values.lastOrNull { it.userOid == me.oid && it.state == "DONE" && !it.reported }
        completed?.reported = true
        mapOf("job" to active?.let { jobJson(it) }, "has_completed" to (completed != null), "completed_job" to completed?.let { jobJson(it) })
    }

    post("api/v1/import/kehua/jobs/") {
        val hash = req("manifest_hash")
        val active = store.importJobs.values.lastOrNull { it.userOid == me.oid && it.state == "ACTIVE" }
        if (active != null && active.manifestHash != hash) throw Fail(9, "已有一个进行中的导入", mapOf("job" to jobJson(active)))
        val job = active ?: ImportJob(newOid(), me.oid, hash, int("total_videos_skipped", 0)).also { store.importJobs[it.oid] = it }
        addItems(job)
        mapOf("job" to jobJson(job))
    }

    post("api/v1/import/kehua/jobs/items/") {
        val job = ownJob(req("job_oid"))
        if (job.state != "ACTIVE") throw Fail(2, "导入任务已结束")
        addItems(job)
        mapOf("job" to jobJson(job))
    }

    post("api/v1/import/kehua/jobs/complete/") {
        val job = ownJob(req("job_oid"))
        if (job.items.values.any { it.state == "PENDING" || it.state == "UPLOADING" }) throw Fail(2, "还有条目没有导入完成", mapOf("job" to jobJson(job)))
        job.state = "DONE"
        job.finishedAt = job.finishedAt ?: now()
        job.reported = true
        mapOf("job" to jobJson(job), "has_completed" to true, "completed_job" to jobJson(job))
    }

    post("api/v1/import/kehua/jobs/cancel/") {
        val job = ownJob(req("job_oid"))
        if (job.state == "ACTIVE") job.state = "CANCELED"
        null
    }

    post("api/v1/import/kehua/items/upload/") {
        val (job, item) = ownItem(req("item_oid"))
        if (item.state != "DONE") {
            if (item.imageFilenames.isNotEmpty()) throw Fail(2, "这条动态带图片，请先上传图片")
            importDiary(item, emptyList())
        }
        mapOf("item" to itemJson(item), "job_progress" to progressJson(job))
    }

    post("api/v1/import/kehua/items/upload/init/") {
        val (job, item) = ownItem(req("item_oid"))
        if (item.state == "DONE") return@post mapOf("item" to itemJson(item), "job_progress" to progressJson(job), "uploads" to emptyList<Any>())
        if (bool("force_retry") == true || item.state == "FAILED") item.uploads.clear()
        val images = json.getAsJsonArray("images")?.map { it.asJsonObject }.orEmpty()
        val targets = images.mapIndexed { index, image ->
            val mime = image.get("mime_type")?.asString ?: "image/jpeg"
            val key = newOid()
            store.images[key] = Image(key, me.oid, mime, image.get("size")?.asInt ?: 0, image.get("w")?.asInt, image.get("h")?.asInt, index)
            item.uploads[key] = index
            uploadTarget(key, mime) + mapOf("upload_id" to key, "index" to index)
        }
        item.state = "UPLOADING"
        mapOf("item" to itemJson(item), "job_progress" to progressJson(job), "uploads" to targets)
    }

    post("api/v1/import/kehua/items/upload/complete/") {
        val (job, item) = ownItem(req("item_oid"))
        if (item.state != "DONE") {
            val ids = strings("upload_ids")
            val missing = ids.filter { it !in item.uploads || store.blobs[it] == null }
            if (missing.isNotEmpty()) {
                item.state = "FAILED"
                item.errorMessage = "有 ${missing.size} 张图片没有上传成功"
                throw Fail(2, item.errorMessage!!, mapOf("item" to itemJson(item), "job_progress" to progressJson(job)))
            }
            importDiary(item, ids.sortedBy { item.uploads[it] })
        }
        mapOf("item" to itemJson(item), "job_progress" to progressJson(job))
    }
}
