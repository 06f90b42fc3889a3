/*
 * Names the two action sheets that the About contact rows can request.
 */
package sg.weltevio.next.ui.screens

internal enum class AboutActionSheet { QQ, Xiaohongshu }
