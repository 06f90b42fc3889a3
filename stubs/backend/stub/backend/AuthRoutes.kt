// Stand-in for the app's own HTTP backend (tests and the start command), not the real server:
// sign-up, sign-in, sessions, the user's own record, app update and popup, push settings and the
// chat-style onboarding.
package stub.backend

private val signupSources = listOf(
    mapOf("key" to "friend", "label" to "朋友推荐", "allow_detail" to false),
    mapOf("key" to "xiaohongshu", "label" to "小红书", "allow_detail" to false),
    mapOf("key" to "app_store", "label" to "应用商店", "allow_detail" to false),
    mapOf("key" to "other", "label" to "其他", "allow_detail" to true, "detail_placeholder" to "在哪里看到我们的？"),
)

private val pushTypes = linkedMapOf(
    "new_msg" to "新消息",
    "like_diary" to "点亮通知",
    "comment" to "评论通知",
    "friend_request" to "好友申请",
    "new_moment" to "同频提醒",
)

private val onboardingColors = listOf(
    "red" to "莓红" to "#FF3269", "sakura" to "樱花" to "#FFB7C5", "brown" to "奶咖" to "#B78482",
    "lemon" to "柠檬" to "#FCE883", "green" to "鼠尾草" to "#9CAD98", "cyan" to "天青" to "#87CEEB",
    "blue" to "雾蓝" to "#5B7C99", "deep_purple" to "靛紫" to "#6E6BFE",
).map { (idName, hex) -> mapOf("id" to idName.first, "name" to idName.second, "hex" to hex) }

private val ageBands = listOf(
    "under18" to "未满 18 岁", "05" to "05 后", "00" to "00 后", "95" to "95 后", "90" to "90 后",
    "85" to "85 后", "80" to "80 后", "75" to "75 后", "earlier" to "更早一些",
).map { mapOf("key" to it.first, "label" to it.second) }

private val mbtiTypes = listOf(
    "INTJ" to "建筑师", "INTP" to "逻辑学家", "ENTJ" to "指挥官", "ENTP" to "辩论家",
    "INFJ" to "提倡者", "INFP" to "调停者", "ENFJ" to "主人公", "ENFP" to "竞选者",
    "ISTJ" to "物流师", "ISFJ" to "守卫者", "ESTJ" to "总经理", "ESFJ" to "执政官",
    "ISTP" to "鉴赏家", "ISFP" to "探险家", "ESTP" to "企业家", "ESFP" to "表演者",
).map { mapOf("type" to it.first, "name" to it.second) }

private val tagRounds = listOf(
    Triple("night", "深夜睡不着的时候，你通常在做什么？", listOf("music" to "听歌", "write" to "写点东西", "scroll" to "刷手机", "think" to "发呆想事")),
    Triple("weekend", "理想的周末是？", listOf("home" to "宅在家", "walk" to "出门走走", "friends" to "约朋友", "learn" to "学点新东西")),
    Triple("mood", "心情不好时，你更想？", listOf("alone" to "一个人待着", "talk" to "找人聊聊", "eat" to "吃点好的", "sleep" to "睡一觉")),
)

/** Days of Pro an invitation gives, as the invitation screen promises: the inviter 30, the invitee 7. */
private const val INVITER_DAYS = 30
private const val INVITEE_DAYS = 7

/** Records who invited whom and grants both sides their days, once per invitee. */
private fun Store.acceptInvite(invitee: User, inviter: User) {
    if (invitee.invitedBy != null) return
    invitee.invitedBy = inviter.oid
    grantPro(inviter, INVITER_DAYS * 1440, "INVITE", invitee.oid, "邀请奖励", null)
    grantPro(invitee, INVITEE_DAYS * 1440, "INVITE", inviter.oid, "受邀奖励", null)
}

/** The days of Pro that [inviter] got for inviting [invitee]. */
private fun Store.inviteRewardDays(inviter: User, invitee: User): Int =
    proGrants.filter { it.userOid == inviter.oid && it.type == "INVITE" && it.sourceRef == invitee.oid }.sumOf { it.minutes } / 1440

private fun Call.loginReply(user: User): Map<String, Any?> {
    val token = store.newSession(user)
    server.log("session for ${user.phone}: ${user.oid}")
    return mapOf("token" to token, "user" to store.userJson(user, user.oid), "onboarding" to onboardingSummary(user))
}

private fun onboardingSummary(user: User): Map<String, Any?> =
    mapOf("required" to (user.status != "active"), "stage" to onboardingStage(user))

/** The first onboarding question the user has not answered yet. */
private fun onboardingStage(user: User): String {
    val o = user.onboarding
    return when {
        user.status == "active" && o["first_diary_oid"] != null -> "done"
        user.status == "active" && o["stage"] == "done" -> "done"
        user.name.isEmpty() -> "name"
        o["age_band"] == null -> "age"
        o["age_band"] == "under18" -> "minor"
        user.passwordHash == null -> "password"
        user.themeColorId == null -> "color"
        o["gender"] == null -> "gender"
        tagRounds.any { (o["tags"] as? Map<*, *>)?.containsKey(it.first) != true } || o["mbti"] == null -> "tags"
        o["source"] == null -> "source"
        o["invite"] == null -> "invite"
        o["first_diary_oid"] == null -> "intro"
        else -> "done"
    }
}

@Suppress("UNCHECKED_CAST")
private fun onboardingState(user: User): Map<String, Any?> {
    val o = user.onboarding
    return linkedMapOf(
        "stage" to onboardingStage(user),
        "user_status" to user.status,
        "answers" to mapOf(
            "name" to user.name,
            "color" to user.themeColorId.orEmpty(),
            "gender" to if (o["gender"] != null) user.gender else "",
            "age_band" to (o["age_band"] as? String).orEmpty(),
            "mbti" to (o["mbti"] as? String).orEmpty(),
            "tags" to (o["tags"] as? Map<String, String>).orEmpty(),
            "source" to (o["source"] as? String).orEmpty(),
            "invite" to (o["invite"] as? String).orEmpty(),
        ),
        "intro" to (o["intro"] as? String).orEmpty(),
        "first_diary_oid" to (o["first_diary_oid"] as? String).orEmpty(),
        "rounds" to tagRounds.map { (key, question, options) ->
            mapOf("key" to key, "question" to question, "options" to options.map { mapOf("key" to it.first, "label" to it.second) })
        },
        "colors" to onboardingColors,
        "age_bands" to ageBands,
        "mbti" to mbtiTypes,
        "quiz" to o["quiz"],
        "sources" to signupSources,
        "has_password" to (user.passwordHash != null),
        "invite_days" to INVITEE_DAYS,
        "show_greeting" to true,
    )
}

/** A self-introduction written from the user's onboarding answers. */
@Suppress("UNCHECKED_CAST")
private fun writeIntro(user: User, variant: Int): String {
    val o = user.onboarding
    val tags = (o["tags"] as? Map<String, String>).orEmpty().mapNotNull { (round, key) ->
        tagRounds.firstOrNull { it.first == round }?.third?.firstOrNull { it.first == key }?.second
    }
    val mbti = (o["mbti"] as? String)?.takeIf { it.isNotEmpty() && it != "skip" }
    val parts = mutableListOf("我是${user.name}")
    mbti?.let { parts += "一个 $it" }
    if (tags.isNotEmpty()) parts += if (variant % 2 == 0) "喜欢${tags.joinToString("、")}" else "平时会${tags.joinToString("，也会")}"
    return parts.joinToString("，") + "。想在这里认识同频的人。"
}

private fun Call.requirePhone(): String {
    val phone = normalizePhone(req("phone"))
    if (phone.length != 11 || !phone.startsWith("1")) throw Fail(1, "手机号格式不正确")
    return phone
}

private fun Call.requireActiveUser(phone: String): User =
    store.userByPhone(phone)?.takeIf { it.status == "active" } ?: throw Fail(2, "该手机号尚未注册")

fun Server.authRoutes() {
    post("api/v1/auth/phone/check/", Auth.NONE) {
        val phone = requirePhone()
        val user = store.userByPhone(phone)
        if (user != null && user.status == "active") {
            mapOf("user_status" to "EXISTING_USER")
        } else {
            server.log("code for $phone: ${store.issueCode("signup", phone)}")
            mapOf("user_status" to if (user == null) "NEW_USER" else "PENDING_USER")
        }
    }

    post("api/v1/auth/phone/verify_code/", Auth.NONE) {
        val phone = requirePhone()
        if (!store.takeCode("signup", phone, req("code"))) throw Fail(3, "验证码错误或已过期")
        val user = store.userByPhone(phone) ?: User(newOid(), phone).also { store.users[it.oid] = it }
        val token = store.newSession(user)
        mapOf("token" to token, "user_oid" to user.oid, "onboarding" to onboardingSummary(user))
    }

    post("api/v1/auth/signup/sources/", Auth.NONE) { mapOf("sources" to signupSources) }

    post("api/v1/auth/signup/") {
        val user = me
        if (user.status == "active") throw Fail(5, "该账号已注册")
        val name = req("name")
        val password = str("password").orEmpty()
        if (name.length > 20) throw Fail(1, "昵称太长了")
        if (password.length < 8) throw Fail(1, "密码至少 8 位")
        val invite = str("invite_code")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        val inviter = invite?.let { code -> store.users.values.firstOrNull { it.inviteCode == code && it.status == "active" } }
        if (invite != null && inviter == null) throw Fail(4, "邀请码无效")
        user.name = name
        user.gender = str("gender")?.takeIf { it in setOf("M", "F", "U") } ?: "U"
        user.setPassword(password)
        inviter?.let { store.acceptInvite(user, it) }
        user.signupSource = str("signup_source")
        user.signupSourceDetail = str("signup_source_detail")
        user.status = "active"
        user.onboarding["stage"] = "done"
        mapOf("token" to token, "user" to store.userJson(user, user.oid))
    }

    post("api/v1/auth/login/", Auth.NONE) {
        val user = store.userByPhone(requirePhone())?.takeIf { it.status == "active" }
        if (user == null || !user.checkPassword(str("password").orEmpty())) throw Fail(1, "手机号或密码错误")
        loginReply(user)
    }

    post("api/v1/auth/login/code/", Auth.NONE) {
        val phone = requirePhone()
        requireActiveUser(phone)
        server.log("code for $phone: ${store.issueCode("login", phone)}")
        null
    }

    post("api/v1/auth/login/code/verify/", Auth.NONE) {
        val phone = requirePhone()
        val user = requireActiveUser(phone)
        if (!store.takeCode("login", phone, req("code"))) throw Fail(3, "验证码错误或已过期")
        loginReply(user)
    }

    post("api/v1/auth/forgot_password/code/", Auth.NONE) {
        val phone = requirePhone()
        requireActiveUser(phone)
        server.log("code for $phone: ${store.issueCode("reset", phone)}")
        null
    }

    post("api/v1/auth/forgot_password/reset/", Auth.NONE) {
        val phone = requirePhone()
        val user = requireActiveUser(phone)
        val password = str("password").orEmpty()
        if (password.length < 8) throw Fail(1, "密码至少 8 位")
        if (!store.takeCode("reset", phone, req("code"))) throw Fail(3, "验证码错误或已过期")
        user.setPassword(password)
        store.sessions.values.removeAll { it == user.oid }
        mapOf("msg" to "密码已重置")
    }

    post("api/v1/auth/logout/") {
        store.sessions.remove(token)
        server.endStreams(me.oid)
        null
    }

    post("api/v1/user/info/") {
        mapOf("user" to store.userJson(me, me.oid), "diaries" to store.profileDiaries(me, me.oid).take(20).map { store.diaryJson(it, me.oid) })
    }

    post("api/v1/user/other_info/") {
        val target = store.user(req("target_user_oid"))?.takeIf { it.status == "active" } ?: throw Fail(4, "用户不存在")
        val visible = if (store.eitherBlocked(me.oid, target.oid)) emptyList() else store.profileDiaries(target, me.oid)
        mapOf("user" to store.userJson(target, me.oid), "diaries" to visible.take(20).map { store.diaryJson(it, me.oid) })
    }

    post("api/v1/user/update/") {
        val user = me
        str("name")?.trim()?.let { if (it.isEmpty() || it.length > 20) throw Fail(1, "昵称长度不正确") else user.name = it }
        str("description")?.let { if (it.length > 200) throw Fail(1, "简介太长了") else user.description = it }
        (str("home_mode") ?: str("role"))?.let { if (it in setOf("listener", "expresser")) user.homeMode = it else throw Fail(1, "模式不正确") }
        str("enable_pull")?.let { user.enablePull = it }
        str("friend_visible_diary_count")?.let { user.friendVisibleDiaryCount = it.toDoubleOrNull()?.toInt()?.takeIf { n -> n >= 0 } }
        str("stranger_visible_diary_count")?.let { user.strangerVisibleDiaryCount = it.toDoubleOrNull()?.toInt()?.takeIf { n -> n >= 0 } }
        str("theme_color_id")?.let { user.themeColorId = it }
        bool("theme_classic")?.let { user.themeClassic = it }
        str("avatar_frame_id")?.let {
            if (it.isNotEmpty() && it != user.avatarFrameId && !user.isPro()) throw Fail(3, "头像框为会员专属")
            user.avatarFrameId = it.ifEmpty { null }
        }
        str("name_color_id")?.let {
            if (it.isNotEmpty() && !user.isPro()) throw Fail(3, "昵称颜色为会员专属")
            user.nameColorId = it.ifEmpty { null }
        }
        str("gender")?.let { if (it in setOf("M", "F", "U")) user.gender = it }
        bool("gender_visible")?.let { user.genderVisible = it }
        null
    }

    post("api/v1/user/change_phone/send_code/") {
        if (!me.checkPassword(str("password").orEmpty())) throw Fail(1, "密码错误")
        val phone = normalizePhone(req("new_phone"))
        if (phone.length != 11) throw Fail(1, "手机号格式不正确")
        if (store.userByPhone(phone) != null) throw Fail(2, "该手机号已被使用")
        server.log("code for $phone: ${store.issueCode("change_phone", phone)}")
        null
    }

    post("api/v1/user/change_phone/") {
        if (!me.checkPassword(str("password").orEmpty())) throw Fail(1, "密码错误")
        val phone = normalizePhone(req("new_phone"))
        if (store.userByPhone(phone) != null) throw Fail(2, "该手机号已被使用")
        if (!store.takeCode("change_phone", phone, req("code"))) throw Fail(3, "验证码错误或已过期")
        me.phone = phone
        mapOf("phone_e164" to "+86$phone")
    }

    post("api/v1/user/apply_deletion/") {
        if (normalizePhone(text("phone")) != me.phone || !me.checkPassword(str("password").orEmpty())) throw Fail(1, "手机号或密码错误")
        me.deletionRequestedAt = now()
        mapOf("msg" to "注销申请提交成功")
    }

    get("api/v1/invitation/") {
        val invited = store.users.values.filter { it.invitedBy == me.oid }.sortedByDescending { it.createdAt }
        mapOf(
            "code" to me.inviteCode,
            "used_count" to invited.size,
            "reward_days_total" to invited.sumOf { store.inviteRewardDays(me, it) },
            "member_expiry" to if (me.proUntil > 0) seconds(me.proUntil) else null,
            "records" to invited.map { mapOf("oid" to it.oid, "invitee" to it.name, "reward_days" to store.inviteRewardDays(me, it), "created_at" to seconds(it.createdAt)) },
        )
    }

    get("api/v1/pro/orders/") {
        val grants = store.proGrants.filter { it.userOid == me.oid }.sortedByDescending { it.createdAt }
        mapOf(
            "is_pro" to me.isPro(),
            "expiry_time" to if (me.proUntil > 0) seconds(me.proUntil) else null,
            "orders" to grants.map {
                linkedMapOf(
                    // A paid order's row carries the payment order's number, as its receipt does.
                    "oid" to if (it.type == "PAYMENT") it.sourceRef else it.oid,
                    "order_type" to it.type,
                    "days" to it.minutes / 1440,
                    "status" to "SUCCESS",
                    "created_at" to seconds(it.createdAt),
                    "source_ref" to it.sourceRef,
                    "title" to it.title,
                    "amount_minor" to it.amountMinor,
                    "currency" to it.amountMinor?.let { "CNY" },
                    "duration_hours" to it.minutes / 60,
                    "duration_minutes" to it.minutes,
                )
            },
            "entitlements" to mapOf("avatar_frames" to if (me.isPro()) 1 else 0, "voice_max_seconds" to 60),
        )
    }

    post("api/v1/app/check_update/", Auth.OPTIONAL) {
        val version = text("version")
        mapOf(
            "has_update" to (compareVersions(store.latestVersion, version) > 0),
            "force_update" to (compareVersions(store.forceUpdateBelow, version) > 0),
            "version" to store.latestVersion,
            "url" to store.latestVersionUrl,
            "description" to store.latestVersionNotes,
        )
    }

    post("api/v1/app/update_notice/shown/", Auth.OPTIONAL) {
        store.events += mapOf("type" to "update_notice_shown", "user" to user?.oid, "version" to str("version"))
        null
    }

    get("api/v1/app/popup/", Auth.OPTIONAL) {
        val seen = store.events.filter { it["type"] == "popup" && it["user"] == user?.oid && it["event"] != "shown" }.map { it["popup_oid"] }.toSet()
        val popup = store.popups.firstOrNull { it["oid"] !in seen }
        mapOf("popup" to popup?.let {
            mapOf("oid" to it["oid"], "title" to it["title"], "body" to it["body"], "cta_label" to it["cta_label"].orEmpty(), "cta_action" to (it["cta_action"] ?: "dismiss"))
        })
    }

    post("api/v1/app/popup/event/", Auth.OPTIONAL) {
        store.events += mapOf("type" to "popup", "user" to user?.oid, "popup_oid" to req("popup_oid"), "event" to req("event"))
        null
    }

    post("api/v1/push/token/") {
        me.pushTokens[req("brand")] = req("token")
        null
    }

    get("api/v1/push/preferences/") { pushPreferences(me) }

    post("api/v1/push/preferences/") {
        bool("push_enabled")?.let { me.pushEnabled = it }
        if (json.has("enabled_types")) {
            me.pushTypes.clear()
            me.pushTypes += strings("enabled_types").filter { it in pushTypes }
        }
        pushPreferences(me)
    }

    onboardingRoutes()
}

private fun pushPreferences(user: User): Map<String, Any?> {
    if (user.pushTypes.isEmpty() && user.onboarding["push_set"] == null) {
        user.pushTypes += pushTypes.keys
        user.onboarding["push_set"] = true
    }
    return mapOf(
        "push_enabled" to user.pushEnabled,
        "enabled_types" to pushTypes.keys.filter { it in user.pushTypes },
        "available_types" to pushTypes.map { (type, title) -> mapOf("type" to type, "title" to title, "enabled" to (type in user.pushTypes)) },
    )
}

fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = (x.getOrNull(i) ?: 0).compareTo(y.getOrNull(i) ?: 0)
        if (c != 0) return c
    }
    return 0
}

private fun Server.onboardingRoutes() {
    post("api/v1/onboarding/config/", Auth.NONE) { mapOf("enabled" to store.onboardingChatEnabled) }

    post("api/v1/onboarding/state/") { mapOf("state" to onboardingState(me)) }

    post("api/v1/onboarding/answer/") {
        val user = me
        val wasActive = user.status == "active"
        val field = req("field")
        val o = user.onboarding
        var inviteDays: Int? = null
        when (field) {
            "name" -> user.name = req("value").takeIf { it.length <= 20 } ?: throw Fail(1, "名字太长了")
            "age_band" -> o["age_band"] = req("value").takeIf { v -> ageBands.any { it["key"] == v } } ?: throw Fail(1, "年龄段不正确")
            "password" -> user.setPassword(req("value").takeIf { it.length >= 8 } ?: throw Fail(1, "密码至少 8 位"))
            "color" -> user.themeColorId = req("value")
            "gender" -> {
                user.gender = req("value").takeIf { it in setOf("M", "F", "U") } ?: throw Fail(1, "性别不正确")
                o["gender"] = user.gender
            }
            "tag" -> {
                val round = req("round")
                if (tagRounds.none { it.first == round }) throw Fail(1, "题目不存在")
                @Suppress("UNCHECKED_CAST")
                o["tags"] = ((o["tags"] as? Map<String, String>).orEmpty() + (round to req("value")))
            }
            "mbti" -> o["mbti"] = req("value")
            "quiz" -> {
                val value = obj("value") ?: throw Fail(1, "缺少参数 value")
                val ms = value.get("ms")?.asInt ?: 0
                val count = value.get("count")?.asInt ?: 0
                val faster = store.users.values.count { other -> ((other.onboarding["quiz"] as? Map<*, *>)?.get("total_ms") as? Int ?: Int.MAX_VALUE) > ms }
                val others = store.users.values.count { it.onboarding["quiz"] != null }
                o["quiz"] = mapOf(
                    "total_ms" to ms,
                    "count" to count,
                    "beat_percent" to if (others == 0) null else faster * 100 / others,
                    "peer_label" to if (count > 0) "平均每题 ${ms / count} 毫秒" else "",
                )
            }
            "source" -> {
                val value = obj("value")
                o["source"] = value?.get("key")?.asString ?: req("value")
                user.signupSource = o["source"] as String
                user.signupSourceDetail = value?.get("detail")?.asString
            }
            "invite" -> {
                val code = req("value").uppercase()
                if (code != "SKIP") {
                    val inviter = store.users.values.firstOrNull { it.inviteCode == code && it.oid != user.oid && it.status == "active" }
                        ?: throw Fail(4, "邀请码无效")
                    store.acceptInvite(user, inviter)
                    inviteDays = INVITEE_DAYS
                }
                o["invite"] = code
            }
            else -> throw Fail(1, "未知问题 $field")
        }
        if (!wasActive && user.name.isNotEmpty() && user.passwordHash != null && o["age_band"] != "under18") user.status = "active"
        mapOf(
            "state" to onboardingState(user),
            "activated" to (!wasActive && user.status == "active"),
            "invite" to inviteDays?.let { mapOf("days" to it) },
        )
    }

    post("api/v1/onboarding/intro/") {
        val intro = writeIntro(me, int("variant", 0))
        me.onboarding["intro"] = intro
        mapOf("intro" to intro)
    }

    post("api/v1/onboarding/publish/") {
        if (me.status != "active") throw Fail(5, "请先完成注册")
        val diary = createDiary(me, req("content"), Audience(), emptyList(), "none", emptyList())
        me.onboarding["first_diary_oid"] = diary.oid
        me.onboarding["stage"] = "done"
        mapOf("diary_oid" to diary.oid)
    }

    post("api/v1/onboarding/progress/") {
        me.milestones += req("milestone")
        null
    }

    post("api/v1/onboarding/greeting/") {
        val diary = store.diary(req("matched_diary_oid")) ?: throw Fail(4, "动态不存在")
        val previous = strings("previous").toSet()
        val snippet = diary.content.trim().take(12)
        val candidates = listOf(
            "看到你写的「$snippet」，好像也写出了我的心情。",
            "「$snippet」这句让我停了一下，想和你聊聊。",
            "我们好像在同一个频率上：「$snippet」。",
        )
        val greeting = candidates.filter { it !in previous }.getOrElse(int("variant", 0) % candidates.size) { candidates.first() }
        mapOf("greeting" to greeting, "source" to "diary")
    }
}
