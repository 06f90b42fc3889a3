package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: Int? = null,
    val oid: String,
    val name: String,
    val gender: String,
    @SerializedName("gender_visible") val genderVisible: Boolean? = null,
    val description: String? = null,
    @SerializedName("phone_e164") val phoneE164: String? = null,
    val friends: Int? = 0,
    @SerializedName("pending_requests") val pendingRequests: Int? = 0,
    @SerializedName("invite_code") val inviteCode: String? = null,
    @SerializedName("avatar_path") val avatarPath: String? = null,
    @SerializedName("avatar_frame_id") val avatarFrameId: String? = null,
    @SerializedName("name_color_id") val nameColorId: String? = null,
    @SerializedName("home_background_path") val homeBackgroundPath: String? = null,
    @SerializedName("profile_background_path") val profileBackgroundPath: String? = null,
    @SerializedName("theme_color_id") val themeColorId: String? = null,
    @SerializedName("theme_classic") val themeClassic: Boolean? = null,
    @SerializedName("ip_location") val ipLocation: String? = null,
    @SerializedName("is_friend") val isFriend: Boolean? = false,
    @SerializedName("is_requested") val isRequested: Boolean? = false,
    @SerializedName("diaries_count") val diariesCount: Int? = 0,
    @SerializedName("likes_count") val likesCount: Int? = 0,
    @SerializedName("home_mode") val homeMode: String? = null,
    @SerializedName("enable_pull") val enablePull: String? = null,
    @SerializedName("enable_social") val enableSocial: Boolean? = null,
    @SerializedName("is_pro") val isPro: Boolean? = false,
    val entitlements: UserEntitlementsDto? = null,
    @SerializedName("member_expiry") val memberExpiry: Long? = null,
    @SerializedName("friend_visible_diary_count") val friendVisibleDiaryCount: Int? = null,
    @SerializedName("stranger_visible_diary_count") val strangerVisibleDiaryCount: Int? = null,
    @SerializedName("profile_visibility") val profileVisibility: ProfileVisibilityDto? = null,
    val remark: String? = null,
    @SerializedName("is_blocked") val isBlocked: Boolean? = null,
    @SerializedName("i_blocked") val iBlocked: Boolean? = null,
    @SerializedName("they_blocked") val theyBlocked: Boolean? = null,
) {
    // Maps the wire shape to the domain model. Missing counts become 0, the motto (description) and phone
    // become "", and block, friend and pro flags become false. enableSocial, the entitlement voice
    // limit and memberExpiry stay null when absent.
    fun toDomain(): sg.weltevio.next.domain.model.User {
        // Besides the fallbacks noted above, genderVisible defaults to true, so gender is shown
        // unless the payload says false; themeClassic and isRequested default to false, homeMode
        // to "expresser" and enablePull to "default". Other nullable fields such as inviteCode,
        // avatarPath, remark and the two visible diary counts pass through unchanged. For example,
        // entitlements with avatarFrames 2 give canUseAvatarFrames true, while null entitlements
        // give canUseAvatarFrames false and a null voiceMaxSeconds.
        return sg.weltevio.next.domain.model.User(
            id = id,
            oid = oid,
            name = name,
            gender = gender,
            genderVisible = genderVisible ?: true,
            phoneE164 = phoneE164.orEmpty(),
            motto = description.orEmpty(),
            friends = friends ?: 0,
            pendingRequests = pendingRequests ?: 0,
            inviteCode = inviteCode,
            avatarPath = avatarPath,
            avatarFrameId = avatarFrameId,
            nameColorId = nameColorId,
            homeBackgroundPath = homeBackgroundPath,
            profileBackgroundPath = profileBackgroundPath,
            themeColorId = themeColorId,
            themeClassic = themeClassic ?: false,
            ipLocation = ipLocation,
            isFriend = isFriend ?: false,
            isRequested = isRequested ?: false,
            diariesCount = diariesCount ?: 0,
            likesCount = likesCount ?: 0,
            homeMode = homeMode ?: "expresser",
            enablePull = enablePull ?: "default",
            enableSocial = enableSocial,
            isPro = isPro ?: false,
            // Any positive avatar-frame entitlement counts as having the frames.
            canUseAvatarFrames = (entitlements?.avatarFrames ?: 0) > 0,
            voiceMaxSeconds = entitlements?.voiceMaxSeconds,
            memberExpiry = memberExpiry,
            friendVisibleDiaryCount = friendVisibleDiaryCount,
            strangerVisibleDiaryCount = strangerVisibleDiaryCount,
            profileVisibility = profileVisibility?.toDomain(),
            remark = remark,
            isBlocked = isBlocked ?: false,
            iBlocked = iBlocked ?: false,
            theyBlocked = theyBlocked ?: false,
        )
    }
}
