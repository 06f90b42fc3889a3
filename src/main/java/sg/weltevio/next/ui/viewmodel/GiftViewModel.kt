/*
 * Runs the gift purchase flow for a single chat. It loads a gift catalog and tracks the selected
 * product, creates a gift payment order, hands that order to the payment gateway, and then
 * confirms the outcome with the server. Screen state sits in one StateFlow that is changed by
 * copying, while one-off messages and payment completion go out through a buffered channel. A
 * stored pending session links the steps. It is saved before the order request, saved again once
 * the order id is known, and cleared when the order is paid, closed or abandoned. This lets a new
 * instance resume confirming an unsettled order.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.data.payment.PaymentGateway
import sg.weltevio.next.data.payment.PaymentSessionStorage
import sg.weltevio.next.data.payment.PendingPaymentSession
import sg.weltevio.next.data.payment.WechatPayResultBus
import sg.weltevio.next.data.repository.CommerceDataSource

/**
 * The session and order checks below compare against chatOid, so an instance acts only on GIFT
 * sessions and orders for the chat it was built for.
 */
class GiftViewModel(
    private val chatOid: String,
    private val commerceRepository: CommerceDataSource,
    private val paymentGateway: PaymentGateway,
    private val paymentSessionStore: PaymentSessionStorage
) : ViewModel() {

    /**
     * State is changed only through update with copy. This lets concurrent coroutines change
     * different fields without losing each other's writes.
     */
    private val mutableState = MutableStateFlow(GiftUiState())
    val state: StateFlow<GiftUiState> = mutableState.asStateFlow()

    /**
     * trySend is used from non-suspending code and send from coroutines. receiveAsFlow hands each
     * event to one collector, and events are not replayed to later collectors.
     */
    private val mutableEvents = Channel<GiftUiEvent>(Channel.BUFFERED)
    val events: Flow<GiftUiEvent> = mutableEvents.receiveAsFlow()

    /**
     * The three job handles exist so that a reload can cancel the earlier load, and so that
     * restore and polling are never started twice at once.
     */
    private var loadJob: Job? = null
    private var restoreJob: Job? = null
    private var syncJob: Job? = null

    init {
        // This collector lives as long as viewModelScope. Results for orders with no stored
        // session, or with a session that is not a GIFT session for this chat, are dropped.
        viewModelScope.launch {
            WechatPayResultBus.events.collect { result ->
                val orderOid = result.orderOid ?: return@collect
                val session = paymentSessionStore.getByOrder(orderOid) ?: return@collect
                if (session.purchaseMode != "GIFT" || session.chatOid != chatOid) return@collect
                when (result.errorCode) {
                    // A success code from the client is not treated as final; the server is polled
                    // until it reports the order as PAID or CLOSED.
                    WECHAT_SUCCESS -> confirmPaymentResult(orderOid)
                    // Polling is stopped before the session is cleared, so a running poll cannot
                    // report a result after the user has cancelled.
                    WECHAT_CANCEL -> {
                        cancelSyncJob()
                        finishUnresolvedAttempt(
                            orderOid = orderOid,
                            clientRequestId = session.clientRequestId,
                            message = "已取消微信支付，礼物订单未扣款"
                        )
                    }

                    else -> {
                        // Any other error code ends the attempt the same way. A null or blank
                        // error message is replaced with a default.
                        cancelSyncJob()
                        finishUnresolvedAttempt(
                            orderOid = orderOid,
                            clientRequestId = session.clientRequestId,
                            message = result.errorMessage?.takeIf { it.isNotBlank() } ?: "微信支付未完成"
                        )
                    }
                }
            }
        }
        // Restore is called here and again when load finishes. The isActive guards keep the second
        // call from starting a duplicate job.
        restorePendingGiftSession()
        load()
    }

    fun load() {
        // Cancelling the previous load stops an older catalog response from overwriting a newer
        // one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, errorMessage = null) }
            // The selection keeps the previous SKU if it is still in the catalog. Otherwise it
            // takes the first product whose type is RESOURCE (case-insensitive), then the first
            // product, then null for an empty catalog. For example, if the previous SKU "a" is
            // gone and the products are b (another type) and c (RESOURCE), c is selected.
            commerceRepository.getGiftCatalog(chatOid)
                .onSuccess { catalog ->
                    val selectedSku = mutableState.value.selectedSku
                        ?.takeIf { sku -> catalog.products.any { it.sku == sku } }
                        ?: catalog.products.firstOrNull { it.productType.equals("RESOURCE", ignoreCase = true) }?.sku
                        ?: catalog.products.firstOrNull()?.sku
                    mutableState.update {
                        it.copy(
                            catalog = catalog,
                            selectedSku = selectedSku,
                            isLoading = false,
                            errorMessage = null
                        )
                    }
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "礼物目录加载失败"
                        )
                    }
                }
            // This runs after both success and failure, so a stored order is re-checked even when
            // the catalog fails to load.
            restorePendingGiftSession()
        }
    }

    fun selectProduct(sku: String) {
        // Calls made before the catalog loads, and SKUs not in the catalog, are ignored.
        val catalog = mutableState.value.catalog ?: return
        if (catalog.products.any { it.sku == sku }) {
            mutableState.update { it.copy(selectedSku = sku) }
        }
    }

    fun purchaseSelected() {
        // This guard rejects a second tap while an order is being created.
        if (mutableState.value.isPurchasing) return

        // A stored session that already has an order id takes priority. Confirmation of that order
        // is resumed instead of creating a second order, which could charge twice.
        val pendingSession = paymentSessionStore.getForGiftChat(chatOid)
        val pendingOrderOid = pendingSession?.orderOid?.takeIf { it.isNotBlank() }
        if (pendingOrderOid != null) {
            mutableState.update { it.copy(activeOrderOid = pendingOrderOid) }
            mutableEvents.trySend(GiftUiEvent.Message(PAYMENT_CONFIRMING_MESSAGE))
            restorePendingGiftSession()
            return
        }
        if (mutableState.value.isSyncing) {
            mutableEvents.trySend(GiftUiEvent.Message(PAYMENT_CONFIRMING_MESSAGE))
            return
        }
        // A stored session without an order id comes from a creation that never got an order back,
        // so it is discarded before a new attempt.
        pendingSession?.takeIf { it.orderOid.isNullOrBlank() }?.let {
            paymentSessionStore.clearAttempt(it.clientRequestId)
        }

        val state = mutableState.value
        val catalog = state.catalog
        val product = state.selectedProduct
        if (catalog == null || product == null) {
            mutableEvents.trySend(GiftUiEvent.Message("当前没有可赠送商品"))
            return
        }
        // The terms version is trimmed, and a null or blank value blocks the purchase.
        val termsVersion = catalog.gift.termsVersion?.trim().orEmpty()
        if (termsVersion.isBlank()) {
            mutableEvents.trySend(GiftUiEvent.Message("赠礼条款尚未发布，请稍后重试"))
            return
        }

        // The flag is set before launching so that a second call returns at the guard above.
        mutableState.update { it.copy(isPurchasing = true) }
        viewModelScope.launch {
            // The session is saved before the network call, so an interrupted creation still
            // leaves a record under its random clientRequestId. The same id is sent with the order
            // request.
            val pending = PendingPaymentSession(
                orderOid = null,
                appId = null,
                storefrontCode = product.storefront,
                sku = product.sku,
                clientRequestId = UUID.randomUUID().toString(),
                createdAtMillis = System.currentTimeMillis(),
                purchaseMode = "GIFT",
                chatOid = chatOid,
            )
            paymentSessionStore.save(pending)
            commerceRepository.createGiftPaymentOrder(
                sku = product.sku,
                clientRequestId = pending.clientRequestId,
                chatOid = chatOid,
                giftTermsVersion = termsVersion
            )
                .onSuccess { response ->
                    val order = response.order
                    // Each early exit clears the attempt and resets the flags, so the next tap
                    // starts fresh.
                    if (order == null) {
                        paymentSessionStore.clearAttempt(pending.clientRequestId)
                        mutableState.update { it.copy(isPurchasing = false, activeOrderOid = null) }
                        mutableEvents.send(GiftUiEvent.Message("服务端未返回礼物订单"))
                        return@onSuccess
                    }
                    if (!order.belongsToGiftChat()) {
                        paymentSessionStore.clearAttempt(pending.clientRequestId)
                        mutableState.update { it.copy(isPurchasing = false, activeOrderOid = null) }
                        mutableEvents.send(GiftUiEvent.Message("礼物订单与当前会话不匹配"))
                        return@onSuccess
                    }
                    // If the order comes back already PAID, it completes right away without
                    // launching the gateway.
                    if (order.status == "PAID") {
                        paymentSessionStore.clearAttempt(pending.clientRequestId)
                        mutableState.update { it.copy(isPurchasing = false) }
                        handlePaid(order)
                        return@onSuccess
                    }
                    if (order.status == "CLOSED") {
                        paymentSessionStore.clearAttempt(pending.clientRequestId)
                        mutableState.update { it.copy(isPurchasing = false, activeOrderOid = null) }
                        mutableEvents.send(GiftUiEvent.Message("礼物订单已关闭，请重新购买"))
                        return@onSuccess
                    }

                    // appId falls back to pending.appId, which is null at this point.
                    val confirmedSession = pending.copy(
                        orderOid = order.oid,
                        appId = response.payParams?.appid ?: pending.appId,
                    )
                    // The session is saved again with the order id, so the result bus and restore
                    // can find it by order.
                    paymentSessionStore.save(confirmedSession)
                    mutableState.update { it.copy(activeOrderOid = order.oid) }
                    val payParams = response.payParams
                    if (payParams == null) {
                        finishUnresolvedAttempt(
                            orderOid = order.oid,
                            clientRequestId = pending.clientRequestId,
                            message = "支付参数尚未就绪，请重新赠送"
                        )
                        return@onSuccess
                    }
                    // Success here only means the gateway started. The real outcome arrives later
                    // through WechatPayResultBus.
                    paymentGateway.launch(confirmedSession, payParams)
                        .onFailure { error ->
                            mutableState.update { it.copy(isPurchasing = false, activeOrderOid = order.oid) }
                            finishUnresolvedAttempt(
                                orderOid = order.oid,
                                clientRequestId = pending.clientRequestId,
                                message = error.message ?: "无法拉起微信支付"
                            )
                        }
                        .onSuccess {
                            // The session and activeOrderOid are kept while the payment result is
                            // pending.
                            mutableState.update { it.copy(isPurchasing = false, activeOrderOid = order.oid) }
                        }
                }
                .onFailure { error ->
                    paymentSessionStore.clearAttempt(pending.clientRequestId)
                    // When creation fails, the pre-saved attempt is removed and no order is
                    // tracked.
                    mutableState.update { it.copy(isPurchasing = false, activeOrderOid = null) }
                    mutableEvents.send(GiftUiEvent.Message(error.message ?: "创建礼物订单失败"))
                }
        }
    }

    /**
     * This needs a stored gift session with a non-blank order id. It does nothing while restore or
     * polling is already running.
     */
    private fun restorePendingGiftSession() {
        val session = paymentSessionStore.getForGiftChat(chatOid)
        val orderOid = session?.orderOid?.takeIf { it.isNotBlank() } ?: return
        if (syncJob?.isActive == true) return
        if (restoreJob?.isActive == true) return
        restoreJob = viewModelScope.launch {
            mutableState.update { it.copy(isSyncing = true, activeOrderOid = orderOid) }
            // A single fetch settles PAID and CLOSED orders here. Other statuses and fetch
            // failures fall through to polling.
            commerceRepository.getPaymentOrder(orderOid)
                .onSuccess { order ->
                    if (!order.belongsToGiftChat()) {
                        mutableState.update { it.copy(isSyncing = false) }
                        // A mismatched order ends the restore without polling and leaves the
                        // stored session in place.
                        return@launch
                    }
                    when (order.status) {
                        "PAID" -> {
                            mutableState.update { it.copy(isSyncing = false) }
                            handlePaid(order)
                            return@launch
                        }

                        "CLOSED" -> {
                            clearOrderAttempt(order.oid)
                            mutableState.update { it.copy(isSyncing = false) }
                            mutableEvents.send(GiftUiEvent.Message("礼物订单已关闭，未产生扣款"))
                            return@launch
                        }
                    }
                }
            mutableState.update { it.copy(isSyncing = false) }
            // announceTimeout is false, so a restore that times out does not show the confirming
            // message unprompted.
            confirmPaymentResult(orderOid, announceTimeout = false)
        }
    }

    /**
     * With the 10,000 ms deadline and 3,500 ms interval, polls happen at elapsed 0, 3,500, 7,000
     * and 10,000 (the last wait is shortened to 3,000), so there are four requests. elapsed counts
     * only delays, not request time.
     */
    private fun confirmPaymentResult(orderOid: String, announceTimeout: Boolean = true) {
        if (syncJob?.isActive == true) return
        syncJob = viewModelScope.launch {
            mutableState.update { it.copy(isSyncing = true, activeOrderOid = orderOid) }
            val deadline = SYNC_DEADLINE_MILLIS
            var elapsed = 0L
            var closedOrder: PaymentOrderDto? = null
            var paidOrder: PaymentOrderDto? = null
            // Poll the server until the order is paid or closed, or the deadline has passed.
            while (elapsed <= deadline) {
                // Failed syncs and orders that fail the chat check count as unsettled, and polling
                // continues.
                val result = commerceRepository.syncPaymentOrder(orderOid)
                val order = result.getOrNull()
                if (order != null && order.belongsToGiftChat()) {
                    when (order.status) {
                        "PAID" -> paidOrder = order
                        "CLOSED" -> closedOrder = order
                    }
                }
                if (paidOrder != null || closedOrder != null) break

                val remaining = deadline - elapsed
                if (remaining <= 0L) break
                val interval = minOf(SYNC_POLL_INTERVAL_MILLIS, remaining)
                delay(interval)
                elapsed += interval
            }
            mutableState.update { it.copy(isSyncing = false) }
            when {
                paidOrder != null -> handlePaid(paidOrder)
                closedOrder != null -> {
                    clearOrderAttempt(closedOrder.oid)
                    mutableEvents.send(GiftUiEvent.Message("礼物订单已关闭，未产生扣款"))
                }

                else -> {
                    // On timeout the session and activeOrderOid stay, so a later purchase tap
                    // resumes confirmation.
                    mutableState.update { it.copy(activeOrderOid = orderOid) }
                    if (announceTimeout) {
                        mutableEvents.send(GiftUiEvent.Message(PAYMENT_CONFIRMING_MESSAGE))
                    }
                }
            }
        }
    }

    /**
     * The lambda is invoked immediately. It returns true only when normalizedPurchaseMode is GIFT
     * and the order's chatOid equals this instance's chatOid.
     */
    private fun PaymentOrderDto.belongsToGiftChat(): Boolean = {
        normalizedPurchaseMode == "GIFT" && chatOid == this@GiftViewModel.chatOid
    }()

    /**
     * Clears the stored order and every busy flag before emitting completion, so the UI is idle
     * when the event arrives.
     */
    private suspend fun handlePaid(order: PaymentOrderDto) {
        clearOrderAttempt(order.oid)
        mutableState.update {
            it.copy(isPurchasing = false, isSyncing = false, activeOrderOid = null)
        }
        mutableEvents.send(GiftUiEvent.PaymentCompleted(order))
    }

    /**
     * Clears the session by both request id and order id, because the attempt may not have an
     * order id recorded with it.
     */
    private suspend fun finishUnresolvedAttempt(orderOid: String, clientRequestId: String, message: String) {
        paymentSessionStore.clearAttempt(clientRequestId)
        paymentSessionStore.clear(orderOid)
        mutableState.update { it.copy(isPurchasing = false, isSyncing = false, activeOrderOid = null) }
        mutableEvents.send(GiftUiEvent.Message(message))
    }

    /**
     * activeOrderOid is cleared only if it still matches, so a different active order is kept. The
     * busy flags are left to the callers.
     */
    private fun clearOrderAttempt(orderOid: String) {
        paymentSessionStore.clear(orderOid)
        mutableState.update {
            it.copy(activeOrderOid = it.activeOrderOid.takeUnless { active -> active == orderOid })
        }
    }

    /**
     * Both jobs are cancelled because restore may still be fetching or may have handed off to
     * polling.
     */
    private fun cancelSyncJob() {
        syncJob?.cancel()
        syncJob = null
        restoreJob?.cancel()
        restoreJob = null
        mutableState.update { it.copy(isSyncing = false) }
    }

    companion object {
        const val PAYMENT_CONFIRMING_MESSAGE = "支付结果确认中，暂勿重复支付"
        private const val SYNC_DEADLINE_MILLIS = 10_000L
        private const val SYNC_POLL_INTERVAL_MILLIS = 3_500L
        /**
         * These values are compared with result.errorCode in the bus collector to choose the
         * success and cancel branches.
         */
        private const val WECHAT_SUCCESS = 0
        private const val WECHAT_CANCEL = -2
    }
}
