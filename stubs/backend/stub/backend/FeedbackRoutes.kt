// Stand-in for the app's own HTTP backend (tests and the start command), not the real server:
// the product-feedback assistant chat, feedback tickets and their threads, and the "next step"
// product proposals.
package stub.backend

/**
 * Serves feedback and proposal POST routes from in-memory state held in the shared store, using a
 * bot user that is created on first use. Each user needs an assistant chat first, which the
 * session call finds or creates. Each turn then folds a message into the open draft: text adds a
 * line and an image adds a screenshot, the revision goes up, and the bot posts a preview card
 * tagged "r" plus that revision. Confirm only succeeds while the client echoes that same revision
 * tag; it then turns the draft into a numbered ticket with its own thread chat. After that,
 * resolveTicket, the resolution call and replies move the ticket between released, resolved and
 * reopened. Proposal stances and opinions are refused unless the client's revision equals the
 * proposal's. Opinions are deduplicated per user by request key, and lists are paged 20 per page
 * for tickets, thread messages (30 per fetch) and opinions, and 10 for proposals.
 */
class FeedbackDraft(val oid: String, val chatOid: String, val userOid: String) {
    val texts = mutableListOf<String>()
    var screenshots = 0
    var revision = 0
    var status = "collecting"
    var context: Map<String, Any?> = emptyMap()
}

class Ticket(val oid: String, val ticketNo: String, val userOid: String, val chatOid: String, val draft: FeedbackDraft) {
    val submittedAt = now()
    var status = "received"
}

class Proposal(val oid: String, val title: String, val scenario: String, val motivation: String, val scope: String, val impact: String) {
    var revision = 1
    var betaAvailable = false
    var stage = "discussing"
    val createdAt = now()
    val stances = mutableMapOf<String, Pair<String, Int>>()
}

class Opinion(val oid: String, val proposalOid: String, val userOid: String, val body: String, val displayName: String, val requestKey: String) {
    val createdAt = now()
    val likedBy = mutableSetOf<String>()
}

private const val ASSISTANT_OID = "000000000000assistant0"
private const val BETA_PROMPT = "我要参与内测"

private val suggestedQuestions = listOf(
    mapOf("id" to "report_bug", "title" to "我遇到了问题", "prompt" to "我遇到了一个问题："),
    mapOf("id" to "suggest", "title" to "我有个建议", "prompt" to "我有一个建议："),
    mapOf("id" to "free_pro", "title" to "怎么领免费会员？", "prompt" to "怎么领免费会员？", "action" to "free_pro"),
)

private fun Store.assistant(): User = users.getOrPut(ASSISTANT_OID) {
    User(ASSISTANT_OID, "").apply {
        status = "bot"
        name = "小客服"
        onboarding["bot_role"] = "product_assistant"
    }
}

private fun Call.assistantChat(): Chat {
    val bot = store.assistant()
    return store.chats.values.firstOrNull { it.kind == "assistant" && me.oid in it.users }
        ?: Chat(newOid(), listOf(me.oid, bot.oid), "assistant").also {
            store.chats[it.oid] = it
            server.deliver(it, bot.oid, "text", "你好，我是小客服。遇到问题或有建议都可以告诉我，我会整理成反馈交给团队。", null, null)
        }
}

private fun Call.clientContext(): Map<String, Any?> {
    val ctx = obj("client_context") ?: return emptyMap()
    return listOf("platform", "app_version", "app_build", "os_version", "device_model", "page", "screen")
        .associateWith { ctx.get(it)?.takeIf { v -> v.isJsonPrimitive }?.asString }
}

private fun draftJson(draft: FeedbackDraft): Map<String, Any?> = linkedMapOf(
    "oid" to draft.oid,
    "chat_oid" to draft.chatOid,
    "status" to draft.status,
    "state" to draft.status,
    "status_label" to when (draft.status) {
        "awaiting_confirmation" -> "待确认"
        "submitted" -> "已提交"
        "discarded" -> "已放弃"
        else -> "整理中"
    },
    "turn_count" to draft.texts.size + draft.screenshots,
    "title" to draft.texts.firstOrNull()?.take(20).orEmpty(),
    "narrative" to draft.texts.joinToString("\n"),
    "missing_fields" to if (draft.texts.isEmpty()) listOf("narrative") else emptyList(),
    "diagnostics_consent" to null,
    "preview" to mapOf("revision" to "r${draft.revision}", "title" to draft.texts.firstOrNull()?.take(20).orEmpty()),
)

private fun Store.ticketJson(ticket: Ticket): Map<String, Any?> {
    val ctx = ticket.draft.context
    return linkedMapOf(
        "oid" to ticket.oid,
        "ticket_no" to ticket.ticketNo,
        "status" to ticket.status,
        "title" to ticket.draft.texts.firstOrNull()?.take(20).orEmpty(),
        "narrative" to ticket.draft.texts.joinToString("\n"),
        "platform" to ctx["platform"],
        "reported_app_version" to ctx["app_version"],
        "reported_build" to ctx["app_build"],
        "os_version" to ctx["os_version"],
        "device_model" to ctx["device_model"],
        "screenshot_count" to ticket.draft.screenshots,
        "diagnostics_attached" to false,
    )
}

private fun Store.threadTicketJson(ticket: Ticket, viewer: String): Map<String, Any?> {
    val chat = chats.getValue(ticket.chatOid)
    val last = messagesOf(chat, viewer).lastOrNull()
    return linkedMapOf(
        "oid" to ticket.oid,
        "ticket_no" to ticket.ticketNo,
        "title" to ticket.draft.texts.firstOrNull()?.take(20).orEmpty(),
        "narrative" to ticket.draft.texts.joinToString("\n"),
        "status" to ticket.status,
        "status_label" to when (ticket.status) {
            "resolved" -> "已解决"
            "reopened" -> "处理中"
            "released" -> "已上线"
            else -> "已收到"
        },
        "chat_oid" to ticket.chatOid,
        "submitted_at" to ticket.submittedAt,
        "updated_at" to (last?.createdAt ?: ticket.submittedAt),
        "latest_text" to last?.let { preview(it) },
        "needs_reply" to (last != null && last.userOid != viewer && unreadCount(chat, viewer) > 0),
    )
}

private fun Call.ownTicket(oid: String): Ticket = store.tickets[oid]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "反馈不存在")

private fun Store.proposalJson(p: Proposal, viewer: String): Map<String, Any?> {
    val supports = p.stances.values.count { it.first == "support" }
    val stance = p.stances[viewer]
    return linkedMapOf(
        "oid" to p.oid,
        "revision" to p.revision,
        "title" to p.title,
        "scenario" to p.scenario,
        "motivation" to p.motivation,
        "scope" to p.scope,
        "impact" to p.impact,
        "impact_explanation" to "",
        "stage" to p.stage,
        "stage_reason" to "",
        "stage_label" to if (p.stage == "discussing") "讨论中" else p.stage,
        "change_note" to "",
        "epics" to emptyList<String>(),
        "beta_available" to p.betaAvailable,
        "heat" to "$supports 人支持 · ${opinions.count { it.proposalOid == p.oid }} 条意见",
        "stance" to (stance?.first ?: "none"),
        "participation_reset" to false,
        "stance_outdated" to (stance != null && stance.second != p.revision),
    )
}

private fun Store.opinionJson(o: Opinion, viewer: String) = mapOf(
    "oid" to o.oid,
    "body" to o.body,
    "display_name" to o.displayName,
    "heat" to "${o.likedBy.size} 赞",
    "liked" to (viewer in o.likedBy),
)

private fun Call.proposal(oid: String): Proposal = store.proposals.firstOrNull { it.oid == oid } ?: throw Fail(4, "这项提案暂时不可用")

private fun Call.participantJson(): Map<String, Any?> {
    val nickname = me.onboarding["next_step_nickname"] as? String
    return mapOf("nickname" to nickname.orEmpty(), "anonymous" to (nickname == null))
}

private fun Call.proposalDetail(p: Proposal, page: Int): Map<String, Any?> {
    val all = store.opinions.filter { it.proposalOid == p.oid }.sortedByDescending { it.createdAt }
    val slice = all.drop((page - 1) * 20).take(20)
    return mapOf(
        "proposal" to store.proposalJson(p, me.oid),
        "opinions" to slice.map { store.opinionJson(it, me.oid) },
        "page" to page,
        "next_page" to if (page * 20 < all.size) page + 1 else null,
        "participant" to participantJson(),
        "has_pending" to false,
        "opinion_review_required" to false,
    )
}

/**
 * The team answers a ticket: its reply goes into the ticket's thread, and the assistant chat gets a
 * card asking whether the problem is resolved.
 */
fun Server.resolveTicket(ticket: Ticket, reply: String) {
    val bot = store.assistant()
    ticket.status = "released"
    deliver(store.chats.getValue(ticket.chatOid), bot.oid, "text", reply, null, null)
    deliver(store.chats.getValue(ticket.draft.chatOid), bot.oid, "action", reply, mapOf(
        "event" to "feedback_resolution", "event_oid" to newOid(), "ticket_oid" to ticket.oid, "ticket_no" to ticket.ticketNo,
        "title" to "反馈结果确认", "status" to ticket.status,
    ), null)
}

fun Server.feedbackRoutes() {
    post("api/v1/feedback/session/") {
        val chat = assistantChat()
        val draft = store.feedbackDrafts.values.lastOrNull { it.chatOid == chat.oid && it.status in setOf("collecting", "awaiting_confirmation") }
        val answered = store.messages.filter { it.chatOid == chat.oid && it.userOid == store.assistant().oid }.mapNotNull { it.payload?.get("reply_to") }.toSet()
        val pending = store.messagesOf(chat, me.oid).filter { it.userOid == me.oid && it.oid !in answered && draft != null }
        mapOf(
            "capabilities" to mapOf("next_step" to true),
            "chat" to store.chatJson(chat, me.oid),
            "draft" to draft?.let { draftJson(it) },
            "pending_turns" to pending.map { mapOf("message_oid" to it.oid, "message_type" to it.type) },
            "suggested_questions" to suggestedQuestions,
        )
    }

    post("api/v1/feedback/turn/") {
        val chat = chatFor(req("chat_oid"))
        if (chat.kind != "assistant") throw Fail(4, "会话不存在")
        val message = store.messages.firstOrNull { it.oid == req("message_oid") && it.chatOid == chat.oid && it.userOid == me.oid } ?: throw Fail(4, "消息不存在")
        val bot = store.assistant()
        store.messages.firstOrNull { it.chatOid == chat.oid && it.userOid == bot.oid && it.payload?.get("reply_to") == message.oid }?.let { earlier ->
            val draft = store.feedbackDrafts.values.lastOrNull { it.chatOid == chat.oid }
            return@post mapOf("assistant_message" to store.messageJson(earlier), "draft" to draft?.let { draftJson(it) })
        }
        val open = store.feedbackDrafts.values.lastOrNull { it.chatOid == chat.oid && it.status in setOf("collecting", "awaiting_confirmation") }
        if (message.type == "text" && message.text?.trim() == BETA_PROMPT) {
            // A beta request from the NextStep page is answered, and the answer asks whether it helped.
            store.events += mapOf("type" to "beta_signup", "user" to me.oid, "message_oid" to message.oid)
            val answer = server.deliver(chat, bot.oid, "action", "已为你登记内测，名额开放时我会在这里通知你。", mapOf(
                "event" to "assistant_helpfulness", "event_oid" to message.oid, "reply_to" to message.oid, "question" to "这个回答有帮助吗？",
                "options" to listOf(mapOf("value" to "helpful", "label" to "有帮助"), mapOf("value" to "not_helpful", "label" to "没帮助")),
            ), null)
            return@post mapOf("assistant_message" to store.messageJson(answer), "draft" to open?.let { draftJson(it) })
        }
        val draft = open ?: FeedbackDraft(newOid(), chat.oid, me.oid).also { store.feedbackDrafts[it.oid] = it }
        if (message.type == "image") draft.screenshots++ else draft.texts += message.text.orEmpty().trim()
        draft.revision++
        draft.status = "awaiting_confirmation"
        draft.context = clientContext()
        val payload = linkedMapOf<String, Any?>(
            "event" to "feedback_preview",
            "reply_to" to message.oid,
            "draft_oid" to draft.oid,
            "preview_revision" to "r${draft.revision}",
            "title" to draft.texts.firstOrNull()?.take(20).orEmpty(),
            "narrative" to draft.texts.joinToString("\n"),
            "status" to "awaiting_confirmation",
            "screenshot_count" to draft.screenshots,
        ) + draft.context
        val reply = server.deliver(chat, bot.oid, "action", "我把你说的整理成了一条反馈，确认无误就可以提交。", payload, null)
        mapOf("assistant_message" to store.messageJson(reply), "draft" to draftJson(draft))
    }

    post("api/v1/feedback/confirm/") {
        val draft = store.feedbackDrafts[req("draft_oid")]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "反馈草稿不存在")
        if (draft.status == "submitted") {
            val ticket = store.tickets.values.first { it.draft === draft }
            return@post mapOf("ticket" to store.ticketJson(ticket))
        }
        if (req("preview_revision") != "r${draft.revision}") throw Fail(5, "反馈内容有更新，请重新确认")
        if (draft.texts.isEmpty()) throw Fail(2, "请先描述一下问题")
        draft.status = "submitted"
        val bot = store.assistant()
        val thread = Chat(newOid(), listOf(me.oid, bot.oid), "ticket").also { store.chats[it.oid] = it }
        val ticket = Ticket(newOid(), "FB%06d".format(store.tickets.size + 1), me.oid, thread.oid, draft)
        store.tickets[ticket.oid] = ticket
        store.addMessage(thread, me.oid, "text", draft.texts.joinToString("\n"), null, null)
        val message = server.deliver(store.chats.getValue(draft.chatOid), bot.oid, "action", "反馈已提交", mapOf(
            "event" to "feedback_ticket", "ticket_oid" to ticket.oid, "ticket_no" to ticket.ticketNo, "draft_oid" to draft.oid,
            "title" to draft.texts.first().take(20), "narrative" to draft.texts.joinToString("\n"), "status" to "received",
        ) + draft.context, null)
        mapOf("ticket" to store.ticketJson(ticket), "message" to store.messageJson(message))
    }

    post("api/v1/feedback/session/discard/") {
        val draft = store.feedbackDrafts[req("draft_oid")]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "反馈草稿不存在")
        if (draft.status == "submitted") throw Fail(2, "反馈已提交")
        draft.status = "discarded"
        val message = server.deliver(store.chats.getValue(draft.chatOid), store.assistant().oid, "text", "好的，这条反馈先不提交了。", null, null)
        mapOf("discarded" to true, "draft_oid" to draft.oid, "draft" to draftJson(draft), "message" to store.messageJson(message), "suggested_questions" to suggestedQuestions)
    }

    post("api/v1/feedback/helpfulness/") {
        val message = store.messages.firstOrNull { it.oid == req("event_oid") && store.chats[it.chatOid]?.users?.contains(me.oid) == true }
            ?: throw Fail(4, "消息不存在")
        val value = req("value")
        store.events += mapOf("type" to "helpfulness", "user" to me.oid, "event_oid" to message.oid, "value" to value)
        mapOf("helpfulness" to mapOf("event_oid" to message.oid, "value" to value, "recorded_at" to now()))
    }

    post("api/v1/feedback/resolution/") {
        val event = req("event_oid")
        val message = store.messages.firstOrNull { it.payload?.get("event_oid") == event && it.payload?.get("ticket_oid") != null }
        val ticket = ownTicket((message?.payload?.get("ticket_oid") as? String) ?: event)
        val value = req("value")
        ticket.status = if (value == "resolved") "resolved" else "reopened"
        val label = if (ticket.status == "resolved") "已解决" else "处理中"
        val audit = newOid()
        val recordedAt = now()
        store.events += mapOf("type" to "resolution", "user" to me.oid, "oid" to audit, "ticket_oid" to ticket.oid, "value" to value, "comment" to text("comment"))
        // The card in the assistant chat keeps the answer.
        message?.let { it.payload = it.payload.orEmpty() + mapOf(
            "selected_value" to value, "comment" to text("comment"), "recorded_at" to recordedAt, "status" to ticket.status, "user_status_label" to label,
        ) }
        mapOf("resolution" to mapOf(
            "event_oid" to event, "audit_event_oid" to audit, "ticket_oid" to ticket.oid, "value" to value, "comment" to text("comment"),
            "recorded_at" to recordedAt, "ticket_status" to ticket.status, "ticket_status_label" to label,
        ), "message" to message?.let { store.messageJson(it) })
    }

    post("api/v1/product/next-step/open/") {
        val ticket = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(secret().toByteArray().copyOf(32))
        store.events += mapOf("type" to "next_step_handoff", "user" to me.oid, "ticket" to ticket)
        val view = if (str("view") == "feedback") "&view=feedback" else ""
        mapOf("url" to "${store.baseUrl}next-step/handoff/?ticket=$ticket$view")
    }

    post("api/v1/feedback/tickets/") {
        val page = int("page", 1).coerceAtLeast(1)
        val mine = store.tickets.values.filter { it.userOid == me.oid }.sortedByDescending { it.submittedAt }.map { store.threadTicketJson(it, me.oid) }
        val filtered = if (str("filter") == "needs_reply") mine.filter { it["needs_reply"] == true } else mine
        mapOf(
            "tickets" to filtered.drop((page - 1) * 20).take(20),
            "has_more" to (page * 20 < filtered.size),
            "needs_reply_count" to mine.count { it["needs_reply"] == true },
        )
    }

    post("api/v1/feedback/tickets/detail/") {
        val ticket = ownTicket(req("ticket_oid"))
        val list = store.messagesOf(store.chats.getValue(ticket.chatOid), me.oid)
        val end = str("before")?.let { oid -> list.indexOfFirst { it.oid == oid }.takeIf { it >= 0 } } ?: list.size
        val slice = list.take(end).takeLast(30)
        mapOf("ticket" to store.threadTicketJson(ticket, me.oid), "messages" to slice.map { store.messageJson(it) }, "has_more" to (end > slice.size))
    }

    post("api/v1/feedback/tickets/reply/") {
        val ticket = ownTicket(req("ticket_oid"))
        val message = server.deliver(store.chats.getValue(ticket.chatOid), me.oid, "text", req("text"), null, str("client_msg_id"))
        if (ticket.status == "resolved") ticket.status = "reopened"
        mapOf("ticket" to store.threadTicketJson(ticket, me.oid), "message" to store.messageJson(message))
    }

    post("api/v1/feedback/tickets/image/complete/") {
        val ticket = ownTicket(req("ticket_oid"))
        if (req("chat_oid") != ticket.chatOid) throw Fail(4, "会话不存在")
        val payload = chatImagePayload(req("image_oid"), strings("uploaded_kinds"))
        val message = server.deliver(store.chats.getValue(ticket.chatOid), me.oid, "image", "[图片]", payload, str("client_msg_id"))
        ticket.draft.screenshots++
        mapOf("ticket" to store.threadTicketJson(ticket, me.oid), "message" to store.messageJson(message))
    }

    post("api/v1/product/next-step/list/") {
        val page = int("page", 1).coerceAtLeast(1)
        val sorted = if (str("sort") == "hot") store.proposals.sortedByDescending { p -> p.stances.size + store.opinions.count { it.proposalOid == p.oid } }
        else store.proposals.sortedByDescending { it.createdAt }
        mapOf(
            "proposals" to sorted.drop((page - 1) * 10).take(10).map { store.proposalJson(it, me.oid) },
            "page" to page,
            "next_page" to if (page * 10 < sorted.size) page + 1 else null,
            "participant" to participantJson(),
        )
    }

    post("api/v1/product/next-step/detail/") { proposalDetail(proposal(req("oid")), int("discussion", 1).coerceAtLeast(1)) }

    post("api/v1/product/next-step/participant/") {
        val anonymous = bool("anonymous") ?: true
        val nickname = text("nickname")
        if (!anonymous && nickname.length !in 2..24) throw Fail(1, "昵称需要 2 到 24 个字")
        if (anonymous) me.onboarding.remove("next_step_nickname") else me.onboarding["next_step_nickname"] = nickname
        mapOf("participant" to participantJson())
    }

    post("api/v1/product/next-step/stance/") {
        val p = proposal(req("oid"))
        if (int("revision", 0) != p.revision) throw Fail(5, "提案已更新，请刷新后再表态")
        when (val value = req("value")) {
            "none" -> p.stances.remove(me.oid)
            "support" -> p.stances[me.oid] = value to p.revision
            "concern" -> if (text("reason").length < 4) throw Fail(1, "请至少写 4 个字说明顾虑") else p.stances[me.oid] = value to p.revision
            else -> throw Fail(1, "表态不正确")
        }
        proposalDetail(p, 1)
    }

    post("api/v1/product/next-step/opinion/") {
        val p = proposal(req("oid"))
        val body = req("body")
        if (body.length > 2000) throw Fail(1, "意见最多 2000 字")
        if (int("revision", 0) != p.revision) throw Fail(5, "提案已更新，请刷新后再发表")
        val key = req("request_key")
        if (store.opinions.none { it.userOid == me.oid && it.requestKey == key }) {
            val name = if (bool("anonymous") != false) "匿名参与者" else (me.onboarding["next_step_nickname"] as? String ?: me.name)
            store.opinions += Opinion(newOid(), p.oid, me.oid, body, name, key)
        }
        proposalDetail(p, 1)
    }

    post("api/v1/product/next-step/like/") {
        val opinion = store.opinions.firstOrNull { it.oid == req("oid") } ?: throw Fail(4, "意见不存在")
        if (bool("active") != false) opinion.likedBy += me.oid else opinion.likedBy -= me.oid
        proposalDetail(proposal(opinion.proposalOid), 1)
    }
}
