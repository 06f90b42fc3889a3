// Stand-in for the app's own HTTP backend (tests and the start command), not the real server:
// storefronts, payment orders (created unpaid; only the stand-in's markOrderPaid pays them),
// gifts, resource balances, membership visits, ads config and events, and free Pro.
package stub.backend

import java.security.MessageDigest

const val FREE_DAILY_PULLS = 3
const val PRO_DAILY_PULLS = 20
private const val FREE_PRO_FRAGMENTS = 3
private const val FREE_PRO_MINUTES = 24 * 60
private const val GIFT_TERMS_VERSION = "2026-01"

/** What one confirmed rewarded video unlocks, by resource type. */
private val rewardUnlocks = mapOf("PULL" to 3, "ECHO_REFILL" to 1, "VOICE_MESSAGE" to 1, "CHAT_ORIGINAL" to 1)

/** The feed ad placement of the ads config: every pulled or matched moment carries one for free users. */
private val feedAdPlacement = mapOf("enabled" to true, "network" to "pangle", "ad_type" to "feed", "code_id" to "stand-in-feed")

/** The ad decision sent with one of [viewer]'s moments, as the feed placement says; none for Pro users. */
fun feedAdDecision(viewer: User?, momentOid: String): Map<String, Any?>? =
    if (viewer == null || viewer.isPro()) null
    else feedAdPlacement - "enabled" + mapOf("should_show" to true, "placement" to "moment_feed", "request_id" to "feed-$momentOid")

fun defaultProducts(): List<Product> = listOf(
    Product("pro_month", "PRO", "PRO", "会员月卡", 1800, days = 30),
    Product("pro_quarter", "PRO", "PRO", "会员季卡", 4500, days = 90),
    Product("pro_year", "PRO", "PRO", "会员年卡", 12800, days = 365),
    Product("pull_10", "BOOSTER", "RESOURCE", "拉一拉 10 次", 600, resourceType = "PULL", quantity = 10, giftable = true),
    Product("refill_3", "BOOSTER", "RESOURCE", "续杯 3 次", 600, resourceType = "ECHO_REFILL", quantity = 3, giftable = true),
    Product("voice_10", "BOOSTER", "RESOURCE", "语音消息 10 条", 300, resourceType = "VOICE_MESSAGE", quantity = 10, giftable = true),
    Product("original_10", "BOOSTER", "RESOURCE", "原图发送 10 次", 300, resourceType = "CHAT_ORIGINAL", quantity = 10, giftable = true),
)

private fun productJson(product: Product, platform: String, channel: String): Map<String, Any?> = linkedMapOf(
    "sku" to product.sku,
    "product_type" to product.productType,
    "billing_mode" to "ONE_TIME",
    "title" to product.title,
    "subtitle" to if (product.days > 0) "${product.days} 天会员" else "${product.quantity} 次",
    "description" to null,
    "badge" to null,
    "quantity_label" to if (product.days > 0) "${product.days} 天" else "×${product.quantity}",
    "cta_label" to "立即购买",
    "display" to emptyMap<String, Any>(),
    "amount_minor" to product.amountMinor,
    "currency" to "CNY",
    "platform" to platform,
    "channel" to channel,
    "resource_type" to product.resourceType,
)

private fun giftUserJson(user: User) = mapOf("oid" to user.oid, "name" to user.name, "avatar_path" to user.avatarPath, "avatar_frame_id" to user.avatarFrameId)

fun Store.orderJson(order: Order): Map<String, Any?> {
    val buyer = users.getValue(order.userOid)
    val holder = users[order.recipientOid] ?: buyer
    return linkedMapOf(
        "oid" to order.oid,
        "sku" to order.product.sku,
        "title" to order.product.title,
        "status" to order.status,
        "product_type" to order.product.productType,
        "billing_mode" to "ONE_TIME",
        "amount_minor" to order.product.amountMinor,
        "currency" to "CNY",
        "platform" to "ANDROID",
        "channel" to "WECHAT_APP",
        "created_at" to seconds(order.createdAt),
        "expires_at" to seconds(order.expiresAt),
        "paid_at" to order.paidAt?.let { seconds(it) },
        "fulfilled_at" to order.fulfilledAt?.let { seconds(it) },
        "is_pro" to buyer.isPro(),
        "entitlements" to mapOf("avatar_frames" to if (buyer.isPro()) 1 else 0),
        "expiry_time" to if (buyer.proUntil > 0) seconds(buyer.proUntil) else null,
        "resource_type" to order.product.resourceType,
        "resource_balance" to order.product.resourceType?.let { balance(holder.oid, it) },
        "purchase_mode" to order.purchaseMode,
        "is_membership_renewal" to (order.product.productType == "PRO" && buyer.proUntil > order.createdAt),
        "chat_oid" to order.chatOid,
        "recipient" to users[order.recipientOid]?.let { giftUserJson(it) },
        "gift_oid" to order.giftOid,
    )
}

/**
 * The sign here is an unkeyed SHA-256 over the fields in their insertion order. WeChat Pay's app
 * payment signature is different: it needs the merchant's API key, using MD5 or HMAC-SHA256 over
 * the fields sorted by key, or an RSA signature in the newer API. A WeChat client therefore should
 * not accept these params for a real payment.
 */
private fun payParams(order: Order): Map<String, Any?> {
    val params = linkedMapOf(
        "appid" to "wxstandin0000001",
        "partnerid" to "1900000001",
        "prepayid" to "prepay_${order.oid}",
        "package" to "Sign=WXPay",
        "noncestr" to secret().take(16),
        "timestamp" to seconds(order.createdAt).toString(),
    )
    val sign = MessageDigest.getInstance("SHA-256").digest(params.entries.joinToString("&") { "${it.key}=${it.value}" }.toByteArray())
    return params + ("sign" to sign.joinToString("") { "%02x".format(it) }.uppercase())
}

fun Store.giftJson(gift: Gift): Map<String, Any?> {
    val product = gift.order.product
    return mapOf(
        "oid" to gift.oid,
        "status" to if (gift.fulfilledAt != null) "FULFILLED" else "PENDING",
        "gifter" to giftUserJson(users.getValue(gift.gifterOid)),
        "recipient" to giftUserJson(users.getValue(gift.recipientOid)),
        "chat_oid" to gift.chatOid,
        "order_oid" to gift.order.oid,
        "gifted_at" to seconds(gift.giftedAt),
        "fulfilled_at" to gift.fulfilledAt?.let { seconds(it) },
        "product" to mapOf(
            "sku" to product.sku, "title" to product.title, "product_type" to product.productType, "billing_mode" to "ONE_TIME",
            "fulfillment_type" to "RESOURCE", "fulfillment_quantity" to product.quantity, "resource_type" to product.resourceType,
            "subtitle" to null, "quantity_label" to "×${product.quantity}",
        ),
        "amount_minor" to product.amountMinor,
        "currency" to "CNY",
    )
}

/** Pays an order and hands out what it bought. Only the stand-in's test hook calls this. */
fun Server.payOrder(order: Order) {
    if (order.status == "PAID") return
    order.status = "PAID"
    order.paidAt = now()
    val buyer = store.users.getValue(order.userOid)
    val product = order.product
    if (product.productType == "PRO") {
        store.grantPro(buyer, product.days * 1440, "PAYMENT", order.oid, product.title, product.amountMinor)
    } else if (product.resourceType != null) {
        store.addBalance(order.recipientOid ?: buyer.oid, product.resourceType, product.quantity)
    }
    if (order.purchaseMode == "GIFT") {
        val chat = store.chats.getValue(order.chatOid!!)
        val gift = Gift(newOid(), order, buyer.oid, order.recipientOid!!, chat.oid)
        gift.fulfilledAt = now()
        store.gifts[gift.oid] = gift
        order.giftOid = gift.oid
        val message = deliver(chat, buyer.oid, "gift", "[礼物] ${product.title}", mapOf("event" to "gift", "gift_oid" to gift.oid, "order_oid" to order.oid, "sku" to product.sku, "title" to product.title), null)
        // The gifter's own message comes from the payment, not from a send: their clients hear of it too.
        push(buyer.oid, "new_msg", mapOf("chat_oid" to chat.oid, "message_oid" to message.oid, "user_oid" to buyer.oid))
    }
    order.fulfilledAt = now()
}

private fun Call.freeProStatus(): Map<String, Any?> {
    val fragments = store.balance(me.oid, "PRO_FRAGMENT")
    val nextWatch = (store.events.lastOrNull { it["type"] == "free_pro_watch" && it["user"] == me.oid }?.get("at") as? Long)
        ?.plus(store.freeProCooldownSeconds * 1000)?.takeIf { it > now() }
    val enabled = store.freeProEnabled
    return linkedMapOf(
        "enabled" to enabled,
        "required_fragments" to FREE_PRO_FRAGMENTS,
        "reward_hours" to FREE_PRO_MINUTES / 60,
        "reward_minutes" to FREE_PRO_MINUTES,
        "cooldown_seconds" to store.freeProCooldownSeconds,
        "fragment_count" to fragments,
        "server_time" to now(),
        "next_watch_at" to nextWatch,
        "can_watch" to (enabled && fragments < FREE_PRO_FRAGMENTS && nextWatch == null),
        "can_redeem" to (enabled && fragments >= FREE_PRO_FRAGMENTS),
        "disabled_reason" to if (enabled) null else "活动暂未开放",
        "member_expiry" to if (me.proUntil > 0) me.proUntil else null,
        "tiers" to listOf(mapOf("fragments" to FREE_PRO_FRAGMENTS, "reward_hours" to FREE_PRO_MINUTES / 60, "reward_minutes" to FREE_PRO_MINUTES)),
    )
}

/** Records ad events; a "rewarded" event for a known resource unlocks it once per request id. */
private fun Call.recordAdEvent(requestId: String, event: String, payload: Map<*, *>?): Boolean {
    store.events += mapOf("type" to "ad", "user" to me.oid, "request_id" to requestId, "event" to event)
    if (event != "rewarded") return false
    val key = "ad_reward:$requestId"
    if (store.events.any { it["type"] == key }) return true
    val session = store.events.firstOrNull { it["type"] == "free_pro_session" && it["request_id"] == requestId && it["user"] == me.oid }
    val resource = if (session != null) "PRO_FRAGMENT" else payload?.get("resource_type") as? String
    val amount = if (resource == "PRO_FRAGMENT") (if (session != null && store.freeProEnabled) 1 else 0) else rewardUnlocks[resource] ?: 0
    if (resource == null || amount == 0) return false
    store.addBalance(me.oid, resource, amount)
    store.events += mapOf("type" to key, "user" to me.oid, "resource_type" to resource)
    return true
}

fun Server.commerceRoutes() {
    get("api/v1/storefronts/{code}/") {
        val code = params.getValue("code").uppercase()
        val products = store.products.filter { it.storefront == code }
        if (products.isEmpty()) throw Fail(4, "商店不存在")
        val platform = str("platform") ?: "ANDROID"
        val channel = str("channel") ?: "WECHAT_APP"
        mapOf("storefront" to mapOf(
            "code" to code,
            "locale" to (str("locale") ?: "zh-CN"),
            "config_version" to 1,
            "content" to mapOf(
                "hero" to mapOf("title" to if (code == "PRO") "会员" else "加油包", "active_label" to "会员生效中", "inactive_label" to "尚未开通", "expiry_template" to "到期时间 {date}"),
                "purchase_notes" to listOf("支付完成后权益自动到账"),
                "cta_template" to "支付 {price}",
                "empty_orders" to "还没有订单",
                "empty_balances" to "还没有加油包",
                "order_status_labels" to mapOf("CREATED" to "待支付", "PENDING" to "待支付", "PAID" to "已支付", "CLOSED" to "已关闭"),
            ),
            "products" to products.map { productJson(it, platform, channel) },
            "balances" to store.balances[me.oid].orEmpty().filterKeys { it != "PRO_FRAGMENT" },
        ))
    }

    post("api/v1/payment-orders/") {
        val product = store.products.firstOrNull { it.sku == req("sku") } ?: throw Fail(4, "商品不存在")
        val requestId = req("client_request_id")
        store.orders.values.firstOrNull { it.userOid == me.oid && it.clientRequestId == requestId }?.let { order ->
            return@post mapOf("order" to store.orderJson(order), "pay_params" to payParams(order))
        }
        val gift = (str("purchase_mode") ?: "SELF").uppercase() == "GIFT"
        val order = Order(newOid(), me.oid, product, if (gift) "GIFT" else "SELF", requestId)
        if (gift) {
            if (!product.giftable) throw Fail(2, "该商品不能赠送")
            if (bool("gift_terms_accepted") != true || text("gift_terms_version").isEmpty()) throw Fail(2, "请先同意赠送说明")
            val chat = chatFor(req("chat_oid"))
            if (chat.kind != "user" || store.eitherBlocked(me.oid, chat.peerOf(me.oid))) throw Fail(7, "无法赠送给对方")
            order.chatOid = chat.oid
            order.recipientOid = chat.peerOf(me.oid)
        }
        store.orders[order.oid] = order
        server.log("order ${order.oid} ${product.sku} for ${me.oid}: PENDING")
        mapOf("order" to store.orderJson(order), "pay_params" to payParams(order))
    }

    get("api/v1/payment-orders/") {
        val list = store.orders.values.filter { it.userOid == me.oid }.sortedByDescending { it.createdAt }
        mapOf("orders" to list.drop(int("offset", 0)).take(20).map { store.orderJson(it) })
    }

    get("api/v1/payment-orders/{orderOid}/") {
        val order = store.orders[params.getValue("orderOid")]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "订单不存在")
        mapOf("order" to store.orderJson(order))
    }

    post("api/v1/payment-orders/{orderOid}/sync/") {
        val order = store.orders[params.getValue("orderOid")]?.takeIf { it.userOid == me.oid } ?: throw Fail(4, "订单不存在")
        if (order.status == "PENDING" && order.expiresAt < now()) order.status = "CLOSED"
        mapOf("order" to store.orderJson(order))
    }

    get("api/v1/resources/balances/") { mapOf("balances" to store.balances[me.oid].orEmpty().filterKeys { it != "PRO_FRAGMENT" }) }

    post("api/v1/membership/page-visits/") {
        val visit = linkedMapOf(
            "oid" to newOid(),
            "client_visit_id" to req("client_visit_id"),
            "source" to text("source"),
            "platform" to (str("platform") ?: "ANDROID"),
            "app_version" to text("app_version"),
            "device_manufacturer" to text("device_manufacturer"),
            "device_model" to text("device_model"),
            "selected_sku" to text("selected_sku"),
            "was_pro_at_entry" to me.isPro(),
            "created_at" to seconds(now()),
        )
        store.events += visit + ("type" to "membership_visit")
        mapOf("visit" to visit)
    }

    get("api/v1/gifts/catalog/") {
        val chat = chatFor(req("chat_oid"))
        val recipient = store.users.getValue(chat.peerOf(me.oid))
        val platform = str("platform") ?: "ANDROID"
        val channel = str("channel") ?: "WECHAT_APP"
        mapOf("catalog" to mapOf(
            "chat_oid" to chat.oid,
            "recipient" to giftUserJson(recipient),
            "products" to store.products.filter { it.giftable }.map {
                productJson(it, platform, channel) + mapOf("storefront" to it.storefront, "is_giftable" to true)
            },
            "gift" to mapOf("title" to "送给 ${recipient.name}", "terms_version" to GIFT_TERMS_VERSION, "terms_text" to "赠送后不可退回", "consent_label" to "我已阅读并同意"),
        ))
    }

    get("api/v1/gifts/{giftOid}/") {
        val gift = store.gifts[params.getValue("giftOid")]?.takeIf { me.oid == it.gifterOid || me.oid == it.recipientOid }
            ?: throw Fail(4, "礼物详情不存在或无权查看")
        mapOf("gift" to store.giftJson(gift))
    }

    post("api/v1/ads/config/") {
        fun interstitial(extra: Pair<String, Int>) = mapOf("enabled" to true, "probability" to 1.0, "cooldown_seconds" to 300, extra, "code_id" to "stand-in-interstitial")
        mapOf("placements" to mapOf(
            "splash" to mapOf("enabled" to true, "probability" to 1.0, "cooldown_seconds" to 300, "cooldown_count" to 1, "code_id" to "stand-in-splash"),
            "interstitial_exit_pull" to interstitial("pull_count" to 3),
            "interstitial_exit_chat" to interstitial("exit_count" to 3),
            "interstitial_exit_echo" to interstitial("exit_count" to 1),
            "pull_reward_video" to mapOf(
                "enabled" to true,
                "daily_free_pull_count" to FREE_DAILY_PULLS,
                "pro_daily_pull_count" to PRO_DAILY_PULLS,
                "unlock_pull_count" to rewardUnlocks["PULL"],
                "unlock_echo_refill_count" to rewardUnlocks["ECHO_REFILL"],
                "unlock_voice_count" to rewardUnlocks["VOICE_MESSAGE"],
                "unlock_chat_original_count" to rewardUnlocks["CHAT_ORIGINAL"],
                "code_id" to "stand-in-reward",
            ),
            "moment_feed" to feedAdPlacement,
        ))
    }

    post("api/v1/ads/events/") {
        val events = json.getAsJsonArray("events")?.map { it.asJsonObject } ?: emptyList()
        val rewarded = events.filter { event ->
            val payload = event.getAsJsonObject("payload")?.let { server.gson.fromJson(it, Map::class.java) }
            recordAdEvent(event.get("request_id").asString, event.get("event").asString, payload)
        }.map { it.get("request_id").asString }.distinct()
        mapOf("accepted" to events.size, "rewarded_request_ids" to rewarded)
    }

    post("api/v1/ads/event/") {
        recordAdEvent(req("request_id"), req("event"), obj("payload")?.let { server.gson.fromJson(it, Map::class.java) })
        null
    }

    post("api/v1/pro/free/status/") { mapOf("status" to freeProStatus()) }

    post("api/v1/pro/free/video/start/") {
        val status = freeProStatus()
        if (status["can_watch"] != true) throw Fail(3, status["disabled_reason"] as? String ?: "请稍后再看", mapOf("status" to status))
        val requestId = newRequestId()
        store.events += mapOf("type" to "free_pro_session", "user" to me.oid, "request_id" to requestId, "client_request_id" to str("client_request_id"))
        store.events += mapOf("type" to "free_pro_watch", "user" to me.oid, "at" to now())
        mapOf("status" to freeProStatus(), "session" to mapOf(
            "request_id" to requestId, "placement" to "pull_reward_video", "code_id" to "stand-in-reward",
            "resource_type" to "PRO_FRAGMENT", "expires_at" to now() + 10 * 60_000L,
        ))
    }

    post("api/v1/pro/free/redeem/") {
        val requestId = req("client_request_id")
        val done = store.proGrants.firstOrNull { it.userOid == me.oid && it.type == "FREE_PRO" && it.sourceRef == requestId }
        val grant = done ?: run {
            if (!store.freeProEnabled) throw Fail(3, "活动暂未开放")
            if (store.balance(me.oid, "PRO_FRAGMENT") < FREE_PRO_FRAGMENTS) throw Fail(2, "碎片还不够", mapOf("status" to freeProStatus()))
            store.addBalance(me.oid, "PRO_FRAGMENT", -FREE_PRO_FRAGMENTS)
            store.grantPro(me, FREE_PRO_MINUTES, "FREE_PRO", requestId, "免费会员", null)
        }
        mapOf("status" to freeProStatus(), "reward" to mapOf(
            "order_oid" to grant.oid, "reward_hours" to grant.minutes / 60, "reward_minutes" to grant.minutes, "member_expiry" to me.proUntil,
        ))
    }
}
