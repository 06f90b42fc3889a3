/*
 * Holds one user's profile, relationship flags and feature settings as an immutable value, with
 * computed properties that resolve nullable or string-coded fields.
 */
package sg.weltevio.next.domain.model

/**
 * Only oid, name, gender, phoneE164 and friends lack defaults, so every construction must supply
 * them.
 */
data class User(
    val id: Int? = null,
    val oid: String,
    val name: String,
    val gender: String,
    val genderVisible: Boolean? = null,
    val phoneE164: String,
    val motto: String = "",
    val friends: Int, // count
    val pendingRequests: Int = 0,
    
    val inviteCode: String? = null,
    val avatarPath: String? = null,
    val avatarFrameId: String? = null,
    val nameColorId: String? = null,
    val homeBackgroundPath: String? = null,
    val profileBackgroundPath: String? = null,
    val themeColorId: String? = null,
    val themeClassic: Boolean = false,
    val ipLocation: String? = null,

    val isFriend: Boolean = false,
    val isRequested: Boolean = false,
    val diariesCount: Int = 0,
    val likesCount: Int = 0,

    val homeMode: String = "expresser",

    val enablePull: String = "default",
    val enableSocial: Boolean? = null,
    val isPro: Boolean = false,
    val canUseAvatarFrames: Boolean = false,
    val voiceMaxSeconds: Int? = null,
    val memberExpiry: Long? = null,
    val friendVisibleDiaryCount: Int? = null,
    val strangerVisibleDiaryCount: Int? = null,
    val profileVisibility: ProfileVisibility? = null,
    val remark: String? = null,
    val isBlocked: Boolean = false,
    val iBlocked: Boolean = false,
    val theyBlocked: Boolean = false
) {
    /**
     * A remark that is null, empty or only whitespace falls back to name; remark "  " yields name.
     */
    val displayName: String get() = remark?.takeIf { it.isNotBlank() } ?: name
    /**
     * Any value other than exactly "disabled" counts as enabled, including the default "default".
     */
    val isPullEnabled: Boolean get() = enablePull != "disabled"
    /**
     * A null enableSocial, the default, is read as enabled.
     */
    val isSocialEnabled: Boolean get() = enableSocial ?: true
}
