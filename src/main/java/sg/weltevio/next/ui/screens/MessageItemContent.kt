package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Chat
import sg.weltevio.next.domain.model.FeedbackCard
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.Sticker
import sg.weltevio.next.domain.model.StickerCategory
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.FeedbackThreadSummary
import sg.weltevio.next.ui.viewmodel.ProductFeedbackUiState
import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

internal class MessageItemContent(
	private val items: List<Message>,
	private val messages: MutableState<List<Message>>,
	private val unreadMarkerMsgOid: MutableState<String?>,
	private val hasMoreHistory: MutableState<Boolean>,
	private val searchWindowActive: MutableState<Boolean>,
	private val searchAnchorOid: MutableState<String?>,
	private val myUserOid: String,
	private val myAvatarPath: String,
	private val isFeedbackAssistant: Boolean,
	private val onNavigateToUserProfile: (String) -> Unit,
	private val context: Context,
	private val scope: CoroutineScope,
	private val repository: ChatRepository,
	private val chatOid: String,
	private val sessionOutgoingClientIds: MutableSet<String>,
	private val lifecycleOwner: LifecycleOwner,
	private val listState: LazyListState,
	private val app: NextApplication,
	private val keyboardController: SoftwareKeyboardController?,
	private val stickerRepository: StickerRepository,
	private val stickerCategories: MutableState<List<StickerCategory>>,
	private val feedbackFlowIsBusy: Boolean,
	private val feedbackMessageSending: MutableState<Boolean>,
	private val focusManager: FocusManager,
	private val currentUser: State<User?>,
	private val feedbackViewModel: ProductFeedbackViewModel,
	private val revokedEditableTexts: SnapshotStateMap<String, String>,
	private val currentFeedbackPreview: FeedbackCard?,
	private val feedbackDraftToDiscard: MutableState<String?>,
	private val feedbackThreads: FeedbackThreadSummary,
	private val chatInfo: MutableState<Chat?>,
	private val returningToLatest: MutableState<Boolean>,
	private val activeMessageLoadCount: MutableIntState,
	private val unreadReadBarrierOid: MutableState<String?>,
	private val liveTimeline: MutableState<ChatTimelineWindow?>,
	private val isBlocked: MutableState<Boolean>,
	private val iBlocked: MutableState<Boolean>,
	private val theyBlocked: MutableState<Boolean>,
	private val searchWindowError: MutableState<String?>,
	private val searchHasMoreAfter: MutableState<Boolean>,
	private val replyToMessage: MutableState<Message?>,
	private val showStickerPanel: MutableState<Boolean>,
	private val showMorePanel: MutableState<Boolean>,
	private val showGiftPanel: MutableState<Boolean>,
	private val voiceMode: MutableState<Boolean>,
	private val inputFocusJob: MutableState<Job?>,
	private val focusRequester: FocusRequester,
	private val replyFullScreenText: MutableState<String?>,
	private val liveMessagesBeforeQuote: MutableState<List<Message>>,
	private val searchLoadToken: MutableIntState,
	private val stickers: MutableState<List<Sticker>>,
	private val selectedStickerPath: MutableState<String?>,
	private val showOriginalUnlockSheet: MutableState<Boolean>,
	private val bannedAttemptCount: MutableState<Int>,
	private val showBannedAlert: MutableState<Boolean>,
	private val inputText: MutableState<TextFieldValue>,
	private val feedbackState: State<ProductFeedbackUiState>,
) {
	@Composable
	operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
		val message = items[index]
		val nextItem = messages.value.getOrNull(index + 1)
		// A time separator is shown when the gap to the next message exceeds two minutes
		val showTime = nextItem == null ||
			abs(message.createdAt.time - nextItem.createdAt.time) > 2 * 60 * 1000
		val highlightColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
		Column(modifier = Modifier.fillMaxWidth()) {
			if (showTime) {
				val timeStr = remember(message.createdAt.time) { formatTime(message.createdAt) }
				MessageTimeSeparator(timeStr)
			}
			if (message.oid == unreadMarkerMsgOid.value &&
				(hasMoreHistory.value || index < messages.value.lastIndex)
			) {
				UnreadLine()
			}
			Box(
				modifier = Modifier.messageLocateHighlight(
					active = searchWindowActive.value && message.oid == searchAnchorOid.value,
					color = highlightColor,
				),
			) {
				MessageItemView(
					message = message,
					myUserOid = myUserOid,
					myAvatarPath = myAvatarPath,
					myAvatarFrameId = currentUser.value?.avatarFrameId,
					myDisplayName = currentUser.value?.displayName,
					peerAvatarPath = chatInfo.value?.peerUser?.avatarPath,
					peerAvatarFrameId = chatInfo.value?.peerUser?.avatarFrameId,
					peerDisplayName = if (isFeedbackAssistant) {
						"小客服"
					} else {
						chatInfo.value?.peerUser?.name ?: "TA"
					},
					onAvatarClick = if (isFeedbackAssistant) {
						remember { ChatDetailNoOpProfileAction }
					} else {
						onNavigateToUserProfile
					},
					onVoicePlayRequest = remember(context) { ChatVoicePlayRequest(context) },
					onImageClick = remember(context) { OnImagePayloadOpened(context) },
					onReplyClick = remember(
						searchWindowActive,
						scope,
						repository,
						chatOid,
						messages,
						myUserOid,
						sessionOutgoingClientIds,
						lifecycleOwner,
						listState,
						app,
						keyboardController,
					) {
						ReplyToMessageAction(
							scope,
							searchWindowActive,
							repository,
							chatOid,
							listState,
							returningToLatest,
							activeMessageLoadCount,
							unreadReadBarrierOid,
							sessionOutgoingClientIds,
							myUserOid,
							messages,
							liveTimeline,
							hasMoreHistory,
							isBlocked,
							iBlocked,
							theyBlocked,
							searchWindowError,
							searchHasMoreAfter,
							lifecycleOwner,
							app,
							replyToMessage,
							showStickerPanel,
							showMorePanel,
							showGiftPanel,
							voiceMode,
							inputFocusJob,
							focusRequester,
							keyboardController,
						)
					},
					onFullScreenReply = remember { ReplyFullScreenTextAction(replyFullScreenText) },
					onShowOlder = remember(searchWindowActive, messages, searchAnchorOid) {
						OnSearchAnchorSelected(
							searchWindowActive,
							messages,
							liveMessagesBeforeQuote,
							searchAnchorOid,
							searchWindowError,
							searchLoadToken,
						)
					},
					onDownloadSticker = remember(scope, stickerRepository, stickerCategories, context) {
						OnMessageAddSticker(
							scope,
							stickerRepository,
							context,
							stickers,
							stickerCategories,
						)
					},
					onPreviewSticker = remember { OnStickerPathSelected(selectedStickerPath) },
					onOpenDiary = remember(context) { OpenDiaryDetailAction(context) },
					onRetryFailed = remember(
						searchWindowActive,
						scope,
						repository,
						chatOid,
						messages,
						myUserOid,
						sessionOutgoingClientIds,
						lifecycleOwner,
						listState,
						app,
						isFeedbackAssistant,
						feedbackFlowIsBusy,
						feedbackMessageSending,
						focusManager,
						context,
						currentUser,
						feedbackViewModel,
					) {
						SearchAwareRetryHandler(
							scope,
							searchWindowActive,
							repository,
							chatOid,
							listState,
							returningToLatest,
							activeMessageLoadCount,
							unreadReadBarrierOid,
							sessionOutgoingClientIds,
							myUserOid,
							messages,
							liveTimeline,
							hasMoreHistory,
							isBlocked,
							iBlocked,
							theyBlocked,
							searchWindowError,
							searchHasMoreAfter,
							lifecycleOwner,
							app,
							isFeedbackAssistant,
							feedbackFlowIsBusy,
							context,
							focusManager,
							feedbackMessageSending,
							replyToMessage,
							showStickerPanel,
							showMorePanel,
							showGiftPanel,
							currentUser,
							showOriginalUnlockSheet,
							feedbackViewModel,
							bannedAttemptCount,
							showBannedAlert,
						)
					},
					onRevoke = remember(
						scope,
						repository,
						chatOid,
						messages,
						myUserOid,
						searchWindowActive,
						context,
					) {
						RevokeMessageHandler(
							scope,
							revokedEditableTexts,
							repository,
							chatOid,
							context,
							myUserOid,
							messages,
							replyToMessage,
							searchWindowActive,
							liveTimeline,
						)
					},
					onDeleteFailed = remember(scope, repository, chatOid, messages, context) {
						DeleteFailedMessageHandler(
							scope,
							repository,
							chatOid,
							context,
							messages,
							liveMessagesBeforeQuote,
						)
					},
					onReEditRevoked = remember(
						searchWindowActive,
						scope,
						repository,
						chatOid,
						messages,
						myUserOid,
						sessionOutgoingClientIds,
						lifecycleOwner,
						listState,
						app,
						keyboardController,
					) {
						RevokedMessageHandler(
							scope,
							searchWindowActive,
							repository,
							chatOid,
							listState,
							returningToLatest,
							activeMessageLoadCount,
							unreadReadBarrierOid,
							sessionOutgoingClientIds,
							myUserOid,
							messages,
							liveTimeline,
							hasMoreHistory,
							isBlocked,
							iBlocked,
							theyBlocked,
							searchWindowError,
							searchHasMoreAfter,
							lifecycleOwner,
							app,
							revokedEditableTexts,
							replyToMessage,
							showStickerPanel,
							showMorePanel,
							showGiftPanel,
							inputText,
							voiceMode,
							inputFocusJob,
							focusRequester,
							keyboardController,
						)
					},
					hasRevokedText = !revokedEditableTexts[message.oid].isNullOrBlank(),
					isFeedbackAssistant = isFeedbackAssistant,
					currentPreviewRevision = currentFeedbackPreview?.previewRevision,
					feedbackInteractionEnabled = !searchWindowActive.value &&
						!feedbackFlowIsBusy &&
						!feedbackState.value.previewActionsBlocked,
					feedbackDiscardEnabled = !searchWindowActive.value &&
						!feedbackMessageSending.value &&
						!feedbackState.value.discardActionBlocked,
					confirmingDraftOid = feedbackState.value.confirmingDraftOid,
					discardingDraftOid = feedbackState.value.discardingDraftOid,
					submittingHelpfulnessEventOid = feedbackState.value.submittingHelpfulnessEventOid,
					submittingResolutionEventOid = feedbackState.value.submittingResolutionEventOid,
					feedbackHelpfulnessSelections = feedbackState.value.helpfulnessSelections,
					onDismissFeedbackHelpfulnessPrompt = remember(feedbackViewModel) {
						DismissFeedbackHelpfulnessPrompt(feedbackViewModel)
					},
					onDiscardFeedbackPreview = remember(feedbackDraftToDiscard, focusManager, keyboardController) {
						RequestFeedbackDraftDiscard(
							focusManager,
							keyboardController,
							feedbackDraftToDiscard,
						)
					},
					onConfirmFeedbackPreview = remember(feedbackViewModel) { ConfirmFeedbackPreview(feedbackViewModel) },
					onSelectFeedbackHelpfulness = remember(feedbackViewModel) { RecordHelpfulnessAction(feedbackViewModel) },
					onSubmitFeedbackResolution = remember(feedbackViewModel) { RecordResolutionAction(feedbackViewModel) },
					onRetryFeedbackPreview = remember(
						scope,
						searchWindowActive,
						lifecycleOwner,
						keyboardController,
						app,
						listState,
					) {
						EditFeedbackPreview(
							inputText,
							showStickerPanel,
							showMorePanel,
							showGiftPanel,
							scope,
							voiceMode,
							inputFocusJob,
							app,
							lifecycleOwner,
							focusRequester,
							keyboardController,
							listState,
							searchWindowActive,
						)
					},
					feedbackThread = if (isFeedbackAssistant && feedbackThreads.available) {
						remember(context, myUserOid) { OpenFeedbackThreads(context, myUserOid) }
					} else {
						null
					},
				)
			}
		}
	}
}
