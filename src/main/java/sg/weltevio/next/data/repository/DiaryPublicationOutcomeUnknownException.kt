/*
 * IOException for a publish with an unconfirmed result, keeping the affected clientId.
 */
package sg.weltevio.next.data.repository

import java.io.IOException

class DiaryPublicationOutcomeUnknownException(
    val clientId: String,
    cause: Throwable? = null
) : IOException("上次发布结果尚未确认，请先在已发布列表核对。本机草稿已保留，请勿重复发布。", cause)
