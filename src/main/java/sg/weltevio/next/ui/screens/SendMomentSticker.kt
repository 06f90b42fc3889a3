/*
 * Sends a sticker to the moment's matched diary owner as a chat message. It first calls openChat
 * for that user, then sends an image-type message to the returned chat, with the sticker id and
 * path in the extra map. selectedStickerOid stays set after the call, while sendingStickerOid is
 * cleared on each of the three outcomes: sent, send failed, or chat not opened.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.UUID
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStickerItem

/**
 * 以表情消息发送到与对方的会话
 */
internal suspend fun sendMomentSticker(
    sticker: MomentStickerItem,
    chatRepository: ChatRepository,
    moment: Moment,
    selectedStickerOid: MutableState<String?>,
    sendingStickerOid: MutableState<String?>,
    stickerRepository: StickerRepository,
    context: Context
) {
    selectedStickerOid.value = sticker.stickerOid
    sendingStickerOid.value = sticker.stickerOid
    val openResult = chatRepository.openChat(moment.matched_diary_owner_oid)
    openResult.onSuccess { chat ->
        val extra = mapOf(
            "event" to "sticker",
            "sticker_oid" to sticker.stickerOid,
            "sticker_path" to sticker.stickerPath
        )
        val sendResult = chatRepository.sendMessage(
            chatOid = chat.oid,
            messageType = "image",
            content = "[表情]",
            extra = extra,
            clientId = UUID.randomUUID().toString()
        )
        sendResult.onSuccess {
            // 发送成功后标记表情使用
            stickerRepository.useSticker(sticker.stickerOid)
            sendingStickerOid.value = null
            Toast.makeText(context, "已发送", Toast.LENGTH_SHORT).show()
        }.onFailure {
            sendingStickerOid.value = null
            Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        sendingStickerOid.value = null
        Toast.makeText(context, it.message ?: "打开会话失败", Toast.LENGTH_SHORT).show()
    }
}
