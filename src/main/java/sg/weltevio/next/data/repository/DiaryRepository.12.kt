package sg.weltevio.next.data.repository

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import sg.weltevio.next.data.api.DiaryMediaApi
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.model.DiaryImageUploadCompleteRequest
import sg.weltevio.next.data.model.DiaryImageUploadInitRequest
import sg.weltevio.next.data.model.DiaryImageUploadTargetDto
import sg.weltevio.next.domain.model.DiaryImage

class DiaryRepository {

    private val mediaApi: DiaryMediaApi = NetworkModule.diaryMediaApi

    private val cosUploadClient = OkHttpClient.Builder()
        .build()

    suspend fun uploadDiaryImage(
        bytes: ByteArray,
        fileName: String,
        mimeType: String? = null,
        width: Int? = null,
        height: Int? = null,
        pos: Int? = null,
        onProgress: (Float) -> Unit,
        expectedOwnerOid: String? = null
    ): Result<DiaryImage> {
        return try {
            val authToken = draftAccountAuthorization(expectedOwnerOid)
            // The same resolved type is sent to init and to the upload so they agree.
            val resolvedMimeType = mimeType ?: "image/jpeg"
            val initResp = mediaApi.initDiaryImageUpload(
                DiaryImageUploadInitRequest(
                    fileName = fileName,
                    mimeType = resolvedMimeType,
                    size = bytes.size,
                    width = width,
                    height = height,
                    pos = pos
                ),
                token = authToken
            )
            // Checks run in order: envelope code, then payload error, then the required image and
            // upload target.
            if (initResp.code != 0) return Result.failure(Exception(initResp.msg))
            val initData = initResp.data
            if (initData.error != 0) return Result.failure(Exception(initData.msg))
            val initializedImage = initData.image ?: return Result.failure(Exception("图片上传初始化失败"))
            val upload = initData.upload ?: return Result.failure(Exception("缺少图片上传链接"))

            // The bytes go to the signed target before completion is requested.
            uploadSignedDiaryImage(
                target = upload,
                bytes = bytes,
                mimeType = resolvedMimeType,
                onProgress = onProgress
            )

            val completeResp = mediaApi.completeDiaryImageUpload(
                DiaryImageUploadCompleteRequest(imageOid = initializedImage.oid),
                token = authToken
            )
            if (completeResp.code != 0) return Result.failure(Exception(completeResp.msg))
            val data = completeResp.data
            if (data.error != 0 || data.image == null) return Result.failure(Exception(data.msg))
            Result.success(data.image.toDomain())
        } catch (e: Exception) {
            // Catching Exception also catches coroutine cancellation, which goes through
            // rethrowIfCancellation before any wrapping.
            rethrowIfCancellation(e)
            Result.failure(e)
        }
    }

    /**
     * 从当前服务下载草稿图片的原图字节，只接受本服务地址，并限制大小。
     */
    suspend fun downloadDraftImage(image: DiaryImage, expectedOwnerOid: String?): ByteArray = withContext(Dispatchers.IO) {
        val authToken = draftAccountAuthorization(expectedOwnerOid)
        val rawUrl = image.path?.takeIf { it.isNotBlank() }
            ?: throw IOException("图片没有可恢复的地址，请重新选择原图")
        val url = NetworkModule.resolveMediaUrl(rawUrl)
        val source = URI(url)
        val trusted = listOf(NetworkModule.FILE_BASE_URL, NetworkModule.BASE_URL).map(::URI).any { service ->
            service.scheme == source.scheme && service.host == source.host && service.port == source.port
        }
        if (!trusted) throw IOException("图片地址不属于当前服务，请重新选择原图")

        val request = Request.Builder()
            .url(url)
            .apply {
                if (authToken != null) header("Authorization", authToken)
            }
            .build()
        // Redirects are not followed so the token never leaves the trusted host.
        cosUploadClient.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
            .newCall(request)
            .execute()
            .use { response ->
                if (!response.isSuccessful) {
                    throw IOException("原图片暂时无法取回（${response.code}），草稿已保留，请重试或重新选择原图")
                }
                val body = response.body ?: throw IOException("原图片为空")
                // contentLength() is -1 when unknown, so this only rejects an oversized body that
                // declares its size up front.
                if (body.contentLength() > MAX_DRAFT_IMAGE_BYTES) {
                    throw IOException("原图片超过本机存档大小限制")
                }
                body.byteStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(16384)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // The running total is checked before each write because the declared
                        // length can be absent or wrong, so this loop is what actually enforces
                        // the cap. The copy never exceeds 41,943,040 bytes.
                        if (output.size().toLong() + read > MAX_DRAFT_IMAGE_BYTES) {
                            throw IOException("原图片超过本机存档大小限制")
                        }
                        output.write(buffer, 0, read)
                    }
                    val result = output.toByteArray()
                    // A successful response with no bytes is still rejected.
                    if (result.isEmpty()) throw IOException("原图片为空")
                    result
                }
            }
    }

    private suspend fun uploadSignedDiaryImage(
        target: DiaryImageUploadTargetDto,
        bytes: ByteArray,
        mimeType: String,
        onProgress: (Float) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        uploadSignedDiaryImageOnIo(mimeType, bytes, onProgress, target, this@DiaryRepository)
    }

    private companion object {
        /**
         * 40 × 1024 × 1024 = 41,943,040 bytes.
         */
        const val MAX_DRAFT_IMAGE_BYTES = 40L * 1024 * 1024
    }
}
