/*
 * Parses a Kehua export ZIP into time-ordered text items with image references. parse copies the
 * picked ZIP into a fresh cache directory, then hands that directory to parseExtracted.
 * parseExtracted finds the 我的动态 folder and walks its year folders in name order. For each year it
 * indexes the media files by name and splits the year's text file into timestamped items. It then
 * sorts all items by time, numbers them, and hashes their ids into a manifest hash. The optional
 * diagnostic callback receives a stage, a reason and an optional count at each step.
 */
package sg.weltevio.next.data.import_

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream

/**
 * Kehua archive parser.
 *
 * Layout (after the user picks the original Kehua ZIP):
 *
 *   {workDir}/我的动态/
 *     2018年/
 *       2018年-动态内容.txt         ← items, separated by YYYY年MM月DD日 HH:MM:SS
 *       图片&视频/                  ← media files, indexed by file name
 *         ...
 *     2019年/
 *       ...
 *
 * We index all media files under 图片&视频, then parse each year text file
 * into items sorted by parsed timestamp.
 *
 * Text items with optional images. Video references are detected, stripped
 * from the text and counted.
 */
object KehuaArchive {

    /**
     * Used only for the warning logged when a ZIP entry is skipped.
     */
    private const val TAG = "KehuaArchive"
    /**
     * A whole trimmed line such as 2018年03月05日 08:09:10 starts a new item. Any other text on that
     * line keeps it from matching.
     */
    private val timestampRegex = Regex(
        """^(\d{4})年(\d{2})月(\d{2})日\s+(\d{2}):(\d{2}):(\d{2})\s*$"""
    )
    /**
     * Group 1 is the referenced file name. For example, [图片：a.jpg] gives a.jpg.
     */
    private val imageRefRegex = Regex("""\[图片：([^\]]+)\]""")
    private val videoRefRegex = Regex("""\[视频：([^\]]+)\]""")

    /**
     * clientId depends only on the timestamp, the text and the image names, so re-parsing the same
     * archive gives the same id.
     */
    data class Item(
        /** SHA1 first 20 hex of (iso ts + content + sorted image names). */
        val clientId: String,
        /** Ordered position inside the manifest. */
        var seq: Int,
        val sourceTsIso: String,
        val sourceTsEpochSec: Long,
        val content: String,
        val imageFilenames: List<String>,
        val hasVideo: Boolean,
        /** Original-file references resolved against the 图片&视频 index. */
        val imagePaths: Map<String, File>,
        val yearDir: String,
    ) {
        // True when no text is left after markers are stripped and there are no image references.
        // Such items still count in items and in totalImages but are left out of totalDiaries.
        val isVideoOnly: Boolean
            get() = content.trim().isEmpty() && imageFilenames.isEmpty()
    }

    data class Parsed(
        val extractedRoot: File,
        val items: List<Item>,
        val manifestHash: String,
        val totalVideosSkipped: Int,
        val totalImages: Int,
        val totalDiaries: Int,
    )

    /**
     * The messages are shown in Chinese. NotAZip and NoContent are singletons, so callers can
     * compare them by identity.
     */
    sealed class ParseException(msg: String) : Exception(msg) {
        object NotAZip : ParseException("文件不是有效的可话导出 zip")
        object NoContent : ParseException("压缩包中没有找到可话动态内容")
        class Io(msg: String) : ParseException("读取压缩包失败：$msg")
    }

    /**
     * Extraction errors become ParseException.Io. Layout and content errors come from
     * parseExtracted.
     */
    @Throws(ParseException::class)
    fun parse(
        context: Context,
        zipUri: Uri,
        diagnostic: (stage: String, reason: String, count: Int?) -> Unit = { _, _, _ -> },
    ): Parsed {
        // Each import gets its own UUID folder under cacheDir/kehua_import.
        val workRoot = File(context.cacheDir, "kehua_import/${UUID.randomUUID()}").apply {
            // Purge any prior leftovers.
            parentFile?.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
            mkdirs()
        }
        try {
            context.contentResolver.openInputStream(zipUri).use { input ->
                if (input == null) throw ParseException.Io("openInputStream returned null")
                diagnostic("archive_files", "extracted", extractTo(input, workRoot))
            }
        } catch (e: IOException) {
            diagnostic("archive_extract", "io_error", null)
            throw ParseException.Io(e.message ?: "io error")
        } catch (e: IllegalArgumentException) {
            diagnostic("archive_extract", "filename_encoding_error", null)
            throw ParseException.Io("无法读取压缩包文件名，请选择可话直接导出的原 ZIP")
        }
        return parseExtracted(workRoot, diagnostic)
    }

    @Throws(ParseException.NoContent::class, ParseException.NotAZip::class)
    internal fun parseExtracted(
        workDir: File,
        diagnostic: (stage: String, reason: String, count: Int?) -> Unit = { _, _, _ -> },
    ): Parsed {
        val momentsRoot = locateMomentsDir(workDir) ?: run {
            diagnostic("archive_layout", "moments_directory_missing", null)
            throw ParseException.NotAZip
        }
        // Year folders are sorted by name. For four-digit years like 2018年 and 2019年, this matches
        // numeric order.
        val yearDirs = (momentsRoot.listFiles { f -> f.isDirectory && f.name.endsWith("年") } ?: emptyArray())
            .sortedBy { it.name }
        diagnostic("archive_year_directories", "found", yearDirs.size)
        val items = mutableListOf<Item>()
        var totalImages = 0
        var targetFiles = 0
        var videoItems = 0
        var unreadableFiles = 0
        var validItems = 0
        for (yearDir in yearDirs) {
            val yearName = yearDir.name  // e.g. 2018年
            val contentFile = File(yearDir, "${yearName}-动态内容.txt")
            // A year folder without {year}-动态内容.txt is skipped and is not counted in targetFiles.
            if (!contentFile.exists()) continue
            targetFiles += 1
            val imagesIndex = indexMedia(File(yearDir, "图片&视频"))
            // A read failure is counted and skipped, so one bad year does not abort the import.
            val rawText = runCatching { contentFile.readText(Charsets.UTF_8) }.getOrNull()
            if (rawText == null) {
                unreadableFiles += 1
                continue
            }
            val itemsInYear = parseYearText(rawText, yearName, imagesIndex)
            items.addAll(itemsInYear)
            itemsInYear.forEach {
                totalImages += it.imageFilenames.size
                if (it.hasVideo) videoItems += 1
                if (!it.isVideoOnly) validItems += 1
            }
        }
        diagnostic("archive_content_files", "matched", targetFiles)
        diagnostic("archive_content_files", "unreadable", unreadableFiles)
        diagnostic("archive_items", "parsed", items.size)
        if (items.isEmpty()) {
            // Reasons are checked in order. With 0 matched files the reason is
            // content_file_missing. With 2 matched and 2 unreadable it is content_read_failed.
            // With readable files but no timestamp lines it is timestamp_not_recognized.
            val reason = when {
                targetFiles == 0 -> "content_file_missing"
                unreadableFiles == targetFiles -> "content_read_failed"
                else -> "timestamp_not_recognized"
            }
            diagnostic("archive_parse", reason, null)
            throw ParseException.NoContent
        }
        // sortBy is stable, so items with the same second keep their year-folder and in-file
        // order.
        if (items.size > 1) items.sortBy { it.sourceTsEpochSec }
        // seq is assigned only here, after the global sort. The hash below does not depend on it.
        items.forEachIndexed { idx, it -> it.seq = idx }
        val manifestHash = computeManifestHash(items)
        return Parsed(workDir, items, manifestHash, videoItems, totalImages, validItems)
    }

    // ─── unzip ───────────────────────────────────────────────────────────────

    private fun extractTo(input: InputStream, dest: File): Int {
        var files = 0
        ZipInputStream(input).use { zis ->
            val buf = ByteArray(64 * 1024)
            var entry = zis.nextEntry
            while (entry != null) {
                // entry.name comes from the archive and may contain ../ segments.
                val outFile = File(dest, entry.name)
                // Zip-slip guard: ensure outFile stays under dest.
                val destCanon = dest.canonicalPath
                val outCanon = outFile.canonicalPath
                if (!(outCanon.startsWith(destCanon + File.separator) || outCanon == destCanon)) {
                    Log.w(TAG, "Skipping zip entry outside dest: ${entry.name}")
                    zis.closeEntry()
                    entry = zis.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Only file entries are counted. Directory entries are not.
                    files += 1
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fos ->
                        var n: Int
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        while (zis.read(buf).also { n = it } >= 0) fos.write(buf, 0, n)
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        return files
    }

    // ─── locate + index ──────────────────────────────────────────────────────

    private fun locateMomentsDir(workRoot: File): File? {
        // Handles archives whose root is 我的动态 or that wrap it in one top-level folder. The first
        // match wins.
        val direct = File(workRoot, "我的动态")
        if (direct.exists() && direct.isDirectory) return direct
        // Also look one level down, inside any top-level entry.
        val children = workRoot.listFiles() ?: emptyArray()
        for (child in children) {
            val nested = File(child, "我的动态")
            if (nested.exists() && nested.isDirectory) return nested
        }
        return null
    }

    private fun indexMedia(root: File): Map<String, File> {
        if (!root.exists()) return emptyMap()
        val out = HashMap<String, File>()
        // Media files are keyed by bare file name across all subfolders. When two files share a
        // name, the one visited later replaces the earlier one.
        root.walkTopDown().forEach { file ->
            if (file.isFile) out[file.name] = file
        }
        return out
    }

    // ─── parse one year text file ────────────────────────────────────────────

    private fun parseYearText(
        raw: String,
        yearDir: String,
        imagesIndex: Map<String, File>,
    ): List<Item> {
        // Normalising CRLF first keeps \r out of the lines and out of the text passed to
        // computeClientId.
        val normalized = raw.replace("\r\n", "\n")
        val lines = normalized.split('\n')
        // Split into chunks: each chunk starts with a timestamp line, ends
        // before the next timestamp line.
        val chunks = mutableListOf<MutableList<String>>()
        var current: MutableList<String>? = null
        for (line in lines) {
            val trimmed = line.trim()
            if (timestampRegex.matchEntire(trimmed) != null) {
                if (current != null) chunks.add(current)
                current = mutableListOf(line)
            } else {
                // Lines before the first timestamp are dropped, because current is still null
                // there.
                current?.add(line)
            }
        }
        if (current != null) chunks.add(current)

        val items = mutableListOf<Item>()
        for (chunk in chunks) {
            val tsLine = chunk.firstOrNull() ?: continue
            val m = timestampRegex.matchEntire(tsLine.trim()) ?: continue
            // Drops the timestamp line. The remaining lines keep their original indentation.
            val body = chunk.toMutableList().apply { removeAt(0) }
            // Trim trailing blank lines but keep internal ones.
            while (body.isNotEmpty() && body.last().isBlank()) body.removeAt(body.size - 1)

            val (year, month, day, hh, mm, ss) = m.destructured
            // For example, 2018年03月05日 08:09:10 becomes 2018-03-05T08:09:10, with no time zone.
            val isoTs = "%04d-%02d-%02dT%02d:%02d:%02d".format(
                Locale.ROOT,
                year.toInt(), month.toInt(), day.toInt(),
                hh.toInt(), mm.toInt(), ss.toInt(),
            )
            // Calendar months are zero-based, hence month - 1. The instance uses the device's
            // default time zone, so epochSec depends on it while isoTs does not.
            val epochSec = Calendar.getInstance().apply {
                clear()
                set(year.toInt(), month.toInt() - 1, day.toInt(), hh.toInt(), mm.toInt(), ss.toInt())
            }.timeInMillis / 1000L

            val imageNames = mutableListOf<String>()
            var hasVideo = false
            val textLines = mutableListOf<String>()
            for (line in body) {
                val imgMatches = imageRefRegex.findAll(line).toList()
                val videoMatches = videoRefRegex.findAll(line).toList()
                // Lines without markers are kept as they are, blank lines included.
                if (imgMatches.isEmpty() && videoMatches.isEmpty()) {
                    textLines.add(line)
                    continue
                }
                imgMatches.forEach { match ->
                    val name = match.groupValues[1].trim()
                    if (name.isNotEmpty()) imageNames.add(name)
                }
                if (videoMatches.isNotEmpty()) hasVideo = true
                // Strip the bracket markers but keep surrounding text.
                val cleaned = line
                    .replace(imageRefRegex, "")
                    .replace(videoRefRegex, "")
                    .trim()
                if (cleaned.isNotEmpty()) textLines.add(cleaned)
            }
            val content = textLines.joinToString("\n").trim()
            val resolvedImages = HashMap<String, File>()
            // Names missing from the index stay in imageFilenames but get no entry in imagePaths.
            for (name in imageNames) {
                val f = imagesIndex[name]
                if (f != null) resolvedImages[name] = f
                // Unresolved names are left out of imagePaths.
            }
            val clientId = computeClientId(isoTs, content, imageNames)
            items.add(
                Item(
                    clientId = clientId,
                    seq = 0,  // filled after global sort
                    sourceTsIso = isoTs,
                    sourceTsEpochSec = epochSec,
                    content = content,
                    imageFilenames = imageNames,
                    hasVideo = hasVideo,
                    imagePaths = resolvedImages,
                    yearDir = yearDir,
                )
            )
        }
        return items
    }

    private fun computeClientId(iso: String, content: String, images: List<String>): String {
        // Image names are sorted, so the order of the references does not change the id.
        val payload = "$iso\n$content\n${images.sorted().joinToString(",")}"
        val digest = MessageDigest.getInstance("SHA-1")
        val raw = digest.digest(payload.toByteArray(Charsets.UTF_8))
        // 20 hex characters are the first 10 of SHA-1's 20 bytes.
        return raw.joinToString("") { "%02x".format(it) }.take(20)
    }

    private fun computeManifestHash(items: List<Item>): String {
        // Sorting the ids makes the 64-hex SHA-256 independent of item order.
        val sorted = items.map { it.clientId }.sorted().joinToString("\n")
        val digest = MessageDigest.getInstance("SHA-256")
        val out = digest.digest(sorted.toByteArray(Charsets.UTF_8))
        return out.joinToString("") { "%02x".format(it) }
    }
}
