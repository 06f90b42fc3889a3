/*
 * The one error type that launch failures become, keeping the original cause.
 */
package sg.weltevio.next.data.payment

class WechatPayLaunchException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
