/*
 * Enumerates membership entry points, each tied to the lowercase string used on the wire, and
 * fromWireValue maps a received string back to its constant.
 */
package sg.weltevio.next.data.model

enum class MembershipEntrySource(val wireValue: String) {
    /**
     * Also the fallback of fromWireValue, so it stands for "unknown" and for any string that
     * matches nothing.
     */
    UNKNOWN("unknown"),
    SPLASH_AD("splash_ad"),
    FEED_AD("feed_ad"),
    PROFILE_HEADER("profile_header"),
    PROFILE_BADGE("profile_badge"),
    USER_PROFILE_BADGE("user_profile_badge"),
    CHAT_LIST_BADGE("chat_list_badge"),
    CHAT_PROFILE_BADGE("chat_profile_badge"),
    DIARY_EDITOR("diary_editor"),
    DIARY_EDIT("diary_edit"),
    GENDER_FILTER("gender_filter"),
    DIARY_CALENDAR("diary_calendar"),
    CLOUD_DRAFTS("cloud_drafts"),
    DIARY_TRASH("diary_trash"),
    DIARY_COLLECTIONS("diary_collections"),
    PROFILE_COLLECTIONS("profile_collections"),
    DIARY_EDITOR_COLLECTIONS("diary_editor_collections"),
    CHAT_VOICE("chat_voice"),
    CHAT_ORIGINAL("chat_original"),
    ECHO_REFILL("echo_refill"),
    PULL_QUOTA("pull_quota"),
    FONT_SETTINGS("font_settings"),
    THEME_SETTINGS("theme_settings"),
    AVATAR_FRAME("avatar_frame"),
    FEATURE_PAYWALL("feature_paywall"),
    LAUNCH_POPUP("launch_popup");

    companion object {
        /**
         * Scans entries in order and compares exactly, so null, unknown or differently cased input
         * such as "Splash_Ad" yields UNKNOWN rather than SPLASH_AD.
         */
        fun fromWireValue(value: String?): MembershipEntrySource = entries.firstOrNull { it.wireValue == value }
            ?: UNKNOWN
    }
}
