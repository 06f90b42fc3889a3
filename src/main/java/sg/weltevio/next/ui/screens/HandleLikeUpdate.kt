/*
 * Likes a moment optimistically and then confirms it with the backend. The caller's local liked
 * flag is set at once, and non-promotional moments are also marked liked in the moments list right
 * away. Moments whose diary_oid is "PULL" are confirmed through diaryRepository.pullLike, and
 * every other moment goes through chatRepository.likeDiary. On success the confirmed flag is set
 * and the owner's name goes into diaryOwnerName. On failure all three callbacks are reset to
 * false. Only the likeDiary path can mark the onboarding first match as lit in OnboardingStore.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.local.FirstRunProgress
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.isFirstMatch
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment

/**
 * 处理点赞操作的统一方法
 * @param diaryRepository 用于 PULL 流程的 pullLike API 调用
 * @param chatRepository 用于广告或非 PULL 流程的 likeDiary API 调用
 * @param likingUserOid 当前点赞操作关联的用户OID（用于判断是否是本人操作）
 */
internal suspend fun handleLikeUpdate(
    onLikedChange: (Boolean) -> Unit,
    moment: Moment,
    onLikeUpdated: (Moment, Boolean) -> Unit,
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    onLikeConfirmedChange: (Boolean) -> Unit,
    diaryOwnerName: MutableState<String>,
    likingUserOid: String?,
    userStore: UserStore?
) {
    // 立即更新点赞状态（只更新本地状态，不更新 moments 状态）
    onLikedChange(true)
    
    // 对于非广告信息流卡片，立即更新 moments 状态
    if (!moment.isPromotional) {
        onLikeUpdated(moment, true)
    }
    
    // Promotional moments always take the likeDiary branch, even when their diary_oid is "PULL".
    if (!moment.isPromotional && moment.diary_oid == "PULL") {
        // PULL 流程：调用 pullLike
        val result = diaryRepository.pullLike(moment.oid)
        result.onSuccess { response ->
            onLikeConfirmedChange(true)
            if (response != null) {
                // A null name is stored as an empty string, so any earlier name is overwritten
                // rather than kept.
                diaryOwnerName.value = response.name ?: ""
            }
        }
        // The rollback here and on the other branch resets the liked flag and the list entry,
        // undoing the optimistic updates made above.
        result.onFailure {
            // 如果点赞失败，回滚状态
            onLikeConfirmedChange(false)
            onLikedChange(false)
            onLikeUpdated(moment, false)
        }
    } else {
        // 广告信息流卡片或非 PULL 卡片：调用 likeDiary
        val result = chatRepository.likeDiary(
            matchedDiaryOwnerOid = moment.matched_diary_owner_oid,
            matchedDiaryOid = moment.matched_diary_oid, // 对方日记oid
            momentOid = if (moment.isPromotional) null else moment.oid // 广告信息流卡片不传 momentOid
        )
        result.onSuccess { response ->
            // API 返回成功，点赞已确认
            onLikeConfirmedChange(true)
            // 更新日记主人姓名（如果后端返回了）
            if (response != null) {
                diaryOwnerName.value = response.name
            }
            // 仅当是本人操作且为首条真实匹配时，标记匹配已点亮
            if (likingUserOid != null) {
                val currentUserOid = userStore?.cachedUser?.oid
                // If userStore or its cached user is null, currentUserOid is null and can never
                // equal the non-null likingUserOid, so nothing is marked.
                if (currentUserOid == likingUserOid &&
                    isFirstDiaryRealMatch(
                        m = moment,
                        progress = OnboardingStore.progress(likingUserOid)
                    )
                ) {
                    OnboardingStore.markMatchLit(likingUserOid, moment.diary_oid)
                }
            }
            
            // 对于广告信息流卡片，API 返回成功后才更新状态
            if (moment.isPromotional) {
                // Promotional moments reach the list only after confirmation, but a failure still
                // calls onLikeUpdated(moment, false) for them.
                onLikeUpdated(moment, true)
            }
        }
        result.onFailure {
            // 如果点赞失败，回滚状态
            onLikeConfirmedChange(false)
            onLikedChange(false)
            onLikeUpdated(moment, false)
        }
    }
}

/**
 * A real match (not promotional, not pulled) of the diary the user saved first during onboarding.
 */
private fun isFirstDiaryRealMatch(m: Moment, progress: FirstRunProgress): Boolean =
    !m.isPromotional && m.diary_oid != "PULL" && progress.isFirstMatch(m.diary_oid)
