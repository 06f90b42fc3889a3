// Stand-in for the app's own HTTP backend (tests and the start command), not the real server:
// chats and messages between users (text, image, voice, revoke, read, search), blocks and
// reports, friends and stickers.
package stub.backend

import java.time.LocalDate
import java.time.ZoneId

private const val PAGE = 20
private const val REVOKE_SECONDS = 120

fun Call.chatFor(oid: String): Chat = store.chats[oid]?.takeIf { me.oid in it.users } ?: throw Fail(4, "会话不存在")

/** Stores a message from [from] and tells the other side over SSE; a repeated client id returns the first message. */
fun Server.deliver(chat: Chat, from: String, type: String, text: String?, payload: Map<String, Any?>?, clientMsgId: String?): Message {
    clientMsgId?.let { id -> store.messages.firstOrNull { it.chatOid == chat.oid && it.userOid == from && it.clientMsgId == id } }?.let { return it }
    if (chat.kind == "user") {
        val peer = chat.peerOf(from)
        if (store.blocked(from, peer)) throw Fail(7, "你已拉黑对方，解除后才能发消息")
        if (store.blocked(peer, from)) throw Fail(7, "消息已发出，但被对方拒收了")
    }
    val message = store.addMessage(chat, from, type, text, payload, clientMsgId)
    chat.users.filter { it != from }.forEach { push(it, "new_msg", mapOf("chat_oid" to chat.oid, "message_oid" to message.oid, "user_oid" to from)) }
    return message
}

private fun Call.chatSorted(list: List<Chat>): List<Chat> = list.sortedWith(
    compareByDescending<Chat> { it.state.getValue(me.oid).pinnedAt ?: 0L }
        .thenByDescending { chat -> store.messagesOf(chat, me.oid).lastOrNull()?.createdAt ?: 0L },
)

private fun Call.listedChats(): List<Chat> = store.chats.values.filter { chat ->
    me.oid in chat.users && chat.kind != "ticket" && (store.messagesOf(chat, me.oid).isNotEmpty() || chat.state.getValue(me.oid).pinnedAt != null)
}

private fun Call.friendUpdates(): List<Map<String, Any?>> = store.friends[me.oid].orEmpty().keys.mapNotNull { oid ->
    val friend = store.users[oid] ?: return@mapNotNull null
    val latest = store.profileDiaries(friend, me.oid).maxByOrNull { it.createdAt } ?: return@mapNotNull null
    if (latest.createdAt < now() - 7 * 86_400_000L) return@mapNotNull null
    mapOf(
        "oid" to latest.oid,
        "name" to friend.name,
        "gender" to friend.gender,
        "avatar_path" to friend.avatarPath,
        "avatar_frame_id" to friend.avatarFrameId,
        "last_published_at" to seconds(latest.createdAt),
        "remark" to store.remarkOf(me.oid, oid),
    )
}

private fun window(list: List<Message>, anchor: Int, before: Int, after: Int, store: Store): Map<String, Any?> {
    if (anchor < 0) return mapOf("anchor_oid" to null, "has_more_before" to list.isNotEmpty(), "has_more_after" to false, "messages" to emptyList<Any>())
    val from = (anchor - before).coerceAtLeast(0)
    val to = (anchor + after).coerceAtMost(list.size)
    return mapOf(
        "anchor_oid" to list[anchor].oid,
        "has_more_before" to (from > 0),
        "has_more_after" to (to < list.size),
        "messages" to list.subList(from, to).map { store.messageJson(it) },
    )
}

private fun Call.imageKinds(): Map<String, Triple<String, Int?, Int?>> {
    val uploads = obj("uploads") ?: throw Fail(1, "缺少参数 uploads")
    return uploads.entrySet().associate { (kind, value) ->
        val v = value.asJsonObject
        kind to Triple(v.get("mime_type")?.asString ?: "image/jpeg", v.get("w")?.asInt, v.get("h")?.asInt)
    }
}

private fun Call.originalQuota(): Map<String, Any?> {
    val limit = if (me.isPro()) 100 else 0
    val used = store.usedToday(me.oid, "original")
    val extra = store.balance(me.oid, "CHAT_ORIGINAL")
    return mapOf(
        "original_limit" to limit + extra,
        "original_used" to used,
        "original_remaining" to (limit - used).coerceAtLeast(0) + extra,
        "original_retention_days" to 30,
        "is_pro" to me.isPro(),
    )
}

/** Starts a chat image: one signed target per kind; the original only when Pro or a bought unlock allows it. */
fun Call.initChatImage(chat: Chat): Map<String, Any?> {
    val kinds = imageKinds()
    val allowed = bool("request_original") == true && (originalQuota()["original_remaining"] as Int) > 0
    val imageOid = newOid()
    val targets = kinds.filterKeys { it != "original" || allowed }.map { (kind, spec) ->
        val key = "${imageOid}_$kind"
        store.images[key] = Image(key, me.oid, spec.first, 0, spec.second, spec.third, 0).also { it.diaryOid = "chat:${chat.oid}" }
        uploadTarget(key, spec.first) + ("kind" to kind)
    }
    return mapOf(
        "image_oid" to imageOid,
        "client_msg_id" to str("client_msg_id"),
        "original_allowed" to allowed,
        "original_retained_until" to if (allowed) seconds(now()) + 30 * 86_400 else null,
        "uploads" to targets,
        "quota" to originalQuota(),
    )
}

/** The payload of a finished chat image: one path per uploaded kind. */
fun Call.chatImagePayload(imageOid: String, kinds: List<String>): Map<String, Any?> {
    val present = kinds.map { it.lowercase() }.filter { kind ->
        val image = store.images["${imageOid}_$kind"]
        image != null && image.ownerOid == me.oid && store.blobs[image.oid] != null
    }
    if ("thumbnail" !in present && "preview" !in present) throw Fail(2, "图片还没有上传完成")
    if ("original" in present && !me.isPro()) store.addBalance(me.oid, "CHAT_ORIGINAL", -1)
    if ("original" in present) store.useToday(me.oid, "original")
    val main = store.images["${imageOid}_preview"] ?: store.images["${imageOid}_thumbnail"]
    val payload = linkedMapOf<String, Any?>("image_oid" to imageOid, "w" to main?.w, "h" to main?.h)
    present.forEach { payload["${it}_path"] = "media/${imageOid}_$it" }
    return payload
}

private fun Call.sendRequest(target: User, source: String): Map<String, Any?> {
    if (target.oid == me.oid) throw Fail(1, "不能添加自己")
    if (store.areFriends(me.oid, target.oid)) throw Fail(2, "你们已经是好友了")
    if (store.eitherBlocked(me.oid, target.oid)) throw Fail(7, "无法添加对方")
    val reverse = store.friendRequests.firstOrNull { it.fromOid == target.oid && it.toOid == me.oid && it.status == "pending" }
    if (reverse != null) {
        reverse.status = "accepted"
        makeFriends(me.oid, target.oid)
        return mapOf("msg" to "已成为好友")
    }
    if (store.friendRequests.none { it.fromOid == me.oid && it.toOid == target.oid && it.status == "pending" }) {
        store.friendRequests += FriendRequest(newOid(), me.oid, target.oid, source, now())
    }
    return mapOf("msg" to "申请已发送")
}

private fun Call.makeFriends(a: String, b: String) {
    store.friends.getOrPut(a) { mutableMapOf() }.putIfAbsent(b, "")
    store.friends.getOrPut(b) { mutableMapOf() }.putIfAbsent(a, "")
}

private fun Call.unfriend(a: String, b: String) {
    store.friends[a]?.remove(b)
    store.friends[b]?.remove(a)
}

fun Store.stickerJson(sticker: Sticker, owner: String?): Map<String, Any?> {
    val favorites = owner?.let { favoriteStickers[it] }
    return linkedMapOf(
        "oid" to sticker.oid,
        "w" to sticker.w,
        "h" to sticker.h,
        "size" to sticker.size,
        "source" to sticker.source,
        "last_used_at" to favorites?.get(sticker.oid)?.let { seconds(it) },
        "path" to sticker.path,
        "kind" to "image",
        "is_favorited" to (favorites?.containsKey(sticker.oid) == true),
        "pack_oid" to sticker.packOid,
        "asset_oid" to sticker.packOid?.let { sticker.oid },
    )
}

fun Server.chatRoutes() {
    get("api/v1/chats/") {
        val unreadOnly = bool("unread_only") == true
        val list = chatSorted(listedChats()).filter { !unreadOnly || store.unreadCount(it, me.oid) > 0 }
        mapOf("chats" to list.drop(int("offset", 0)).take(PAGE).map { store.chatJson(it, me.oid) }, "updates" to friendUpdates())
    }

    get("api/v1/chats/v2/") {
        val mode = str("mode") ?: "normal"
        val unreadOnly = bool("unread_only") == true
        val all = listedChats()
        val lit = all.filter { store.litOnly(it, me.oid) }
        val base = when (mode) {
            "lit", "lit_only", "likes" -> lit
            "all" -> all
            else -> if (bool("lit_fold_all") != false) all - lit.toSet() else all
        }
        val list = chatSorted(base).filter { !unreadOnly || store.unreadCount(it, me.oid) > 0 }
        val latestLit = chatSorted(lit).firstOrNull()
        mapOf(
            "mode" to mode,
            "chats" to list.drop(int("offset", 0)).take(PAGE).map { store.chatJson(it, me.oid) },
            "updates" to friendUpdates(),
            "lit_only_summary" to mapOf(
                "has_items" to lit.isNotEmpty(),
                "unread_count" to lit.sumOf { store.unreadCount(it, me.oid) },
                "latest_chat" to latestLit?.let { store.chatJson(it, me.oid) },
            ),
            "pinned_chat_oids" to all.filter { it.state.getValue(me.oid).pinnedAt != null }.map { it.oid },
            "folded_chat_oids" to if (base === lit || mode == "all") emptyList() else lit.map { it.oid },
        )
    }

    post("api/v1/chats/open/") {
        val target = store.user(req("target_user_oid"))?.takeIf { it.status == "active" } ?: throw Fail(4, "用户不存在")
        if (target.oid == me.oid) throw Fail(1, "不能和自己聊天")
        if (store.eitherBlocked(me.oid, target.oid)) throw Fail(7, "无法和对方聊天")
        mapOf("chat" to store.chatJson(store.chatBetween(me.oid, target.oid)!!, me.oid))
    }

    post("api/v1/chats/preferences/") {
        val chat = chatFor(req("chat_oid"))
        val state = chat.state.getValue(me.oid)
        bool("is_pinned")?.let { state.pinnedAt = if (it) now() else null }
        bool("is_muted")?.let { state.muted = it }
        mapOf("chat" to store.chatJson(chat, me.oid))
    }

    post("api/v1/chats/delete/") {
        val chat = chatFor(req("chat_oid"))
        val state = chat.state.getValue(me.oid)
        state.clearedAt = now() + 1
        state.pinnedAt = null
        null
    }

    get("api/v1/chats/messages/") {
        val chat = chatFor(req("chat_oid"))
        val list = store.messagesOf(chat, me.oid)
        val after = str("after")?.let { oid -> list.indexOfFirst { it.oid == oid } }
        val before = str("before")?.let { oid -> list.indexOfFirst { it.oid == oid } }
        val slice = when {
            after != null -> list.drop(after + 1).take(100)
            before != null -> list.take(before.coerceAtLeast(0)).takeLast(PAGE)
            else -> list.takeLast(PAGE)
        }
        mapOf("messages" to slice.map { store.messageJson(it) })
    }

    get("api/v1/chats/messages/bootstrap/") {
        val chat = chatFor(req("chat_oid"))
        val list = store.messagesOf(chat, me.oid)
        val state = chat.state.getValue(me.oid)
        val latest = int("latest_limit", 20).coerceIn(1, 100)
        val readIndex = list.indexOfFirst { it.oid == state.lastReadOid }
        val firstUnread = list.withIndex().firstOrNull { (i, m) -> i > readIndex && m.userOid != me.oid }?.index ?: -1
        val anchor = str("unread_anchor_oid")?.let { oid -> list.indexOfFirst { it.oid == oid } } ?: firstUnread
        val peer = chat.peerOf(me.oid)
        mapOf(
            "latest_window" to window(list, (list.size - latest).coerceAtLeast(0).takeIf { list.isNotEmpty() } ?: -1, 0, latest, store),
            "unread_window" to window(list, anchor, int("unread_before_limit", 10), int("unread_after_limit", 100), store),
            "last_read_message_oid" to state.lastReadOid,
            "unread_count" to store.unreadCount(chat, me.oid),
            "is_blocked" to store.eitherBlocked(me.oid, peer),
            "i_blocked" to store.blocked(me.oid, peer),
            "they_blocked" to store.blocked(peer, me.oid),
        )
    }

    post("api/v1/chats/send/") {
        val chat = chatFor(req("chat_oid"))
        val type = str("type") ?: "text"
        val text = str("text")
        if (type == "text" && text.isNullOrBlank()) throw Fail(1, "消息不能为空")
        if ((text?.length ?: 0) > 2000) throw Fail(1, "消息太长了")
        @Suppress("UNCHECKED_CAST")
        val payload = obj("payload")?.let { server.gson.fromJson(it, Map::class.java) as Map<String, Any?> }
        val message = server.deliver(chat, me.oid, type, text, payload, str("client_msg_id"))
        mapOf("message" to store.messageJson(message))
    }

    post("api/v1/chats/image/upload/init/") {
        val chat = chatFor(req("chat_oid"))
        if (chat.kind == "user" && store.eitherBlocked(me.oid, chat.peerOf(me.oid))) throw Fail(7, "无法给对方发消息")
        initChatImage(chat)
    }

    post("api/v1/chats/image/upload/complete/") {
        val chat = chatFor(req("chat_oid"))
        val payload = chatImagePayload(req("image_oid"), strings("uploaded_kinds"))
        mapOf("message" to store.messageJson(server.deliver(chat, me.oid, "image", "[图片]", payload, str("client_msg_id"))))
    }

    post("api/v1/chats/voice/upload/init/") {
        val chat = chatFor(req("chat_oid"))
        val duration = long("duration_ms") ?: 0L
        if (duration < 500) throw Fail(1, "说话时间太短")
        if (duration > 60_000) throw Fail(1, "语音最长 60 秒")
        if (!me.isPro() && store.balance(me.oid, "VOICE_MESSAGE") <= 0) throw Fail(3, "语音消息为会员功能")
        val mime = obj("audio")?.get("mime_type")?.asString ?: "audio/wav"
        val voiceOid = newOid()
        store.images[voiceOid] = Image(voiceOid, me.oid, mime, obj("audio")?.get("size")?.asInt ?: 0, null, null, 0).also {
            it.diaryOid = "chat:${chat.oid}"
            it.durationMs = duration
        }
        mapOf("voice_oid" to voiceOid, "upload" to uploadTarget(voiceOid, mime).let { mapOf("upload_url" to it["upload_url"], "headers" to it["headers"], "key" to voiceOid) })
    }

    post("api/v1/chats/voice/upload/complete/") {
        val chat = chatFor(req("chat_oid"))
        val voice = store.images[req("voice_oid")]?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "语音不存在")
        if (store.blobs[voice.oid] == null) throw Fail(2, "语音还没有上传完成")
        val clientMsgId = str("client_msg_id")
        val repeated = store.messages.any { it.chatOid == chat.oid && it.clientMsgId == clientMsgId && clientMsgId != null }
        if (!repeated && !me.isPro()) {
            if (store.balance(me.oid, "VOICE_MESSAGE") <= 0) throw Fail(3, "语音消息为会员功能")
            store.addBalance(me.oid, "VOICE_MESSAGE", -1)
        }
        val payload = mapOf("voice_oid" to voice.oid, "audio_path" to "media/${voice.oid}", "duration_ms" to voice.durationMs, "mime_type" to voice.mime)
        mapOf("message" to store.messageJson(server.deliver(chat, me.oid, "voice", "[语音]", payload, clientMsgId)))
    }

    post("api/v1/chats/read/") {
        val chat = chatFor(req("chat_oid"))
        val list = store.messagesOf(chat, me.oid)
        val target = list.indexOfFirst { it.oid == req("last_read_message_oid") }
        if (target < 0) throw Fail(4, "消息不存在")
        val state = chat.state.getValue(me.oid)
        if (target > list.indexOfFirst { it.oid == state.lastReadOid }) state.lastReadOid = list[target].oid
        null
    }

    post("api/v1/chats/revoke/") {
        val chat = chatFor(req("chat_oid"))
        val message = store.messages.firstOrNull { it.oid == req("message_oid") && it.chatOid == chat.oid } ?: throw Fail(4, "消息不存在")
        if (message.userOid != me.oid) throw Fail(2, "只能撤回自己的消息")
        if (now() - message.createdAt > REVOKE_SECONDS * 1000L) throw Fail(2, "超过 2 分钟的消息不能撤回")
        message.status = "revoked"
        chat.users.forEach { server.push(it, "msg_revoked", mapOf("chat_oid" to chat.oid, "message_oid" to message.oid)) }
        mapOf("message" to store.messageJson(message))
    }

    post("api/v1/chats/messages/search/") {
        val query = req("query")
        val zone = ZoneId.systemDefault()
        val start = str("start_date")?.let { LocalDate.parse(it).atStartOfDay(zone).toInstant().toEpochMilli() }
        val end = str("end_date")?.let { LocalDate.parse(it).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() }
        val chats = str("chat_oid")?.let { listOf(chatFor(it)) } ?: listedChats()
        val beforeAt = str("before")?.let { oid -> store.messages.firstOrNull { it.oid == oid }?.createdAt }
        val hits = chats.flatMap { chat -> store.messagesOf(chat, me.oid).map { chat to it } }
            .filter { (_, m) -> m.status == "visible" && m.type == "text" && m.text.orEmpty().contains(query, ignoreCase = true) }
            .filter { (_, m) -> (start == null || m.createdAt >= start) && (end == null || m.createdAt < end) && (beforeAt == null || m.createdAt < beforeAt) }
            .sortedByDescending { it.second.createdAt }
        val limit = int("limit", 30).coerceIn(1, 100)
        val page = hits.take(limit)
        mapOf(
            "results" to page.map { (chat, m) -> mapOf("chat" to store.chatJson(chat, me.oid), "message" to store.messageJson(m)) },
            "next_before" to if (hits.size > limit) page.last().second.oid else null,
        )
    }

    post("api/v1/chats/read_likes_only/") {
        val cleared = listedChats().filter { store.litOnly(it, me.oid) && store.unreadCount(it, me.oid) > 0 }
        cleared.forEach { chat -> chat.state.getValue(me.oid).lastReadOid = store.messagesOf(chat, me.oid).last().oid }
        mapOf("cleared_chat_oids" to cleared.map { it.oid }, "count" to cleared.size)
    }

    post("api/v1/user/block/") {
        val target = store.user(req("target_user_oid")) ?: throw Fail(4, "用户不存在")
        if (target.oid == me.oid) throw Fail(1, "不能拉黑自己")
        if (!store.blocked(me.oid, target.oid)) store.blocks += Block(newOid(), me.oid, target.oid, text("reason"), str("detail"), now())
        unfriend(me.oid, target.oid)
        store.friendRequests.filter { it.status == "pending" && setOf(it.fromOid, it.toOid) == setOf(me.oid, target.oid) }.forEach { it.status = "ignored" }
        null
    }

    post("api/v1/user/unblock/") {
        store.blocks.removeAll { it.byOid == me.oid && it.targetOid == req("target_user_oid") }
        null
    }

    post("api/v1/user/blocks/") {
        mapOf("blocks" to store.blocks.filter { it.byOid == me.oid }.sortedByDescending { it.createdAt }.mapNotNull { block ->
            store.users[block.targetOid]?.let {
                mapOf("oid" to block.oid, "user" to store.userJson(it, me.oid), "reason" to block.reason, "detail" to block.detail, "blocked_at" to seconds(block.createdAt))
            }
        })
    }

    post("api/v1/user/report/") {
        store.user(req("target_user_oid")) ?: throw Fail(4, "用户不存在")
        val oid = newOid()
        store.reports += mapOf("oid" to oid, "by" to me.oid, "target" to req("target_user_oid"), "reason" to text("reason"), "detail" to text("detail"),
            "source" to text("source"), "diary_oid" to str("diary_oid"), "chat_oid" to str("chat_oid"), "moment_oid" to str("moment_oid"))
        mapOf("report_oid" to oid)
    }

    friendRoutes()
    stickerRoutes()
}

private fun Server.friendRoutes() {
    post("api/v1/friends/request/by_code/") {
        val code = req("invite_code").uppercase()
        val target = store.users.values.firstOrNull { it.inviteCode == code && it.status == "active" } ?: throw Fail(4, "好友码不存在")
        sendRequest(target, "code")
    }

    post("api/v1/friends/request/") {
        val target = store.user(req("to_user_oid"))?.takeIf { it.status == "active" } ?: throw Fail(4, "用户不存在")
        sendRequest(target, "profile")
    }

    get("api/v1/friends/requests/") {
        val pending = store.friendRequests.filter { it.toOid == me.oid && it.status == "pending" }.sortedByDescending { it.createdAt }
        mapOf("requests" to pending.mapNotNull { request ->
            store.users[request.fromOid]?.let {
                mapOf("oid" to request.oid, "from_user" to store.userJson(it, me.oid), "status" to request.status, "source" to request.source, "created_at" to seconds(request.createdAt))
            }
        })
    }

    post("api/v1/friends/request/{request_oid}/action/") {
        val request = store.friendRequests.firstOrNull { it.oid == params["request_oid"] && it.toOid == me.oid } ?: throw Fail(4, "申请不存在")
        if (request.status != "pending") throw Fail(2, "申请已处理")
        when (req("action")) {
            "accept" -> {
                if (store.eitherBlocked(me.oid, request.fromOid)) throw Fail(7, "无法添加对方")
                request.status = "accepted"
                makeFriends(me.oid, request.fromOid)
            }
            "reject" -> request.status = "rejected"
            "ignore" -> request.status = "ignored"
            else -> throw Fail(1, "操作不正确")
        }
        null
    }

    get("api/v1/friends/list/") {
        mapOf("friends" to store.friends[me.oid].orEmpty().keys.mapNotNull { store.users[it] }.sortedBy { it.name }.map { store.userJson(it, me.oid) })
    }

    post("api/v1/friends/remove/") {
        val target = req("target_user_oid")
        if (!store.areFriends(me.oid, target)) throw Fail(2, "你们还不是好友")
        unfriend(me.oid, target)
        null
    }

    post("api/v1/friends/remark/") {
        val friend = req("friend_oid")
        if (!store.areFriends(me.oid, friend)) throw Fail(2, "你们还不是好友")
        val remark = text("remark")
        if (remark.length > 20) throw Fail(1, "备注太长了")
        store.friends.getValue(me.oid)[friend] = remark
        null
    }
}

private fun Server.stickerRoutes() {
    post("api/v1/sticker/list/") {
        val favorites = store.favoriteStickers[me.oid].orEmpty()
        val mine = favorites.keys.mapNotNull { store.stickers[it] }.map { store.stickerJson(it, me.oid) }
        val packs = store.stickerPacks.mapIndexed { index, pack ->
            mapOf("oid" to pack.oid, "type" to "pack", "title" to pack.title, "icon" to pack.stickerOids.firstOrNull()?.let { store.stickers[it]?.path },
                "sort_order" to index + 1, "stickers" to pack.stickerOids.mapNotNull { store.stickers[it] }.map { store.stickerJson(it, me.oid) })
        }
        mapOf(
            "stickers" to mine,
            "categories" to listOf(mapOf("oid" to "favorite", "type" to "favorite", "title" to "收藏", "icon" to null, "sort_order" to 0, "stickers" to mine)) + packs,
        )
    }

    post("api/v1/sticker/upload/") {
        val (oid, part) = storeFilePart()
        val sticker = Sticker(oid, "media/$oid", null, null, part.bytes.size, "upload")
        store.stickers[oid] = sticker
        store.favoriteStickers.getOrPut(me.oid) { linkedMapOf() }[oid] = null
        mapOf("sticker" to store.stickerJson(sticker, me.oid))
    }

    post("api/v1/sticker/add/") {
        val oid = req("sticker_oid")
        val sticker = store.stickers[oid] ?: store.blobs[oid]?.let { blob ->
            Sticker(oid, "media/$oid", null, null, blob.bytes.size, "message").also { store.stickers[oid] = it }
        } ?: throw Fail(4, "表情不存在")
        store.favoriteStickers.getOrPut(me.oid) { linkedMapOf() }.putIfAbsent(sticker.oid, null)
        mapOf("sticker" to store.stickerJson(sticker, me.oid))
    }

    post("api/v1/sticker/delete/") {
        val favorites = store.favoriteStickers[me.oid]?.takeIf { it.containsKey(req("sticker_oid")) } ?: throw Fail(4, "表情不存在")
        favorites.remove(req("sticker_oid"))
        null
    }

    post("api/v1/sticker/use/") {
        val sticker = store.stickers[req("sticker_oid")] ?: throw Fail(4, "表情不存在")
        store.favoriteStickers[me.oid]?.let { if (it.containsKey(sticker.oid)) it[sticker.oid] = now() }
        mapOf("sticker" to store.stickerJson(sticker, me.oid))
    }

    post("api/v1/moment/sticker_collections/") {
        val scene = str("scene") ?: "moment_reply"
        mapOf("collections" to store.stickerPacks.filter { it.scene == scene }.mapIndexed { index, pack ->
            mapOf(
                "oid" to pack.oid, "title" to pack.title, "scene" to pack.scene, "default_visible_count" to 4, "sort_order" to index,
                "items" to pack.stickerOids.mapNotNull { store.stickers[it] }.map {
                    mapOf("oid" to it.oid, "title" to pack.title, "description" to null, "sticker_oid" to it.oid, "sticker_path" to it.path,
                        "w" to it.w, "h" to it.h, "size" to it.size, "pack_oid" to pack.oid, "asset_oid" to it.oid)
                },
            )
        })
    }
}
