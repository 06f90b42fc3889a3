/*
 * Maps feedback-thread failures to user-facing text: HTTP errors by status code,
 * FeedbackThreadException by its own message, and anything else to a generic retry notice.
 */
@file:JvmName("FeedbackThreadRepositoryKt")

package sg.weltevio.next.data.repository

import retrofit2.HttpException

private const val GENERIC_ERROR = "暂时没有连接成功，请重试。已写的补充会保留。"

fun feedbackThreadErrorMessage(error: Throwable): String =
    when (error) {
        is HttpException -> feedbackThreadErrorMessage(error.code(), null)
        is FeedbackThreadException -> feedbackThreadErrorMessage(null, error.message)
        else -> GENERIC_ERROR
    }

fun feedbackThreadErrorMessage(
    httpStatus: Int?,
    serverMessage: String?
): String =
    when {
        httpStatus == 404 || httpStatus == 503 -> "反馈详情暂时无法连接，请稍后重试。已写的补充会保留。"
        httpStatus == 401 || httpStatus == 403 -> "登录状态已变化，请重新进入小客服。"
        // Server text is used only when there is no status; blank text falls through to the
        // generic notice.
        httpStatus == null && !serverMessage.isNullOrBlank() -> serverMessage.trim()
        else -> GENERIC_ERROR
    }
