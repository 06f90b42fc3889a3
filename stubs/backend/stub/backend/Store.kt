// Stand-in for the app's own HTTP backend (tests and the start command), not the real server:
// the in-memory store with its records and the JSON views the app's DTOs read.
package stub.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong

private val random = SecureRandom()
private val counter = AtomicLong(System.currentTimeMillis() / 1000)

/** 24 hex characters, unique in this process. */
fun newOid(): String = "%010x".format(counter.incrementAndGet()) + (1..14).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

/** 26 characters, the shape the app checks for ad request ids. */
fun newRequestId(): String = (1..26).map { "0123456789ABCDEFGHJKMNPQRSTVWXYZ"[random.nextInt(32)] }.joinToString("")

fun secret(): String = (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

fun now(): Long = System.currentTimeMillis()

fun seconds(millis: Long): Long = millis / 1000

fun hashPassword(salt: String, password: String): String =
    MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

/** Digits of a mainland number: "+86 138-0000-0000" and "13800000000" are the same phone. */
fun normalizePhone(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    return if (digits.length == 13 && digits.startsWith("86")) digits.drop(2) else digits
}

data class Audience(
    val allowEcho: Boolean = true,
    val allowPull: Boolean = true,
    val visibleOnProfile: Boolean = true,
    val visibleToFriends: Boolean = true,
    val visibleToStrangers: Boolean = true,
) {
    val closed: Boolean get() = !allowEcho && !allowPull && !visibleOnProfile && !visibleToFriends && !visibleToStrangers
}

class User(val oid: String, var phone: String) {
    var status = "pending"
    var salt = secret()
    var passwordHash: String? = null
    var name = ""
    var gender = "U"
    var genderVisible = true
    var description = ""
    val inviteCode = oid.takeLast(6).uppercase()
    var avatarPath: String? = null
    var avatarFrameId: String? = null
    var nameColorId: String? = null
    var homeBackgroundPath: String? = null
    var profileBackgroundPath: String? = null
    var themeColorId: String? = null
    var themeClassic = false
    var homeMode = "listener"
    var enablePull = "default"
    var friendVisibleDiaryCount: Int? = null
    var strangerVisibleDiaryCount: Int? = null
    var proUntil = 0L
    var defaultAudience = Audience()
    var pushEnabled = true
    val pushTypes = mutableSetOf<String>()
    val pushTokens = mutableMapOf<String, String>()
    var invitedBy: String? = null
    var signupSource: String? = null
    var signupSourceDetail: String? = null
    var deletionRequestedAt: Long? = null
    val onboarding = mutableMapOf<String, Any?>()
    val milestones = mutableListOf<String>()
    val createdAt = now()

    fun isPro(): Boolean = proUntil > now()
    fun checkPassword(password: String): Boolean = passwordHash != null && passwordHash == hashPassword(salt, password)
    fun setPassword(password: String) {
        salt = secret()
        passwordHash = hashPassword(salt, password)
    }
}

class Diary(val oid: String, val ownerOid: String, var content: String, val createdAt: Long) {
    var editedAt: Long? = null
    var imageOids: List<String> = emptyList()
    var audience = Audience()
    var genderFilter = "none"
    var pinned = false
    var deletedAt: Long? = null
    var collectionOid: String? = null
    var status = "searching"
}

class Image(val oid: String, val ownerOid: String, val mime: String, val size: Int, val w: Int?, val h: Int?, var pos: Int) {
    var uploaded = false
    var diaryOid: String? = null
    var durationMs = 0L
}

class Blob(val bytes: ByteArray, val contentType: String)

/** A signed upload target: PUT to upload/{key}?sig={secret} stores the bytes under key. */
class UploadSlot(val key: String, val secret: String, val ownerOid: String, val mime: String, val expiresAt: Long)

class Comment(
    val oid: String,
    val diaryOid: String,
    val userOid: String,
    val content: String,
    val visibility: String,
    val createdAt: Long,
    val replyToOid: String?,
)

class Like(val oid: String, val diaryOid: String, val userOid: String, val createdAt: Long, val momentOid: String?, val sourceDiaryOid: String?) {
    var hiddenFromHistory = false
}

/** A match shown to userOid: its own diary (or "PULL") beside another user's diary. */
class Moment(val oid: String, val userOid: String, val diaryOid: String, val matchedDiaryOid: String, val rank: Int, val score: Float) {
    val createdAt = now()
    var read = false
    var liked = false
}

class RefillPack(val oid: String, val userOid: String, val diaryOid: String, val clientRequestId: String) {
    var status = "pending"
    var momentOids: List<String> = emptyList()
}

class ChatState {
    var lastReadOid: String? = null
    var pinnedAt: Long? = null
    var muted = false
    var clearedAt = 0L
}

class Chat(val oid: String, val users: List<String>, val kind: String = "user") {
    val state = users.associateWith { ChatState() }
    fun peerOf(userOid: String): String = users.firstOrNull { it != userOid } ?: userOid
}

class Message(
    val oid: String,
    val chatOid: String,
    val userOid: String,
    val type: String,
    val text: String?,
    var payload: Map<String, Any?>?,
    val clientMsgId: String?,
    val createdAt: Long,
) {
    var status = "visible"
}

class FriendRequest(val oid: String, val fromOid: String, val toOid: String, val source: String, val createdAt: Long) {
    var status = "pending"
}

class Block(val oid: String, val byOid: String, val targetOid: String, val reason: String, val detail: String?, val createdAt: Long)

class Sticker(val oid: String, val path: String, val w: Int?, val h: Int?, val size: Int?, val source: String, val packOid: String? = null)

class StickerPack(val oid: String, val title: String, val scene: String, val stickerOids: List<String>)

class DiaryCollection(val oid: String, val ownerOid: String, var title: String, var order: Int) {
    var description = ""
    var visibleToVisitors = true
    var sortMode = "latest"
    var coverImageOid: String? = null
}

class CloudDraft(val oid: String, val ownerOid: String, val clientId: String, val createdAt: Long) {
    var content = ""
    var imageOids: List<String> = emptyList()
    var audience = Audience()
    var genderFilter = "none"
    var revision = 1
    var updatedAt = createdAt
}

class Product(
    val sku: String,
    val storefront: String,
    val productType: String,
    val title: String,
    val amountMinor: Int,
    val days: Int = 0,
    val resourceType: String? = null,
    val quantity: Int = 0,
    val giftable: Boolean = false,
)

class Order(val oid: String, val userOid: String, val product: Product, val purchaseMode: String, val clientRequestId: String) {
    val createdAt = now()
    val expiresAt = createdAt + 30 * 60_000L
    var status = "PENDING"
    var paidAt: Long? = null
    var fulfilledAt: Long? = null
    var chatOid: String? = null
    var recipientOid: String? = null
    var giftOid: String? = null
}

/** A span of Pro added to a user: a paid order, a free-Pro reward or a test's grant. */
class ProGrant(val oid: String, val userOid: String, val type: String, val minutes: Int, val sourceRef: String?, val title: String?, val amountMinor: Int?) {
    val createdAt = now()
}

class Gift(val oid: String, val order: Order, val gifterOid: String, val recipientOid: String, val chatOid: String) {
    val giftedAt = now()
    var fulfilledAt: Long? = null
}

class Code(val code: String, val expiresAt: Long)

/**
 * Every record of the stand-in. Callers hold the store's monitor (the server takes it around each
 * request and around each test helper).
 */
class Store {
    var baseUrl = ""

    val users = linkedMapOf<String, User>()
    val sessions = mutableMapOf<String, String>()
    val codes = mutableMapOf<String, Code>()
    val diaries = linkedMapOf<String, Diary>()
    val images = mutableMapOf<String, Image>()
    val blobs = mutableMapOf<String, Blob>()
    val uploads = mutableMapOf<String, UploadSlot>()
    val comments = mutableListOf<Comment>()
    val likes = mutableListOf<Like>()
    val moments = linkedMapOf<String, Moment>()
    val refills = mutableMapOf<String, RefillPack>()
    val chats = linkedMapOf<String, Chat>()
    val messages = mutableListOf<Message>()
    val friendRequests = mutableListOf<FriendRequest>()
    val friends = mutableMapOf<String, MutableMap<String, String>>()
    val blocks = mutableListOf<Block>()
    val reports = mutableListOf<Map<String, Any?>>()
    val stickers = mutableMapOf<String, Sticker>()
    val stickerPacks = mutableListOf<StickerPack>()
    val favoriteStickers = mutableMapOf<String, LinkedHashMap<String, Long?>>()
    val collections = linkedMapOf<String, DiaryCollection>()
    val cloudDrafts = linkedMapOf<String, CloudDraft>()
    val trashTokens = mutableMapOf<String, Pair<String, Long>>()
    val products = mutableListOf<Product>()
    val orders = linkedMapOf<String, Order>()
    val proGrants = mutableListOf<ProGrant>()
    val gifts = mutableMapOf<String, Gift>()
    val balances = mutableMapOf<String, MutableMap<String, Int>>()
    val usage = mutableMapOf<String, Int>()
    val events = mutableListOf<Map<String, Any?>>()
    val feedbackDrafts = linkedMapOf<String, FeedbackDraft>()
    val tickets = linkedMapOf<String, Ticket>()
    val proposals = mutableListOf<Proposal>()
    val opinions = mutableListOf<Opinion>()
    val importJobs = linkedMapOf<String, ImportJob>()

    /** Server settings the app reads; tests may change them. */
    var onboardingChatEnabled = true
    var freeProEnabled = true
    var freeProCooldownSeconds = 60L
    /** Set by a test to "reviewing", "searching" or "rejected": new diaries stay so, unmatched. */
    var newDiaryStatus: String? = null
    var latestVersion = "0.9.16"
    var latestVersionUrl = "https://example.invalid/app.apk"
    var latestVersionNotes = ""
    var forceUpdateBelow = "0.0.0"
    val popups = mutableListOf<Map<String, String>>()

    fun user(oid: String?): User? = oid?.let { users[it] }
    fun userByPhone(phone: String): User? = normalizePhone(phone).let { p -> users.values.firstOrNull { it.phone == p } }
    fun diary(oid: String?): Diary? = oid?.let { diaries[it] }?.takeIf { it.deletedAt == null }

    /** A token shaped as a JWT whose payload names the user, as the app reads it. */
    fun newSession(user: User): String {
        val encode = { json: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) }
        return "${encode("{\"alg\":\"none\"}")}.${encode("{\"user_oid\":\"${user.oid}\"}")}.${secret()}".also { sessions[it] = user.oid }
    }

    fun issueCode(purpose: String, phone: String): String {
        val code = (100000 + SecureRandom().nextInt(900000)).toString()
        codes["$purpose:${normalizePhone(phone)}"] = Code(code, now() + 10 * 60_000L)
        return code
    }

    /** A code is good once, within ten minutes. */
    fun takeCode(purpose: String, phone: String, code: String): Boolean {
        val key = "$purpose:${normalizePhone(phone)}"
        val issued = codes[key] ?: return false
        if (issued.expiresAt < now() || issued.code != code.trim()) return false
        codes.remove(key)
        return true
    }

    // ── relations ───────────────────────────────────────────────────────

    fun areFriends(a: String, b: String): Boolean = friends[a]?.containsKey(b) == true
    fun remarkOf(viewer: String?, target: String): String? = viewer?.let { friends[it]?.get(target) }?.takeIf { it.isNotEmpty() }
    fun blocked(by: String, target: String): Boolean = blocks.any { it.byOid == by && it.targetOid == target }
    fun eitherBlocked(a: String, b: String): Boolean = blocked(a, b) || blocked(b, a)

    fun balance(userOid: String, type: String): Int = balances[userOid]?.get(type) ?: 0
    fun addBalance(userOid: String, type: String, amount: Int) {
        val map = balances.getOrPut(userOid) { mutableMapOf() }
        map[type] = (map[type] ?: 0) + amount
    }

    /** Daily counters, e.g. pulls used today. */
    fun usedToday(userOid: String, what: String): Int = usage["$what:$userOid:${now() / 86_400_000L}"] ?: 0
    fun useToday(userOid: String, what: String) {
        val key = "$what:$userOid:${now() / 86_400_000L}"
        usage[key] = (usage[key] ?: 0) + 1
    }

    fun grantPro(user: User, minutes: Int, type: String, sourceRef: String?, title: String?, amountMinor: Int?): ProGrant {
        user.proUntil = maxOf(user.proUntil, now()) + minutes * 60_000L
        return ProGrant(newOid(), user.oid, type, minutes, sourceRef, title, amountMinor).also { proGrants += it }
    }

    /** Whether viewer may read the diary: owner, or friends/strangers as its audience allows. */
    fun canSee(diary: Diary, viewer: String?): Boolean {
        if (diary.deletedAt != null) return false
        if (viewer == diary.ownerOid) return true
        if (viewer != null && eitherBlocked(viewer, diary.ownerOid)) return false
        val audience = diary.audience
        return if (viewer != null && areFriends(viewer, diary.ownerOid)) audience.visibleToFriends else audience.visibleToStrangers
    }

    /** canSee, or the viewer was matched with the diary (echo or pull), which lets them read and answer it. */
    fun canRead(diary: Diary, viewer: String?): Boolean =
        canSee(diary, viewer) || (viewer != null && diary.deletedAt == null && !eitherBlocked(viewer, diary.ownerOid) &&
            moments.values.any { it.userOid == viewer && it.matchedDiaryOid == diary.oid })

    /** The owner's diaries a visitor sees on the profile, newest first, cut to the owner's count limit. */
    fun profileDiaries(owner: User, viewer: String?): List<Diary> {
        val own = diaries.values.filter { it.ownerOid == owner.oid && it.deletedAt == null }.sortedByDescending { it.createdAt }
        if (viewer == owner.oid) return own
        val friend = viewer != null && areFriends(viewer, owner.oid)
        val visible = own.filter { it.audience.visibleOnProfile && canSee(it, viewer) }
        val limit = if (friend) owner.friendVisibleDiaryCount else owner.strangerVisibleDiaryCount
        return if (limit != null) visible.take(limit) else visible
    }

    // ── chats ───────────────────────────────────────────────────────────

    fun chatBetween(a: String, b: String, create: Boolean = true): Chat? {
        chats.values.firstOrNull { it.kind == "user" && it.users.toSet() == setOf(a, b) }?.let { return it }
        if (!create) return null
        return Chat(newOid(), listOf(a, b)).also { chats[it.oid] = it }
    }

    fun messagesOf(chat: Chat, viewer: String): List<Message> {
        val cleared = chat.state[viewer]?.clearedAt ?: 0L
        return messages.filter { it.chatOid == chat.oid && it.createdAt >= cleared }
    }

    fun addMessage(chat: Chat, from: String, type: String, text: String?, payload: Map<String, Any?>?, clientMsgId: String?): Message {
        val last = messages.lastOrNull { it.chatOid == chat.oid }?.createdAt ?: 0L
        val message = Message(newOid(), chat.oid, from, type, text, payload, clientMsgId, maxOf(now(), last + 1))
        messages += message
        chat.state[from]?.lastReadOid = message.oid
        return message
    }

    fun unreadCount(chat: Chat, viewer: String): Int {
        val list = messagesOf(chat, viewer)
        val lastRead = chat.state[viewer]?.lastReadOid
        val readIndex = list.indexOfFirst { it.oid == lastRead }
        return list.drop(readIndex + 1).count { it.userOid != viewer && it.status == "visible" }
    }

    /** A chat whose every message is a "like" action. */
    fun litOnly(chat: Chat, viewer: String): Boolean {
        val list = messagesOf(chat, viewer)
        return chat.kind == "user" && list.isNotEmpty() && list.all { it.type == "action" && it.payload?.get("event") == "like" }
    }

    // ── JSON views (keys as the app's DTOs name them) ───────────────────

    fun userJson(user: User, viewer: String?): Map<String, Any?> {
        val self = viewer == user.oid
        val friend = viewer != null && areFriends(viewer, user.oid)
        val diariesOf = diaries.values.filter { it.ownerOid == user.oid && it.deletedAt == null }
        val publicCount = diariesOf.count { it.audience.visibleOnProfile && (it.audience.visibleToFriends || it.audience.visibleToStrangers) }
        val visibleCount = profileDiaries(user, viewer).size
        return linkedMapOf(
            "oid" to user.oid,
            "name" to user.name,
            "gender" to if (self || user.genderVisible) user.gender else "U",
            "gender_visible" to user.genderVisible,
            "description" to user.description,
            "phone_e164" to if (self) "+86" + user.phone else null,
            "friends" to (friends[user.oid]?.size ?: 0),
            "pending_requests" to if (self) friendRequests.count { it.toOid == user.oid && it.status == "pending" } else 0,
            "invite_code" to if (self) user.inviteCode else null,
            "avatar_path" to user.avatarPath,
            "avatar_frame_id" to user.avatarFrameId,
            "name_color_id" to user.nameColorId,
            "home_background_path" to user.homeBackgroundPath,
            "profile_background_path" to user.profileBackgroundPath,
            "theme_color_id" to user.themeColorId,
            "theme_classic" to user.themeClassic,
            "is_friend" to friend,
            "is_requested" to (viewer != null && friendRequests.any { it.fromOid == viewer && it.toOid == user.oid && it.status == "pending" }),
            "diaries_count" to if (self) diariesOf.size else visibleCount,
            "likes_count" to likes.count { it.userOid == user.oid },
            "home_mode" to user.homeMode,
            "enable_pull" to user.enablePull,
            "enable_social" to true,
            "is_pro" to user.isPro(),
            "entitlements" to mapOf("voice_max_seconds" to 60, "avatar_frames" to if (user.isPro()) 1 else 0),
            "member_expiry" to if (user.proUntil > 0) seconds(user.proUntil) else null,
            "friend_visible_diary_count" to user.friendVisibleDiaryCount,
            "stranger_visible_diary_count" to user.strangerVisibleDiaryCount,
            "profile_visibility" to mapOf(
                "viewer_relation" to if (self) "self" else if (friend) "friend" else "stranger",
                "friend_visible_count" to user.friendVisibleDiaryCount,
                "stranger_visible_count" to user.strangerVisibleDiaryCount,
                "visible_public_count" to visibleCount,
                "total_public_count" to publicCount,
                "hidden_public_count" to maxOf(0, publicCount - visibleCount),
                "has_hidden_public_diaries" to (publicCount > visibleCount),
            ),
            "remark" to remarkOf(viewer, user.oid),
            "is_blocked" to (viewer != null && eitherBlocked(viewer, user.oid)),
            "i_blocked" to (viewer != null && blocked(viewer, user.oid)),
            "they_blocked" to (viewer != null && blocked(user.oid, viewer)),
        )
    }

    fun imagePath(oid: String): String = "/api/v1/diary/image/$oid/"

    fun imageJson(image: Image, diary: Diary? = null): Map<String, Any?> = linkedMapOf(
        "oid" to image.oid,
        "w" to image.w,
        "h" to image.h,
        "size" to image.size,
        "pos" to image.pos,
        "path" to imagePath(image.oid),
        "diary_oid" to (diary?.oid ?: image.diaryOid),
        "diary_content" to diary?.content,
    )

    fun diaryImages(diary: Diary): List<Map<String, Any?>> =
        diary.imageOids.mapNotNull { images[it] }.sortedBy { it.pos }.map { imageJson(it) }

    fun diaryJson(diary: Diary, viewer: String?): Map<String, Any?> {
        val owner = users[diary.ownerOid]
        val diaryLikes = likes.filter { it.diaryOid == diary.oid }
        val a = diary.audience
        return linkedMapOf(
            "oid" to diary.oid,
            "content" to diary.content,
            "visibility" to if (a.closed) "private" else "public",
            "created_at" to diary.createdAt / 1000.0,
            "edited_at" to diary.editedAt?.let { it / 1000.0 },
            "liked" to diaryLikes.any { it.userOid == viewer },
            "like_count" to diaryLikes.size,
            "comment_count" to comments.count { it.diaryOid == diary.oid && commentVisible(it, diary, viewer) },
            "is_pinned" to diary.pinned,
            "user_oid" to diary.ownerOid,
            "user_name" to owner?.name,
            "images" to diaryImages(diary),
            "allow_echo" to a.allowEcho,
            "allow_pull" to a.allowPull,
            "visible_on_profile" to a.visibleOnProfile,
            "visible_to_friends" to a.visibleToFriends,
            "visible_to_strangers" to a.visibleToStrangers,
            "gender_filter" to diary.genderFilter,
            "collection_oid" to diary.collectionOid,
            "collection_title" to diary.collectionOid?.let { collections[it]?.title },
        )
    }

    fun commentVisible(comment: Comment, diary: Diary, viewer: String?): Boolean =
        comment.visibility != "private" || viewer == diary.ownerOid || viewer == comment.userOid

    fun peerJson(user: User, viewer: String): Map<String, Any?> = linkedMapOf(
        "oid" to user.oid,
        "name" to user.name,
        "gender" to if (user.genderVisible) user.gender else "U",
        "acc" to if (user.status == "bot") "a_bot" else null,
        "bot_role" to user.onboarding["bot_role"],
        "avatar_path" to user.avatarPath,
        "avatar_frame_id" to user.avatarFrameId,
        "name_color_id" to user.nameColorId,
        "remark" to remarkOf(viewer, user.oid),
        "is_pro" to user.isPro(),
    )

    fun messageJson(message: Message): Map<String, Any?> {
        val revoked = message.status == "revoked"
        return linkedMapOf(
            "oid" to message.oid,
            "user_oid" to message.userOid,
            "type" to message.type,
            "text" to if (revoked) null else message.text,
            "payload" to if (revoked) null else message.payload,
            "client_msg_id" to message.clientMsgId,
            "created_at" to seconds(message.createdAt),
            "created_at_ms" to message.createdAt,
            "status" to message.status,
            "revoke_deadline_at" to seconds(message.createdAt) + 120,
        )
    }

    fun preview(message: Message): String = when {
        message.status == "revoked" -> "[消息已撤回]"
        message.type == "text" -> message.text.orEmpty()
        message.type == "image" -> if (message.payload?.get("event") == "sticker") "[表情]" else "[图片]"
        message.type == "voice" -> "[语音]"
        message.type == "gift" -> "[礼物]"
        message.payload?.get("event") == "like" -> "点亮了动态"
        message.payload?.get("event") == "comment" -> "评论了动态"
        else -> message.text.orEmpty()
    }

    fun chatJson(chat: Chat, viewer: String): Map<String, Any?> {
        val peer = users.getValue(chat.peerOf(viewer))
        val last = messagesOf(chat, viewer).lastOrNull()
        val state = chat.state.getValue(viewer)
        val unread = unreadCount(chat, viewer)
        return linkedMapOf(
            "chat_oid" to chat.oid,
            "peer_user" to peerJson(peer, viewer),
            "last_message" to last?.let {
                linkedMapOf(
                    "oid" to it.oid,
                    "type" to it.type,
                    "preview" to preview(it),
                    "created_at" to seconds(it.createdAt),
                    "created_at_ms" to it.createdAt,
                    "user_oid" to it.userOid,
                    "text" to if (it.status == "revoked") null else it.text,
                    "payload" to if (it.status == "revoked") null else it.payload,
                    "status" to it.status,
                )
            },
            "last_read_message_oid" to state.lastReadOid,
            "unread" to (unread > 0),
            "unread_count" to unread,
            "is_blocked" to eitherBlocked(viewer, peer.oid),
            "i_blocked" to blocked(viewer, peer.oid),
            "they_blocked" to blocked(peer.oid, viewer),
            "is_lit_only" to litOnly(chat, viewer),
            "is_pinned" to (state.pinnedAt != null),
            "is_muted" to state.muted,
            "pinned_at" to state.pinnedAt?.let { seconds(it) },
        )
    }
}
