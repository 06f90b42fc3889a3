// Stand-in for the app's own HTTP backend (tests and the start command), not the real server:
// signed upload targets that point back to this server, media reads, diary images, avatar and
// background uploads.
package stub.backend

class Part(val name: String, val fileName: String?, val contentType: String, val bytes: ByteArray)

/** A PUT target on this server for one blob; the bytes land in the store under key. */
fun Call.uploadTarget(key: String, mime: String): Map<String, Any?> {
    val slot = UploadSlot(key, secret(), me.oid, mime, now() + 15 * 60_000L)
    store.uploads[key] = slot
    return linkedMapOf(
        "method" to "PUT",
        "upload_url" to "${store.baseUrl}upload/$key?sig=${slot.secret}",
        "headers" to mapOf("Content-Type" to mime),
        "expires_in" to 900,
    )
}

/** Splits a multipart/form-data body into its parts. */
fun Call.multipart(): List<Part> {
    val type = header("Content-Type").orEmpty()
    val boundary = type.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return emptyList()
    val delimiter = "--$boundary".toByteArray()
    val parts = mutableListOf<Part>()
    var start = indexOf(raw, delimiter, 0)
    while (start >= 0) {
        val headerStart = start + delimiter.size + 2
        if (headerStart > raw.size || raw.copyOfRange(start + delimiter.size, minOf(raw.size, start + delimiter.size + 2)).contentEquals("--".toByteArray())) break
        val headerEnd = indexOf(raw, "\r\n\r\n".toByteArray(), headerStart)
        if (headerEnd < 0) break
        val next = indexOf(raw, delimiter, headerEnd + 4)
        if (next < 0) break
        val headers = raw.copyOfRange(headerStart, headerEnd).toString(Charsets.UTF_8).lines()
        val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
        val contentType = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
        parts += Part(
            name = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty(),
            fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
            contentType = contentType ?: "application/octet-stream",
            bytes = raw.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2)),
        )
        start = next
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

/** Stores the first file part as a new blob and returns its path under media/. */
fun Call.storeFilePart(): Pair<String, Part> {
    val part = multipart().firstOrNull { it.fileName != null || it.contentType.startsWith("image/") }
        ?: throw Fail(1, "缺少图片")
    val oid = newOid()
    store.blobs[oid] = Blob(part.bytes, part.contentType)
    return oid to part
}

fun Server.mediaRoutes() {
    put("upload/{key}") {
        val slot = store.uploads[params.getValue("key")]
        if (slot == null || slot.secret != query["sig"] || slot.expiresAt < now()) {
            server.reply(exchange, 403, mapOf("error" to "bad signature"))
        } else {
            store.blobs[slot.key] = Blob(raw, header("Content-Type") ?: slot.mime)
            server.log("upload ${slot.key} ${raw.size} bytes")
            server.bytes(exchange, 200, ByteArray(0), "text/plain")
        }
        Written
    }

    get("media/{key}", Auth.NONE) {
        val blob = store.blobs[params.getValue("key")]
        if (blob == null) server.reply(exchange, 404, mapOf("error" to "not found"))
        else server.bytes(exchange, 200, blob.bytes, blob.contentType)
        Written
    }

    get("api/v1/diary/image/{oid}", Auth.OPTIONAL) {
        val image = store.images[params.getValue("oid")]
        val blob = image?.let { store.blobs[it.oid] }
        val diary = image?.diaryOid?.let { store.diaries[it] }
        val allowed = image != null && (image.ownerOid == user?.oid || (diary != null && store.canRead(diary, user?.oid)))
        if (blob == null || !allowed) server.reply(exchange, 404, mapOf("error" to "not found"))
        else server.bytes(exchange, 200, blob.bytes, blob.contentType)
        Written
    }

    post("api/v1/diary/image/upload/init/") {
        val mime = str("mime_type") ?: "image/jpeg"
        val image = Image(newOid(), me.oid, mime, int("size", 0), str("w")?.toIntOrNull(), str("h")?.toIntOrNull(), int("pos", 0))
        store.images[image.oid] = image
        mapOf("image" to store.imageJson(image), "upload" to uploadTarget(image.oid, mime) + ("image_oid" to image.oid))
    }

    post("api/v1/diary/image/upload/complete/") {
        val image = store.images[req("image_oid")]?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "图片不存在")
        if (store.blobs[image.oid] == null) throw Fail(2, "图片还没有上传完成")
        image.uploaded = true
        mapOf("image" to store.imageJson(image))
    }

    post("api/v1/diary/image/delete/") {
        val image = store.images[req("image_oid")]?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "图片不存在")
        store.diary(image.diaryOid)?.let { it.imageOids = it.imageOids - image.oid }
        store.images.remove(image.oid)
        store.blobs.remove(image.oid)
        null
    }

    post("api/v1/user/upload_avatar/") {
        val (oid, part) = storeFilePart()
        me.avatarPath = "media/$oid"
        mapOf("avatar" to mapOf("oid" to oid, "h" to null, "size" to part.bytes.size, "path" to me.avatarPath))
    }

    post("api/v1/user/background/upload/") {
        val type = multipart().firstOrNull { it.name == "type" }?.bytes?.toString(Charsets.UTF_8)?.trim() ?: "home"
        if (type != "home" && type != "profile") throw Fail(1, "背景类型不正确")
        val (oid, part) = storeFilePart()
        if (type == "home") me.homeBackgroundPath = "media/$oid" else me.profileBackgroundPath = "media/$oid"
        mapOf("background" to mapOf("oid" to oid, "type" to type, "w" to null, "h" to null, "size" to part.bytes.size, "path" to "media/$oid"))
    }

    post("api/v1/user/background/delete/") {
        when (str("type") ?: "home") {
            "profile" -> me.profileBackgroundPath = null
            else -> me.homeBackgroundPath = null
        }
        null
    }
}
