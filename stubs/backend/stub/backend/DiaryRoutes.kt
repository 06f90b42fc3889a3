// Stand-in for the app's own HTTP backend (tests and the start command), not the real server:
// diaries and their audience, matching ("moments"), pull, likes and comments, calendar,
// collections, cloud drafts, trash and export.
package stub.backend

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

private const val FREE_IMAGES = 3
private const val PRO_IMAGES = 9
private const val TRASH_SECONDS = 72 * 3600

/** Bigram overlap of two texts, 0..1; the stand-in's measure of "same wavelength". */
fun similarity(a: String, b: String): Float {
    fun grams(s: String): Set<String> {
        val t = s.filter { it.isLetterOrDigit() }.lowercase()
        return if (t.length < 2) setOf(t) else t.windowed(2).toSet()
    }
    val x = grams(a)
    val y = grams(b)
    val union = (x + y).size
    return if (union == 0) 0f else (x intersect y).size.toFloat() / union
}

private fun genderAllows(filter: String, gender: String): Boolean = when (filter) {
    "only_m" -> gender == "M"
    "only_f" -> gender == "F"
    "hide_m" -> gender != "M"
    "hide_f" -> gender != "F"
    else -> true
}

fun Call.audienceFrom(fallback: Audience = Audience()): Audience = Audience(
    allowEcho = bool("allow_echo") ?: fallback.allowEcho,
    allowPull = bool("allow_pull") ?: fallback.allowPull,
    visibleOnProfile = bool("visible_on_profile") ?: fallback.visibleOnProfile,
    visibleToFriends = bool("visible_to_friends") ?: fallback.visibleToFriends,
    visibleToStrangers = bool("visible_to_strangers") ?: fallback.visibleToStrangers,
)

private fun audienceJson(a: Audience) = mapOf(
    "allow_echo" to a.allowEcho,
    "allow_pull" to a.allowPull,
    "visible_on_profile" to a.visibleOnProfile,
    "visible_to_friends" to a.visibleToFriends,
    "visible_to_strangers" to a.visibleToStrangers,
)

private fun Call.checkImages(user: User, imageOids: List<String>, keep: List<String> = emptyList()) {
    val limit = if (user.isPro()) PRO_IMAGES else FREE_IMAGES
    if (imageOids.size > limit) throw Fail(3, "最多 $limit 张图片")
    for (oid in imageOids) {
        val image = store.images[oid]
        if (image == null || image.ownerOid != user.oid || store.blobs[oid] == null) throw Fail(2, "图片未上传完成")
        if (image.diaryOid != null && oid !in keep) throw Fail(2, "图片已被使用")
    }
}

private fun Store.attachImages(diary: Diary, imageOids: List<String>) {
    diary.imageOids.filter { it !in imageOids }.forEach { images[it]?.diaryOid = null }
    imageOids.forEachIndexed { index, oid ->
        images[oid]?.let {
            it.diaryOid = diary.oid
            it.uploaded = true
            it.pos = index
        }
    }
    diary.imageOids = imageOids
}

private fun Call.ownCollection(oid: String?): DiaryCollection? =
    oid?.let { store.collections[it] }?.takeIf { it.ownerOid == me.oid }

/** Creates a diary and matches it at once (unless a test holds new diaries); new_moment goes to everyone who got a match. */
fun Call.createDiary(user: User, content: String, audience: Audience, imageOids: List<String>, genderFilter: String, collectionOids: List<String>): Diary {
    if (content.isBlank() && imageOids.isEmpty()) throw Fail(1, "内容不能为空")
    if (content.length > 5000) throw Fail(1, "内容太长了")
    if (genderFilter != "none" && !user.isPro()) throw Fail(3, "性别筛选为会员功能")
    checkImages(user, imageOids)
    val diary = Diary(newOid(), user.oid, content, now())
    diary.audience = audience
    diary.genderFilter = genderFilter
    diary.collectionOid = collectionOids.firstNotNullOfOrNull { ownCollection(it) }?.oid
    store.diaries[diary.oid] = diary
    store.attachImages(diary, imageOids)
    val held = store.newDiaryStatus
    if (held != null) diary.status = held else if (audience.allowEcho) matchDiary(diary, 3) else diary.status = "no_match"
    return diary
}

/** Other users' diaries that could echo this one, best first. */
private fun Call.candidates(diary: Diary, exclude: Set<String>): List<Pair<Diary, Float>> {
    val owner = store.users.getValue(diary.ownerOid)
    return store.diaries.values.asSequence()
        .filter { it.deletedAt == null && it.ownerOid != owner.oid && it.audience.allowEcho && it.oid !in exclude }
        .filter { !store.eitherBlocked(it.ownerOid, owner.oid) }
        .filter { other ->
            val otherOwner = store.users[other.ownerOid]
            otherOwner != null && otherOwner.status == "active" &&
                genderAllows(diary.genderFilter, otherOwner.gender) && genderAllows(other.genderFilter, owner.gender)
        }
        .map { it to similarity(diary.content, it.content) }
        .filter { it.second > 0f }
        .sortedByDescending { it.second }
        .toList()
}

private fun Call.matchDiary(diary: Diary, count: Int): List<Moment> {
    val already = store.moments.values.filter { it.diaryOid == diary.oid }.map { it.matchedDiaryOid }.toSet()
    val found = candidates(diary, already).take(count)
    val made = found.mapIndexed { index, (other, score) ->
        Moment(newOid(), diary.ownerOid, diary.oid, other.oid, already.size + index + 1, score).also { store.moments[it.oid] = it }
    }
    for ((other, score) in found) {
        if (store.moments.values.none { it.diaryOid == other.oid && it.matchedDiaryOid == diary.oid }) {
            val rank = store.moments.values.count { it.diaryOid == other.oid } + 1
            val back = Moment(newOid(), other.ownerOid, other.oid, diary.oid, rank, score)
            store.moments[back.oid] = back
            store.diaries[other.oid]?.status = "matched"
            server.push(other.ownerOid, "new_moment", mapOf("diary_oid" to other.oid, "moment_oid" to back.oid))
        }
    }
    if (made.isNotEmpty() || already.isNotEmpty()) diary.status = "matched" else if (diary.status != "matched") diary.status = "no_match"
    server.push(diary.ownerOid, "new_moment", mapOf("diary_oid" to diary.oid, "match_count" to made.size))
    return made
}

fun Store.momentJson(moment: Moment): Map<String, Any?> {
    val matched = diaries[moment.matchedDiaryOid]
    val owner = matched?.let { users[it.ownerOid] }
    val own = diaries[moment.diaryOid]
    val available = matched != null && canRead(matched, moment.userOid)
    return linkedMapOf(
        "oid" to moment.oid,
        "matched_diary_oid" to moment.matchedDiaryOid,
        "matched_diary_content" to if (available) matched?.content else null,
        "diary_oid" to moment.diaryOid,
        "rank" to moment.rank,
        "score" to moment.score,
        "diary_created_at" to seconds(own?.createdAt ?: matched?.createdAt ?: moment.createdAt),
        "matched_diary_owner_oid" to owner?.oid.orEmpty(),
        "matched_diary_owner_name" to owner?.name,
        "matched_diary_owner_gender" to owner?.let { if (it.genderVisible) it.gender else "U" },
        "matched_diary_owner_description" to owner?.description,
        "matched_diary_owner_avatar_path" to owner?.avatarPath,
        "matched_diary_owner_avatar_frame_id" to owner?.avatarFrameId,
        "matched_diary_images" to (matched?.takeIf { available }?.let { diaryImages(it) } ?: emptyList<Any>()),
        "liked" to moment.liked,
        "available" to available,
        "deleted" to (matched == null || matched.deletedAt != null),
        "created_at" to seconds(moment.createdAt),
        "is_promotional" to false,
        "can_like" to available,
        "can_dismiss" to true,
        "matched_diary_owner_is_pro" to (owner?.isPro() == true),
        "matched_diary_created_at" to seconds(matched?.createdAt ?: moment.createdAt),
        "ad" to feedAdDecision(users[moment.userOid], moment.oid),
    )
}

private fun Call.refillQuota(): Map<String, Any?> = mapOf(
    "used" to store.usedToday(me.oid, "refill"),
    "included" to if (me.isPro()) 3 else 1,
    "purchased_remaining" to store.balance(me.oid, "ECHO_REFILL"),
    "is_pro" to me.isPro(),
)

private fun Call.refillJson(pack: RefillPack): Map<String, Any?> = mapOf(
    "pack_oid" to pack.oid,
    "status" to pack.status,
    "quota" to refillQuota(),
    "moments" to pack.momentOids.mapNotNull { store.moments[it] }.map { store.momentJson(it) },
    "match_count" to pack.momentOids.size,
)

/** Adds a like (once) and the "like" action in the chat between liker and owner. */
fun Call.likeDiary(diary: Diary, momentOid: String?, sourceDiaryOid: String?): User {
    val owner = store.users.getValue(diary.ownerOid)
    if (!store.canRead(diary, me.oid)) throw Fail(4, "动态不存在或不可见")
    if (store.likes.none { it.diaryOid == diary.oid && it.userOid == me.oid }) {
        store.likes += Like(newOid(), diary.oid, me.oid, now(), momentOid, sourceDiaryOid)
        if (owner.oid != me.oid) {
            val chat = store.chatBetween(me.oid, owner.oid)!!
            val message = store.addMessage(chat, me.oid, "action", "点亮了你的动态", mapOf("event" to "like", "diary_oid" to diary.oid, "content" to diary.content.take(60)), null)
            server.push(owner.oid, "new_msg", mapOf("chat_oid" to chat.oid, "message_oid" to message.oid))
        }
    }
    momentOid?.let { store.moments[it] }?.takeIf { it.userOid == me.oid }?.liked = true
    return owner
}

private fun ownerJson(user: User) = mapOf("oid" to user.oid, "name" to user.name, "gender" to user.gender)

private fun Call.page(default: Int = 20): Pair<Int, Int> = int("offset", 0).coerceAtLeast(0) to int("limit", default).coerceIn(1, 100)

private fun Call.pagedDiaries(list: List<Diary>, default: Int = 20): Map<String, Any?> {
    val (offset, limit) = str("cursor")?.toIntOrNull()?.let { it to int("limit", default).coerceIn(1, 100) } ?: page(default)
    val slice = list.drop(offset).take(limit)
    val more = offset + slice.size < list.size
    return mapOf(
        "diaries" to slice.map { store.diaryJson(it, me.oid) },
        "next_cursor" to if (more) (offset + slice.size).toString() else null,
        "has_more" to more,
        "total" to list.size,
    )
}

private fun Call.ownDiaries(): List<Diary> =
    store.diaries.values.filter { it.ownerOid == me.oid && it.deletedAt == null }
        .sortedWith(compareByDescending<Diary> { it.pinned }.thenByDescending { it.createdAt })

private fun Call.collectionJson(collection: DiaryCollection, withDiaries: Boolean): Map<String, Any?> {
    val members = store.diaries.values.filter { it.collectionOid == collection.oid && store.canSee(it, user?.oid) }
        .let { list -> if (collection.sortMode == "oldest") list.sortedBy { it.createdAt } else list.sortedByDescending { it.createdAt } }
    val custom = collection.coverImageOid?.let { store.images[it] }
    val auto = members.firstNotNullOfOrNull { d -> d.imageOids.firstOrNull()?.let { store.images[it] } }
    return linkedMapOf(
        "oid" to collection.oid,
        "owner_oid" to collection.ownerOid,
        "title" to collection.title,
        "description" to collection.description,
        "visible_to_visitors" to collection.visibleToVisitors,
        "cover" to (custom ?: auto)?.let { store.imageJson(it) },
        "cover_source" to if (custom != null) "custom" else "automatic",
        "sort_mode" to collection.sortMode,
        "diary_count" to members.size,
        "can_manage" to (collection.ownerOid == user?.oid),
        "diaries" to if (withDiaries) members.map { store.diaryJson(it, user?.oid) } else null,
    )
}

private fun Call.collectionList(ownerOid: String): Map<String, Any?> {
    val owner = store.user(ownerOid) ?: throw Fail(4, "用户不存在")
    val mine = owner.oid == me.oid
    val list = store.collections.values.filter { it.ownerOid == owner.oid && (mine || it.visibleToVisitors) }.sortedBy { it.order }
    val limit = if (owner.isPro()) 30 else 3
    return mapOf(
        "collections" to list.map { collectionJson(it, false) },
        "count" to list.size,
        "limit" to limit,
        "is_pro" to me.isPro(),
        "can_create" to (mine && list.size < limit),
        "can_use_custom_cover" to me.isPro(),
    )
}

private fun Call.draftJson(draft: CloudDraft): Map<String, Any?> = linkedMapOf<String, Any?>(
    "oid" to draft.oid,
    "client_id" to draft.clientId,
    "content" to draft.content,
    "images" to draft.imageOids.mapNotNull { store.images[it] }.map { store.imageJson(it) },
    "gender_filter" to draft.genderFilter,
    "revision" to draft.revision,
    "created_at" to draft.createdAt / 1000.0,
    "updated_at" to draft.updatedAt / 1000.0,
) + audienceJson(draft.audience)

private fun Call.draftList(): Map<String, Any?> {
    val drafts = store.cloudDrafts.values.filter { it.ownerOid == me.oid }.sortedByDescending { it.updatedAt }
    return mapOf("drafts" to drafts.map { draftJson(it) }, "count" to drafts.size, "limit" to 20, "can_sync" to me.isPro())
}

private fun Call.trashOwner(): User {
    val (userOid, expires) = store.trashTokens[req("access_token")] ?: throw Fail(6, "请重新验证密码")
    if (userOid != me.oid || expires < now()) throw Fail(6, "请重新验证密码")
    return me
}

private fun Call.trashJson(diary: Diary): Map<String, Any?> {
    val expires = (diary.deletedAt ?: now()) + TRASH_SECONDS * 1000L
    return store.diaryJson(diary, me.oid) + mapOf(
        "deleted_at" to (diary.deletedAt ?: now()) / 1000.0,
        "expires_at" to expires / 1000.0,
        "remaining_seconds" to ((expires - now()) / 1000).coerceAtLeast(0),
    )
}

private fun Call.trashed(): List<Diary> = store.diaries.values
    .filter { it.ownerOid == me.oid && it.deletedAt != null && it.deletedAt!! + TRASH_SECONDS * 1000L > now() }
    .sortedByDescending { it.deletedAt }

fun Server.diaryRoutes() {
    post("api/v1/diary/create/") {
        val audience = if (str("visibility") == "private") Audience(false, false, false, false, false) else me.defaultAudience
        mapOf("diary" to store.diaryJson(createDiary(me, text("content"), audience, strings("image_oids"), "none", emptyList()), me.oid))
    }

    post("api/v2/diary/create/") {
        val clientId = str("draft_client_id")
        val earlier = clientId?.let { id -> store.events.firstOrNull { it["type"] == "publish" && it["user"] == me.oid && it["client_id"] == id } }
        val diary = store.diary(earlier?.get("diary_oid") as? String) ?: createDiary(
            me, text("content"), audienceFrom(), strings("image_oids"), str("gender_filter") ?: "none", strings("collection_oids"),
        ).also { created ->
            if (clientId != null) store.events += mapOf("type" to "publish", "user" to me.oid, "client_id" to clientId, "diary_oid" to created.oid)
            str("draft_oid")?.let { oid -> store.cloudDrafts[oid]?.takeIf { it.ownerOid == me.oid }?.let { store.cloudDrafts.remove(oid) } }
        }
        mapOf("diary" to store.diaryJson(diary, me.oid))
    }

    post("api/v1/diary/edit/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "动态不存在")
        val imageOids = strings("image_oids")
        checkImages(me, imageOids, keep = diary.imageOids)
        if (text("content").isBlank() && imageOids.isEmpty()) throw Fail(1, "内容不能为空")
        diary.content = text("content")
        store.attachImages(diary, imageOids)
        diary.editedAt = now()
        mapOf("diary" to store.diaryJson(diary, me.oid))
    }

    post("api/v1/diary/info/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { store.canRead(it, me.oid) } ?: throw Fail(4, "动态不存在或不可见")
        val comments = store.comments.filter { it.diaryOid == diary.oid && store.commentVisible(it, diary, me.oid) }
        mapOf(
            "diary" to store.diaryJson(diary, me.oid),
            "likes" to store.likes.filter { it.diaryOid == diary.oid }.sortedByDescending { it.createdAt }.map { like ->
                val liker = store.users[like.userOid]
                mapOf("oid" to like.oid, "user_oid" to like.userOid, "user_name" to liker?.name.orEmpty(), "created_at" to seconds(like.createdAt), "avatar_path" to liker?.avatarPath, "avatar_frame_id" to liker?.avatarFrameId)
            },
            "comments" to comments.map { comment ->
                val author = store.users[comment.userOid]
                val replyTo = store.comments.firstOrNull { it.oid == comment.replyToOid }
                linkedMapOf(
                    "oid" to comment.oid,
                    "user_oid" to comment.userOid,
                    "user_name" to author?.name.orEmpty(),
                    "content" to comment.content,
                    "visibility" to comment.visibility,
                    "created_at" to seconds(comment.createdAt),
                    "avatar_path" to author?.avatarPath,
                    "avatar_frame_id" to author?.avatarFrameId,
                    "reply_to_comment_oid" to replyTo?.oid,
                    "reply_to_user_oid" to replyTo?.userOid,
                    "reply_to_user_name" to replyTo?.let { store.users[it.userOid]?.name },
                    "reply_to_content" to replyTo?.content,
                )
            },
        )
    }

    post("api/v1/diary/list/") {
        val target = store.user(req("target_user_oid")) ?: throw Fail(4, "用户不存在")
        val list = if (store.eitherBlocked(me.oid, target.oid)) emptyList() else store.profileDiaries(target, me.oid)
        pagedDiaries(list.sortedWith(compareByDescending<Diary> { it.pinned }.thenByDescending { it.createdAt }))
    }

    post("api/v1/me/diary/list/") {
        val list = ownDiaries().filter { bool("unclassified_only") != true || it.collectionOid == null }
        pagedDiaries(list, 30)
    }

    post("api/v1/me/diary/search/") {
        val keyword = text("keyword")
        if (keyword.isEmpty()) throw Fail(1, "请输入关键词")
        val list = ownDiaries().filter { it.content.contains(keyword, ignoreCase = true) && (bool("unclassified_only") != true || it.collectionOid == null) }
        pagedDiaries(list)
    }

    post("api/v1/me/album/images/") {
        val (offset, limit) = page(30)
        val all = ownDiaries().sortedByDescending { it.createdAt }.flatMap { d -> d.imageOids.mapNotNull { store.images[it] }.map { it to d } }
        val slice = all.drop(offset).take(limit)
        mapOf("images" to slice.map { (image, diary) -> store.imageJson(image, diary) }, "total" to all.size, "offset" to offset, "limit" to limit, "has_more" to (offset + slice.size < all.size))
    }

    post("api/v1/diary/calendar/") {
        val zone = runCatching { ZoneId.of(str("timezone") ?: "UTC") }.getOrDefault(ZoneId.of("UTC"))
        val today = LocalDate.now(zone)
        val year = int("year", today.year)
        val month = int("month", today.monthValue)
        val base = mutableMapOf<String, Any?>("is_pro" to me.isPro(), "year" to year, "month" to month, "timezone" to zone.id)
        if (!me.isPro()) return@post base
        val dated = ownDiaries().map { it to Instant.ofEpochMilli(it.createdAt).atZone(zone).toLocalDate() }
        val inYear = dated.filter { it.second.year == year }
        val inMonth = inYear.filter { it.second.monthValue == month }
        val activeDays = inYear.map { it.second }.toSortedSet()
        var longest = 0
        var run = 0
        var previous: LocalDate? = null
        for (day in activeDays) {
            run = if (previous != null && previous.plusDays(1) == day) run + 1 else 1
            longest = maxOf(longest, run)
            previous = day
        }
        val selected = str("day")?.toIntOrNull()
        base += mapOf(
            "month_diary_count" to inMonth.size,
            "month_active_days" to inMonth.map { it.second }.distinct().size,
            "year_diary_count" to inYear.size,
            "year_active_days" to activeDays.size,
            "longest_streak" to longest,
            "year_month_active_days" to (1..12).map { m -> activeDays.count { it.monthValue == m } },
            "days" to inMonth.groupBy { it.second.dayOfMonth }.toSortedMap().map { (day, list) ->
                val cover = list.sortedBy { it.first.createdAt }.firstNotNullOfOrNull { (d, _) -> d.imageOids.firstOrNull()?.let { store.images[it] } }
                mapOf("day" to day, "count" to list.size, "cover" to cover?.let { store.imageJson(it) })
            },
            "selected_day" to selected,
            "selected_day_ordinal" to selected?.let { d -> dated.map { it.second }.distinct().count { it <= LocalDate.of(year, month, d) } },
            "diaries" to inMonth.filter { it.second.dayOfMonth == selected }.sortedBy { it.first.createdAt }.map { store.diaryJson(it.first, me.oid) },
        )
        base
    }

    post("api/v1/diary/change_state/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "动态不存在")
        diary.audience = if (str("visibility") == "private") Audience(false, false, false, false, false) else Audience()
        if (diary.audience.closed) diary.pinned = false
        store.diaryJson(diary, me.oid)
    }

    post("api/v2/diary/change_state/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "动态不存在")
        val filter = str("gender_filter")
        if (filter != null && filter != "none" && !me.isPro()) throw Fail(3, "性别筛选为会员功能")
        diary.audience = audienceFrom()
        filter?.let { diary.genderFilter = it }
        if (diary.audience.closed) diary.pinned = false
        store.diaryJson(diary, me.oid)
    }

    post("api/v1/diary/pin/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "动态不存在")
        if (diary.audience.closed) throw Fail(2, "私密动态不能置顶")
        diary.pinned = true
        null
    }

    post("api/v1/diary/unpin/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "动态不存在")
        diary.pinned = false
        null
    }

    post("api/v1/diary/delete/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "动态不存在")
        diary.deletedAt = now()
        diary.pinned = false
        null
    }

    get("api/v1/diary/preferences/") { mapOf("audience" to audienceJson(me.defaultAudience), "is_pro" to me.isPro()) }

    post("api/v1/diary/preferences/") {
        me.defaultAudience = obj("audience")?.let { a ->
            fun flag(name: String) = a.get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
            Audience(flag("allow_echo"), flag("allow_pull"), flag("visible_on_profile"), flag("visible_to_friends"), flag("visible_to_strangers"))
        } ?: throw Fail(1, "缺少参数 audience")
        mapOf("audience" to audienceJson(me.defaultAudience), "is_pro" to me.isPro())
    }

    post("api/v1/diary/trash/summary/") { mapOf("pending_count" to trashed().size, "limit" to 100, "retention_seconds" to TRASH_SECONDS) }

    post("api/v1/diary/trash/unlock/") {
        if (!me.isPro()) throw Fail(3, "回收站为会员功能")
        if (!me.checkPassword(str("password").orEmpty())) throw Fail(1, "密码错误")
        val token = secret()
        store.trashTokens[token] = me.oid to now() + 600_000L
        mapOf("access_token" to token, "expires_in" to 600)
    }

    post("api/v1/diary/trash/list/") {
        trashOwner()
        val list = trashed()
        mapOf("diaries" to list.take(100).map { trashJson(it) }, "count" to list.size, "limit" to 100, "retention_seconds" to TRASH_SECONDS)
    }

    post("api/v1/diary/trash/restore/") {
        trashOwner()
        val diary = trashed().firstOrNull { it.oid == req("diary_oid") } ?: throw Fail(4, "动态不在回收站中")
        val item = trashJson(diary)
        diary.deletedAt = null
        mapOf("diary" to item)
    }

    post("api/v1/diary/export/") {
        val start = long("start_at")
        val end = long("end_at")
        if ((start != null || end != null) && !me.isPro()) throw Fail(3, "按时间导出为会员功能")
        val list = ownDiaries().sortedBy { it.createdAt }
            .filter { (start == null || seconds(it.createdAt) >= start) && (end == null || seconds(it.createdAt) < end) }
        val offset = str("cursor")?.toIntOrNull() ?: 0
        val slice = list.drop(offset).take(int("limit", 100).coerceIn(1, 200))
        val more = offset + slice.size < list.size
        mapOf(
            "diaries" to slice.map { d ->
                val private = d.audience.closed
                mapOf(
                    "oid" to d.oid,
                    "content" to d.content,
                    "created_at" to seconds(d.createdAt),
                    "visibility" to if (private) "private" else "public",
                    "visibility_label" to if (private) "私密" else if (d.audience.visibleToStrangers) "公开" else "部分可见",
                    "images" to store.diaryImages(d),
                )
            },
            "next_cursor" to if (more) (offset + slice.size).toString() else null,
            "has_more" to more,
            "export_version" to 3,
            "start_at" to start,
            "end_at" to end,
        )
    }

    post("api/v1/diary/cloud-drafts/list/") { draftList() }

    post("api/v1/diary/cloud-drafts/save/") {
        if (!me.isPro()) throw Fail(3, "云草稿为会员功能")
        val clientId = req("client_id")
        val existing = str("draft_oid")?.let { store.cloudDrafts[it] }?.takeIf { it.ownerOid == me.oid }
            ?: store.cloudDrafts.values.firstOrNull { it.ownerOid == me.oid && it.clientId == clientId }
        val expected = str("expected_revision")?.toDoubleOrNull()?.toInt()
        if (existing != null && expected != null && expected != existing.revision) throw Fail(5, "草稿已在其他设备更新", mapOf("draft" to draftJson(existing)))
        if (existing == null && store.cloudDrafts.values.count { it.ownerOid == me.oid } >= 20) throw Fail(3, "云草稿最多 20 条")
        val imageOids = strings("image_oids")
        imageOids.forEach { oid -> if (store.images[oid]?.ownerOid != me.oid) throw Fail(2, "图片未上传完成") }
        val draft = existing ?: CloudDraft(newOid(), me.oid, clientId, now()).also { store.cloudDrafts[it.oid] = it }
        if (existing != null) draft.revision += 1
        draft.content = text("content")
        draft.imageOids = imageOids
        draft.audience = audienceFrom()
        draft.genderFilter = str("gender_filter") ?: "none"
        draft.updatedAt = now()
        mapOf("draft" to draftJson(draft)) + draftList().filterKeys { it != "drafts" }
    }

    post("api/v1/diary/cloud-drafts/delete/") {
        val draft = store.cloudDrafts[req("draft_oid")]?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "草稿不存在")
        store.cloudDrafts.remove(draft.oid)
        draftList()
    }

    post("api/v1/diary/collections/list/") { collectionList(str("owner_oid") ?: me.oid) }

    post("api/v1/diary/collections/save/") {
        val title = req("title")
        if (title.length > 30) throw Fail(1, "标题太长了")
        val existing = str("collection_oid")?.let { oid -> ownCollection(oid) ?: throw Fail(4, "合集不存在") }
        val count = store.collections.values.count { it.ownerOid == me.oid }
        if (existing == null && count >= (if (me.isPro()) 30 else 3)) throw Fail(3, "合集数量已达上限")
        val collection = existing ?: DiaryCollection(newOid(), me.oid, title, count).also { store.collections[it.oid] = it }
        collection.title = title
        collection.description = text("description")
        collection.visibleToVisitors = bool("visible_to_visitors") ?: true
        collection.sortMode = str("sort_mode") ?: "latest"
        if (bool("update_cover") == true) {
            val cover = str("cover_image_oid")
            if (cover != null && !me.isPro()) throw Fail(3, "自定义封面为会员功能")
            collection.coverImageOid = cover?.takeIf { store.images[it]?.ownerOid == me.oid }
        }
        mapOf("collection" to collectionJson(collection, false)) + collectionList(me.oid).filterKeys { it != "collections" && it != "can_use_custom_cover" }
    }

    post("api/v1/diary/collections/delete/") {
        val collection = ownCollection(req("collection_oid")) ?: throw Fail(4, "合集不存在")
        store.collections.remove(collection.oid)
        store.diaries.values.filter { it.collectionOid == collection.oid }.forEach { it.collectionOid = null }
        collectionList(me.oid)
    }

    post("api/v1/diary/collections/reorder/") {
        val oids = strings("collection_oids")
        oids.forEachIndexed { index, oid -> ownCollection(oid)?.order = index }
        mapOf("updated_count" to oids.count { ownCollection(it) != null })
    }

    post("api/v1/diary/collections/detail/") {
        val collection = store.collections[req("collection_oid")]
            ?.takeIf { it.ownerOid == me.oid || (it.visibleToVisitors && !store.eitherBlocked(me.oid, it.ownerOid)) }
            ?: throw Fail(4, "合集不存在")
        mapOf("collection" to collectionJson(collection, true))
    }

    post("api/v1/diary/collections/add-diaries/") {
        val collection = ownCollection(req("collection_oid")) ?: throw Fail(4, "合集不存在")
        val move = bool("move_from_other") == true
        var added = 0
        var skipped = 0
        for (oid in strings("diary_oids")) {
            val diary = store.diary(oid)?.takeIf { it.ownerOid == me.oid }
            if (diary == null || diary.collectionOid == collection.oid || (diary.collectionOid != null && !move)) skipped++
            else {
                diary.collectionOid = collection.oid
                added++
            }
        }
        mapOf("collection" to collectionJson(collection, true), "added_count" to added, "skipped_count" to skipped)
    }

    post("api/v1/diary/collections/remove-diaries/") {
        val collection = ownCollection(req("collection_oid")) ?: throw Fail(4, "合集不存在")
        var removed = 0
        for (oid in strings("diary_oids")) {
            store.diary(oid)?.takeIf { it.ownerOid == me.oid && it.collectionOid == collection.oid }?.let {
                it.collectionOid = null
                removed++
            }
        }
        mapOf("collection" to collectionJson(collection, true), "removed_count" to removed, "skipped_count" to strings("diary_oids").size - removed)
    }

    post("api/v1/diary/collections/set-diary/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "动态不存在")
        val oids = strings("collection_oids")
        val target = oids.firstOrNull()?.let { ownCollection(it) ?: throw Fail(4, "合集不存在") }
        diary.collectionOid = target?.oid
        collectionList(me.oid)
    }

    momentRoutes()
}

private fun Server.momentRoutes() {
    post("api/v1/moments/") {
        val (offset, limit) = page()
        val list = store.moments.values.filter { it.userOid == me.oid && it.diaryOid != "PULL" && !it.read }.sortedByDescending { it.createdAt }
        mapOf("data" to mapOf("has_pending_jobs" to false, "moments" to list.drop(offset).take(limit).map { store.momentJson(it) }))
    }

    post("api/v2/moments/") {
        val (offset, limit) = page()
        val own = store.diaries.values.filter { it.ownerOid == me.oid && it.deletedAt == null && it.audience.allowEcho }.sortedByDescending { it.createdAt }
        val items = own.drop(offset).take(limit).map { diary ->
            val all = store.moments.values.filter { it.diaryOid == diary.oid }
            linkedMapOf(
                "diary_oid" to diary.oid,
                "brief" to diary.content.trim().take(20),
                "created_at" to seconds(diary.createdAt),
                "status" to diary.status,
                "echo_count" to all.size,
                "moments" to all.filter { !it.read }.sortedBy { it.rank }.map { store.momentJson(it) },
                "reason" to if (diary.status == "no_match") "暂时还没有找到同频的人" else null,
            )
        }
        mapOf("data" to mapOf("items" to items))
    }

    post("api/v1/moment/read/") {
        val moment = store.moments[req("oid")]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "内容不存在")
        moment.read = true
        null
    }

    post("api/v1/moments/read-all/") {
        val unread = store.moments.values.filter { it.userOid == me.oid && !it.read && it.diaryOid != "PULL" }
        unread.forEach { it.read = true }
        mapOf("updated_count" to unread.size)
    }

    post("api/v1/moment/refill/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { it.ownerOid == me.oid } ?: throw Fail(4, "动态不存在")
        val requestId = req("client_request_id")
        store.refills.values.firstOrNull { it.userOid == me.oid && it.clientRequestId == requestId }?.let { return@post refillJson(it) }
        val fromDaily = store.usedToday(me.oid, "refill") < (if (me.isPro()) 3 else 1)
        if (!fromDaily && store.balance(me.oid, "ECHO_REFILL") <= 0) throw Fail(3, "今日续杯次数已用完", mapOf("quota" to refillQuota()))
        if (fromDaily) store.useToday(me.oid, "refill") else store.addBalance(me.oid, "ECHO_REFILL", -1)
        val pack = RefillPack(newOid(), me.oid, diary.oid, requestId)
        store.refills[pack.oid] = pack
        pack.momentOids = matchDiary(diary, 3).map { it.oid }
        pack.status = if (pack.momentOids.isEmpty()) "empty" else "succeeded"
        server.push(me.oid, "echo_refill", mapOf("pack_oid" to pack.oid, "diary_oid" to diary.oid, "status" to pack.status))
        refillJson(pack)
    }

    post("api/v1/moment/refill/status/") {
        val pack = store.refills[req("pack_oid")]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "续杯任务不存在")
        refillJson(pack)
    }

    post("api/v1/pull/", Auth.USER) {
        val quota = if (me.isPro()) 20 else 3
        val fromDaily = store.usedToday(me.oid, "pull") < quota
        if (!fromDaily && store.balance(me.oid, "PULL") <= 0) throw Fail(3, "今天的拉一拉次数已用完")
        val pulled = store.moments.values.filter { it.userOid == me.oid }.map { it.matchedDiaryOid }.toSet()
        val latest = store.diaries.values.filter { it.ownerOid == me.oid && it.deletedAt == null }.maxByOrNull { it.createdAt }
        val pick = store.diaries.values.filter { d ->
            val owner = store.users[d.ownerOid]
            d.deletedAt == null && d.ownerOid != me.oid && d.oid !in pulled && d.audience.allowPull && d.audience.visibleToStrangers &&
                owner != null && owner.status == "active" && owner.enablePull != "disabled" &&
                !store.areFriends(me.oid, d.ownerOid) && !store.eitherBlocked(me.oid, d.ownerOid) && genderAllows(d.genderFilter, me.gender)
        }.maxWithOrNull(compareBy<Diary> { latest?.let { l -> similarity(l.content, it.content) } ?: 0f }.thenBy { it.createdAt })
        val items = if (pick == null) emptyList() else {
            if (fromDaily) store.useToday(me.oid, "pull") else store.addBalance(me.oid, "PULL", -1)
            val score = latest?.let { similarity(it.content, pick.content) } ?: 0f
            val moment = Moment(newOid(), me.oid, "PULL", pick.oid, 1, score).also { store.moments[it.oid] = it }
            val owner = store.users.getValue(pick.ownerOid)
            listOf(linkedMapOf(
                "oid" to moment.oid,
                "diary_oid" to pick.oid,
                "diary_content" to pick.content,
                "diary_images" to store.diaryImages(pick),
                "score" to score,
                "rank" to 1,
                "diary_created_at" to seconds(pick.createdAt),
                "diary_owner_oid" to owner.oid,
                "diary_owner_name" to owner.name,
                "diary_owner_avatar_path" to owner.avatarPath,
                "diary_owner_avatar_frame_id" to owner.avatarFrameId,
                "diary_owner_gender" to if (owner.genderVisible) owner.gender else "U",
                "diary_owner_description" to owner.description,
                "ad" to feedAdDecision(me, moment.oid),
            ))
        }
        mapOf("session_oid" to newOid(), "is_cold_start" to (latest == null), "items" to items)
    }

    post("api/v1/pull/like/") {
        val moment = store.moments[req("item_oid")]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "内容不存在")
        val diary = store.diary(moment.matchedDiaryOid) ?: throw Fail(4, "动态已删除")
        mapOf("diary_owner" to ownerJson(likeDiary(diary, moment.oid, null)))
    }

    post("api/v1/pull/read/") {
        val moment = store.moments[req("item_oid")]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "内容不存在")
        moment.read = true
        null
    }

    post("api/v1/pull/events/") {
        val events = json.getAsJsonArray("events")?.map { it.asJsonObject } ?: emptyList()
        val seen = store.events.filter { it["type"] == "pull_event" }.map { it["event_id"] }.toSet()
        var accepted = 0
        var duplicates = 0
        for (event in events) {
            val id = event.get("event_id")?.asString
            if (id == null || id in seen) duplicates++ else {
                store.events += mapOf("type" to "pull_event", "user" to me.oid, "event_id" to id, "event" to event.get("type")?.asString, "item_oid" to event.get("item_oid")?.asString)
                accepted++
            }
        }
        mapOf("accepted" to accepted, "duplicates" to duplicates, "rejected" to 0)
    }

    post("api/v1/lit/history/") {
        val (offset, limit) = page()
        val mine = store.likes.filter { it.userOid == me.oid && !it.hiddenFromHistory }.sortedByDescending { it.createdAt }
        val items = mine.drop(offset).take(limit).map { like ->
            val diary = store.diaries[like.diaryOid]
            val owner = diary?.let { store.users[it.ownerOid] }
            val available = diary != null && store.canRead(diary, me.oid)
            linkedMapOf(
                "oid" to like.oid,
                "diary_oid" to like.diaryOid,
                "content" to if (available) diary?.content else null,
                "images" to (diary?.takeIf { available }?.let { store.diaryImages(it) } ?: emptyList<Any>()),
                "owner_oid" to owner?.oid.orEmpty(),
                "owner_name" to owner?.name,
                "owner_avatar_path" to owner?.avatarPath,
                "owner_gender" to owner?.gender,
                "owner_description" to owner?.description,
                "deleted" to (diary == null || diary.deletedAt != null),
                "available" to available,
                "moment_oid" to like.momentOid,
                "source_diary_oid" to like.sourceDiaryOid,
                "lit_at" to seconds(like.createdAt),
                "diary_created_at" to diary?.let { seconds(it.createdAt) },
            )
        }
        mapOf("data" to mapOf("items" to items))
    }

    post("api/v1/lit/history/delete/") {
        val like = store.likes.firstOrNull { it.oid == req("history_oid") && it.userOid == me.oid } ?: throw Fail(4, "记录不存在")
        like.hiddenFromHistory = true
        null
    }

    post("api/v1/diary/like/") {
        val diary = store.diary(req("diary_oid")) ?: throw Fail(4, "动态不存在")
        val moment = str("moment_oid")?.let { store.moments[it] }
        mapOf("diary_owner" to ownerJson(likeDiary(diary, moment?.oid, moment?.diaryOid?.takeIf { it != "PULL" })))
    }

    post("api/v1/diary/unlike/") {
        val diary = store.diary(req("diary_oid")) ?: throw Fail(4, "动态不存在")
        store.likes.removeAll { it.diaryOid == diary.oid && it.userOid == me.oid }
        store.moments.values.filter { it.userOid == me.oid && it.matchedDiaryOid == diary.oid }.forEach { it.liked = false }
        mapOf("diary_owner" to ownerJson(store.users.getValue(diary.ownerOid)))
    }

    post("api/v1/diary/comment/") {
        val diary = store.diary(req("diary_oid"))?.takeIf { store.canRead(it, me.oid) } ?: throw Fail(4, "动态不存在或不可见")
        val content = req("content")
        if (content.length > 500) throw Fail(1, "评论太长了")
        val replyTo = str("reply_to_comment_oid")?.let { oid -> store.comments.firstOrNull { it.oid == oid && it.diaryOid == diary.oid } ?: throw Fail(4, "回复的评论不存在") }
        val comment = Comment(newOid(), diary.oid, me.oid, content, str("visibility") ?: "public", now(), replyTo?.oid)
        store.comments += comment
        val notify = setOfNotNull(diary.ownerOid, replyTo?.userOid) - me.oid
        for (target in notify) {
            val chat = store.chatBetween(me.oid, target)!!
            val message = store.addMessage(chat, me.oid, "action", content, mapOf("event" to "comment", "diary_oid" to diary.oid, "comment_oid" to comment.oid, "content" to diary.content.take(60)), null)
            server.push(target, "new_msg", mapOf("chat_oid" to chat.oid, "message_oid" to message.oid))
        }
        mapOf("comment_oid" to comment.oid)
    }

    post("api/v1/diary/comment/delete/") {
        val diary = store.diaries[req("diary_oid")] ?: throw Fail(4, "动态不存在")
        val comment = store.comments.firstOrNull { it.oid == req("comment_oid") && it.diaryOid == diary.oid } ?: throw Fail(4, "评论不存在")
        if (comment.userOid != me.oid && diary.ownerOid != me.oid) throw Fail(2, "不能删除别人的评论")
        store.comments.remove(comment)
        null
    }
}
