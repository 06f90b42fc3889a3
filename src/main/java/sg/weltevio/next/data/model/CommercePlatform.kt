/*
 * Holds string constants that name the commerce platforms a client can use.
 */
package sg.weltevio.next.data.model

/**
 * Commerce platform constants.
 */
object CommercePlatform {
    const val ANDROID = "ANDROID"
    const val WECHAT_APP = "WECHAT_APP"
}
