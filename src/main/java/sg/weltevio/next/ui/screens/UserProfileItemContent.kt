/*
 * Renders the top of a user's profile inside a lazy list item: a tappable avatar with an optional
 * gender badge, the name with an optional Pro badge, the motto, and then either a blocked notice
 * or a follow/message button. The caller owns all screen state and passes it in as State or
 * MutableState holders. This composable reads those holders to choose what to draw, and by itself
 * only sets the flags that open the full-screen avatar, the block dialog and the unblock
 * confirmation. Following and opening a chat run as coroutines on the caller's scope and receive
 * the same holders, so their results flow back through recomposition.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.components.resolveDisplayNameColor
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Most parameters are forwarded unchanged to followUser or openChat rather than read here.
 * pageSize and the diary, collection and paging holders matter only to followUser.
 */
@Composable
internal fun LazyItemScope.UserProfileItemContent(
    avatarVerticalOffset: Float,
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    scope: CoroutineScope,
    friendRepository: FriendRepository,
    userOid: String,
    userState: MutableState<User?>,
    diariesState: MutableState<List<Diary>>,
    isLoadingState: MutableState<Boolean>,
    hasVisibleCollectionsState: MutableState<Boolean>,
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    requestedDiaryCountState: MutableState<Int>,
    context: Context,
    chatRepository: ChatRepository,
    showFullScreenAvatarState: MutableState<Boolean>,
    avatarBorderColor: Color,
    genderBadgeColor: Color?,
    genderIcon: ImageVector?,
    isUserPro: Boolean,
    currentUserState: State<User?>,
    isUnblockingState: MutableState<Boolean>,
    showBlockDialogState: MutableState<Boolean>,
    showUnblockConfirmState: MutableState<Boolean>,
    socialEnabledState: State<Boolean>,
    hasMoreState: MutableState<Boolean>,
    isLoadMoreLoadingState: MutableState<Boolean>,
    pageSize: Int,
    isOpeningChatState: MutableState<Boolean>,
) {
    // Used both as the clickable Box size and as the AvatarWithFrame size, so the tap target and
    // the drawn avatar stay the same size.
    val avatarSize = 88.dp
    // Shared by the spacer under the motto and the vertical content padding of both action
    // buttons, so changing it moves both.
    val verticalPadding = 12.dp
    
    // The offset shifts drawing and touch handling up by avatarVerticalOffset dp but does not
    // change the measured size. The list item therefore still reserves its full unshifted height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = -avatarVerticalOffset.dp)
            .padding(horizontal = 16.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Avatar with gender badge
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(avatarSize)
                .clickable {
                    // Haptic feedback plays first; the full-screen avatar view appears only if the
                    // caller observes this flag.
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showFullScreenAvatarState.value = true
                }
        ) {
            // When the user has not loaded yet, the path and frame are null and the name falls
            // back to "?". The trailing false is passed positionally as given.
            AvatarWithFrame(
                avatarPath = userState.value?.avatarPath,
                displayName = userState.value?.name ?: "?",
                frameId = userState.value?.avatarFrameId,
                size = avatarSize,
                modifier = Modifier
                    .border(3.dp, avatarBorderColor, CircleShape),
                contentDescription = "Avatar",
                false
            )
            
            // The badge needs both a colour and an icon; if either is null, no badge is drawn.
            if (genderBadgeColor != null && genderIcon != null) {
                // Because rotate comes before size, clip and background, the whole circle and its
                // icon are turned 45 degrees. The white 2.dp ring is drawn over the coloured
                // background.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .rotate(45f)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(genderBadgeColor)
                        .border(2.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon inherits the parent's 45-degree rotation. Its small upward offset
                    // is applied in that rotated frame.
                    Icon(
                        imageVector = genderIcon,
                        contentDescription = null,
                        modifier = Modifier
                            .size(17.dp)
                            .offset(y = (-0.5).dp),
                        tint = Color.White
                    )
                }
            }
        }
        
        Spacer(modifier = Modifier.height(16.dp))

        // Name row with Pro badge
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Falls back to "用户" until the user loads. The colour depends on the profile owner's
            // Pro flag and the viewer's nameColorId, with onSurface as the default.
            Text(
                text = userState.value?.name ?: "用户",
                color = resolveDisplayNameColor(
                    isPro = isUserPro,
                    viewerNameColorId = currentUserState.value?.nameColorId,
                    defaultColor = MaterialTheme.colorScheme.onSurface
                ),
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = wqyMicrohei
            )

            // Shown only when the profile owner is Pro. Tapping plays haptics and then opens
            // ProActivity with USER_PROFILE_BADGE as the entry source.
            if (isUserPro) {
                Spacer(modifier = Modifier.width(6.dp))
                ProNameBadge(
                    onClick = { triggerProfileHaptic(haptic, hapticEnabled); ProActivity.open(context, MembershipEntrySource.USER_PROFILE_BADGE) }
                )
            }
        }

        // The motto text may be absent, so the spacing after the name is fixed and does not depend
        // on it.
        Spacer(modifier = Modifier.height(8.dp))

        // Motto if available
        userState.value?.motto?.takeIf { it.isNotBlank() }?.let { motto ->
            Text(
                text = motto,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
                textAlign = TextAlign.Center
            )
        }

        // Separates the motto from the action area. It also gives a stable gap when the motto is
        // blank and is skipped.
        Spacer(modifier = Modifier.height(verticalPadding))

        // Nothing from here down renders while userState is null, so the action area stays empty
        // during loading.
        userState.value?.let { u ->
            if (u.iBlocked) {
                // This branch is taken only when iBlocked is true, which replaces the
                // follow/message buttons. theyBlocked is forwarded here and is not checked
                // anywhere else in this composable. Both callbacks only raise flags; the caller
                // shows the dialogs.
                BlockedNoticeSection(
                    isIBlocked = u.iBlocked,
                    isTheyBlocked = u.theyBlocked,
                    isUnblocking = isUnblockingState.value,
                    onOpenBlockDialog = { showBlockDialogState.value = true },
                    onOpenUnblockConfirm = { showUnblockConfirmState.value = true }
                )
            } else {
                // Follow/Message buttons - only show if feature is enabled
                val user = if (socialEnabledState.value) userState.value else null
                
                // Follow Button / Status
                if (user != null && !user.isFriend) {
                    // Shown when social features are on and the user is not a friend. While
                    // isRequested is true, the button is disabled, and its enabled colours are set
                    // to match the disabled pair so the look stays the same either way.
                    Button(
                        onClick = { 
                            triggerProfileHaptic(haptic, hapticEnabled)
                            scope.launch {
                                // Runs as a suspend call on the caller's scope and receives the
                                // state holders, so any refresh of the user, diaries or paging is
                                // done inside followUser. The scope is passed along as well, so
                                // followUser can launch more work itself.
                                followUser(
                                friendRepository = friendRepository,
                                userOid = userOid,
                                context = context,
                                scope = scope,
                                userState = userState,
                                diariesState = diariesState,
                                hasMoreState = hasMoreState,
                                isLoadMoreLoadingState = isLoadMoreLoadingState,
                                authRepository = authRepository,
                                diaryRepository = diaryRepository,
                                isLoadingState = isLoadingState,
                                hasVisibleCollectionsState = hasVisibleCollectionsState,
                                pageSize = pageSize,
                                requestedDiaryCountState = requestedDiaryCountState
                                )
                            }
                        },
                        enabled = !user.isRequested,
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (user.isRequested) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.primary,
                            contentColor = if (user.isRequested) MaterialTheme.colorScheme.primary else Color.White,
                            disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                            disabledContentColor = MaterialTheme.colorScheme.primary
                        ),
                        elevation = null,
                        contentPadding = PaddingValues(horizontal = 28.dp, vertical = verticalPadding)
                    ) {
                        // The label reads userState directly instead of the captured user, so it
                        // recomposes on its own as the request state changes.
                        FollowButtonLabel(userState)
                    }
                } else if (user != null && user.isFriend) {
                    // Message button for friends
                    Button(
                        onClick = {
                            triggerProfileHaptic(haptic, hapticEnabled)
                            if (!isOpeningChatState.value) {
                                // A double guard: the button is disabled while isOpeningChatState
                                // is true, and onClick checks it again before launching. This
                                // keeps a fast second tap from starting another openChat before
                                // recomposition disables the button.
                                scope.launch {
                                    openChat(chatRepository, userOid, isOpeningChatState, context)
                                }
                            }
                        },
                        enabled = !isOpeningChatState.value,
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        elevation = null,
                        contentPadding = PaddingValues(horizontal = 28.dp, vertical = verticalPadding)
                    ) {
                        // The label reads the same flag, so it can show progress while openChat
                        // runs.
                        MessageButtonLabel(isOpeningChatState)
                    }
                    // Extra bottom space appears only after the Message button. The Follow branch
                    // has none, so the item height differs between the two states.
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }
        }
    }
}
