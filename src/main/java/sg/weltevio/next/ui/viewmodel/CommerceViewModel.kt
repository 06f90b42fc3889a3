/*
 * Runs one storefront's purchase screen. load fetches the storefront, resource balances, this
 * storefront's self-purchased orders and, for PRO, membership order data, and picks a selected
 * SKU. purchaseSelected saves a pending session in paymentSessionStore, creates a server order and
 * launches the payment gateway. The WechatPayResultBus collector in init then hands the result to
 * confirmPaymentResult, which polls the server until the order is PAID or CLOSED or the deadline
 * passes. Screen state goes out through state, and one-off messages through events; syncJob and
 * activeUnresolvedMessage are shared between the poll loop and the cancel paths.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.local.ResourceBalanceStore
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.data.model.ProOrdersDataResponse
import sg.weltevio.next.data.payment.PaymentGateway
import sg.weltevio.next.data.payment.PaymentSessionStorage
import sg.weltevio.next.data.payment.PendingPaymentSession
import sg.weltevio.next.data.payment.WechatPayResultBus
import sg.weltevio.next.data.repository.CommerceDataSource

/**
 * Membership visit reporting and the attributed order-creation call are used only when
 * storefrontCode is PRO and both membershipVisitId and membershipEntrySource are non-blank.
 */
class CommerceViewModel(
    private val storefrontCode: String,
    private val commerceRepository: CommerceDataSource,
    private val loadProOrders: suspend () -> Result<ProOrdersDataResponse>,
    private val paymentGateway: PaymentGateway,
    private val paymentSessionStore: PaymentSessionStorage,
    private val preferredResourceType: String? = null,
    private val membershipVisitId: String? = null,
    private val membershipEntrySource: String? = null,
    private val appVersion: String = "",
    private val preferAnnualMembership: Boolean = false,
    private val deviceManufacturer: String = "",
    private val deviceModel: String = "",
) : ViewModel() {
    private val mutableState = MutableStateFlow(CommerceUiState())
    val state: StateFlow<CommerceUiState> = mutableState.asStateFlow()
    /**
     * Replay is zero, so an event emitted while nothing collects is dropped. The buffer of four
     * lets the non-suspending tryEmit in purchaseSelected succeed while a few events wait for a
     * slow collector.
     */
    private val mutableEvents = MutableSharedFlow<CommerceUiEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<CommerceUiEvent> = mutableEvents.asSharedFlow()

    /**
     * Only the newest load runs: load cancels this job before starting another, so a stale result
     * cannot overwrite a newer one.
     */
    private var loadJob: Job? = null
    /**
     * At most one payment-result poll runs at a time; confirmPaymentResult checks whether this job
     * is active.
     */
    private var syncJob: Job? = null
    /**
     * Set only after a report with a non-null SKU succeeds, so a failed report for a SKU is sent
     * again on the next selection.
     */
    private var lastReportedMembershipSku: String? = null

    /**
     * Keeps the compare-and-set of lastReportedMembershipSku from interleaving between the
     * separately launched report coroutines.
     */
    private val membershipReportMutex = Mutex()

    // 同步结束仍未确认时提示的文案；每次 confirmPaymentResult 调用都会覆盖
    private var activeUnresolvedMessage: String? = null
    /**
     * Stops refreshProStatus from starting a second fetch while one is still running.
     */
    private var proStatusRefreshJob: Job? = null

    companion object {
        const val STOREFRONT_PRO = "PRO"
        const val STOREFRONT_BOOSTER = "BOOSTER"
        private const val PRODUCT_TYPE_PRO = "PRO"
        private const val PRODUCT_TYPE_RESOURCE = "RESOURCE"
        private const val WECHAT_SUCCESS = 0
        private const val WECHAT_CANCEL = -2
        /**
         * With these values a poll makes one immediate sync and then one every 2 s up to 10 s,
         * which is six attempts in all.
         */
        private const val SYNC_POLL_INTERVAL_MILLIS = 2_000L
        private const val SYNC_DEADLINE_MILLIS = 10_000L
    }

    /**
     * The visit is reported once with no SKU before the first load; load reports the chosen SKU
     * again later.
     */
    init {
        if (storefrontCode == STOREFRONT_PRO &&
            !membershipVisitId.isNullOrBlank() &&
            !membershipEntrySource.isNullOrBlank()
        ) {
            reportMembershipVisit()
        }
        load()

        viewModelScope.launch {
            // collectLatest cancels the handling of an earlier result when a newer one arrives.
            // Results with no order id or no stored session are ignored.
            WechatPayResultBus.events.collectLatest { result ->
                val orderOid = result.orderOid ?: return@collectLatest
                val session = paymentSessionStore.getByOrder(orderOid) ?: return@collectLatest
                // Only self-purchase sessions created for this storefront are handled, so results
                // for other storefronts or purchase modes pass by untouched.
                if (session.purchaseMode != "SELF" ||
                    session.storefrontCode != storefrontCode
                ) {
                    return@collectLatest
                }
                when (result.errorCode) {
                    // The client's success code is not taken as proof of payment; the order status
                    // is confirmed by polling the server.
                    WECHAT_SUCCESS -> confirmPaymentResult(orderOid)
                    WECHAT_CANCEL -> {
                        // A poll that is already running is stopped first, so it cannot later emit
                        // a second, conflicting message for the same order.
                        cancelSyncJob()
                        finishUnresolvedAttempt(
                            orderOid = orderOid,
                            clientRequestId = session.clientRequestId,
                            message = "已取消微信支付，订单未扣款",
                        )
                    }
                    else -> {
                        cancelSyncJob()
                        finishUnresolvedAttempt(
                            orderOid = orderOid,
                            clientRequestId = session.clientRequestId,
                            message = result.errorMessage?.takeIf { it.isNotBlank() } ?: "微信支付未完成",
                        )
                    }
                }
            }
        }
    }

    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true, errorMessage = null) }
            // If the storefront fetch fails, only the error is shown; balances, orders and
            // selection keep their previous values.
            val storefrontResult = commerceRepository.getStorefront(storefrontCode)
            if (storefrontResult.isFailure) {
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = storefrontResult.exceptionOrNull()?.message ?: "商店加载失败",
                    )
                }
                return@launch
            }
            val storefront = storefrontResult.getOrThrow()
            val currentSelection = mutableState.value.selectedSku
            val preferredType = preferredResourceType?.takeIf { it.isNotBlank() }
            val preferredSku = preferredType?.let { type ->
                storefront.products.firstOrNull { it.resourceType == type }?.sku
            }
            // Annual matching is a text check: a SKU containing "annual" or "year" in any case, or
            // a title containing 年. The first product that matches wins.
            val annualSku = if (preferAnnualMembership) {
                storefront.products.firstOrNull {
                    it.sku.contains("annual", ignoreCase = true) ||
                        it.sku.contains("year", ignoreCase = true) ||
                        it.title.contains("年")
                }?.sku
            } else {
                null
            }
            // Precedence example: if the current selection is still offered it stays; otherwise
            // the preferred resource type's SKU, then the annual SKU, then the first product. With
            // no products the selection becomes null.
            val nextSelectedSku = storefront.products.firstOrNull { it.sku == currentSelection }?.sku
                ?: preferredSku
                ?: annualSku
                ?: storefront.products.firstOrNull()?.sku
            // The shared balance store is replaced with the storefront's balances even if the
            // later order fetches fail.
            ResourceBalanceStore.replaceAll(storefront.balances)
            val ordersResult = commerceRepository.listPaymentOrders()
            // A failed order listing gives an empty list, not an error. PRO keeps only PRO orders,
            // BOOSTER keeps only RESOURCE orders, and any other storefront code keeps none.
            val ownedOrders = ordersResult.getOrNull().orEmpty().filter { order ->
                order.normalizedPurchaseMode == "SELF" && when (storefrontCode) {
                    STOREFRONT_PRO -> order.productType == PRODUCT_TYPE_PRO
                    STOREFRONT_BOOSTER -> order.productType == PRODUCT_TYPE_RESOURCE
                    else -> false
                }
            }
            // A failed fetch yields null here, and the state update then keeps the previous
            // proData instead of clearing it.
            val proResult = if (storefrontCode == STOREFRONT_PRO) {
                loadProOrders().getOrNull()
            } else {
                null
            }
            val proData = proResult
            // Looks up a session left over from an earlier attempt on the selected SKU, so that
            // its payment result can be confirmed after a reload.
            val pendingSession =
                nextSelectedSku?.let { paymentSessionStore.getForSelfProduct(storefrontCode, it) }

            // activeOrderOid survives the reload only while a purchase or sync is in progress;
            // otherwise it is cleared.
            mutableState.update {
                it.copy(
                    isLoading = false,
                    storefront = storefront,
                    selectedSku = nextSelectedSku,
                    paymentOrders = ownedOrders,
                    errorMessage = null,
                    proData = proData ?: it.proData,
                    activeOrderOid = if (it.isPurchasing || it.isSyncing) it.activeOrderOid else null,
                )
            }
            nextSelectedSku?.let { reportMembershipVisit(it) }
            // The leftover session is confirmed only when nothing is in flight, so a reload during
            // a live purchase does not start a competing poll.
            if (pendingSession?.orderOid != null && !mutableState.value.isPurchasing && !mutableState.value.isSyncing) {
                confirmPaymentResult(
                    orderOid = pendingSession.orderOid,
                    unresolvedMessage = "支付结果暂未确认，可重新购买",
                )
            }
        }
    }

    /**
     * Selection is ignored before a storefront has loaded and for SKUs it does not offer.
     */
    fun selectProduct(sku: String) {
        val storefront = mutableState.value.storefront ?: return
        if (storefront.products.any { it.sku == sku }) {
            mutableState.update { it.copy(selectedSku = sku) }
            reportMembershipVisit(sku)
        }
    }

    private fun reportMembershipVisit(selectedSku: String? = null) {
        if (storefrontCode != STOREFRONT_PRO) return
        if (membershipVisitId.isNullOrBlank() || membershipEntrySource.isNullOrBlank()) return

        viewModelScope.launch {
            membershipReportMutex.withLock {
                // Deduplication applies only to non-null SKUs, so visit reports without a SKU,
                // like the one from init, are always sent.
                if (selectedSku != null && selectedSku == lastReportedMembershipSku) {
                    return@withLock
                }
                commerceRepository.recordMembershipPageVisit(
                    clientVisitId = membershipVisitId,
                    source = membershipEntrySource,
                    appVersion = appVersion,
                    deviceManufacturer = deviceManufacturer,
                    deviceModel = deviceModel,
                    selectedSku = selectedSku,
                ).onSuccess {
                    if (selectedSku != null) {
                        lastReportedMembershipSku = selectedSku
                    }
                }
            }
        }
    }

    fun purchaseSelected() {
        // These flags block a second purchase while one is being created or its result is still
        // being confirmed.
        if (mutableState.value.isPurchasing || mutableState.value.isSyncing) {
            return
        }
        val sku = mutableState.value.storefront
            ?.products
            ?.firstOrNull { it.sku == mutableState.value.selectedSku }
            ?.sku
        if (sku == null) {
            mutableEvents.tryEmit(CommerceUiEvent.Message("当前没有可购买商品"))
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(isPurchasing = true) }
            // Any older attempt stored for the same SKU is dropped, so the session looked up later
            // belongs only to this attempt.
            clearProductSession(sku)
            val clientRequestId = UUID.randomUUID().toString()
            val pendingSession = PendingPaymentSession(
                storefrontCode = storefrontCode,
                sku = sku,
                clientRequestId = clientRequestId,
                createdAtMillis = System.currentTimeMillis(),
            )
            // The session is stored with no order id before the network call; the id is added once
            // the server has created the order.
            paymentSessionStore.save(pendingSession)
            val orderResult = if (storefrontCode == STOREFRONT_PRO &&
                !membershipVisitId.isNullOrBlank() &&
                !membershipEntrySource.isNullOrBlank()
            ) {
                commerceRepository.createPaymentOrder(
                    sku = sku,
                    clientRequestId = clientRequestId,
                    membershipVisitId = membershipVisitId,
                    membershipEntrySource = membershipEntrySource,
                    appVersion = appVersion,
                    deviceManufacturer = deviceManufacturer,
                    deviceModel = deviceModel,
                )
            } else {
                commerceRepository.createPaymentOrder(sku, clientRequestId)
            }
            // If order creation fails, the attempt is removed by its client request id, which is
            // the only key it has at that point.
            orderResult.onFailure { throwable ->
                paymentSessionStore.clearAttempt(clientRequestId)
                mutableState.update { it.copy(isPurchasing = false, activeOrderOid = null) }
                mutableEvents.emit(CommerceUiEvent.Message(throwable.message ?: "创建支付订单失败"))
            }.onSuccess { response ->
                val order = response.order
                if (order == null) {
                    paymentSessionStore.clearAttempt(clientRequestId)
                    mutableState.update { it.copy(isPurchasing = false, activeOrderOid = null) }
                    mutableEvents.emit(CommerceUiEvent.Message("服务端未返回支付订单"))
                    return@onSuccess
                }
                // The server can return an order that is already paid, for example a repeated
                // request. In that case the gateway is skipped and completion is handled at once.
                if (order.status == "PAID") {
                    mutableState.update { it.copy(isPurchasing = false) }
                    handlePaid(order)
                    return@onSuccess
                }
                if (order.status == "CLOSED") {
                    paymentSessionStore.clearAttempt(clientRequestId)
                    mutableState.update { it.copy(isPurchasing = false, activeOrderOid = null) }
                    mutableEvents.emit(CommerceUiEvent.Message("订单已关闭，请重新购买"))
                    return@onSuccess
                }
                // The saved session gains the order id and the app id from the pay params, keeping
                // the earlier app id if the params have none.
                val paySession = pendingSession.copy(
                    orderOid = order.oid,
                    appId = response.payParams?.appid ?: pendingSession.appId,
                )
                paymentSessionStore.save(paySession)
                mutableState.update { it.copy(activeOrderOid = order.oid) }
                val payParams = response.payParams
                // Without pay params the gateway cannot be launched, so the attempt is closed as
                // unresolved and both session records are removed.
                if (payParams == null) {
                    finishUnresolvedAttempt(
                        order.oid,
                        clientRequestId,
                        "支付参数尚未就绪，请重新购买",
                    )
                    return@onSuccess
                }
                // Success here only means the payment UI was launched. The final outcome arrives
                // through the result-bus collector in init, and activeOrderOid stays set until
                // then.
                paymentGateway.launch(paySession, payParams)
                    .onSuccess {
                        mutableState.update { it.copy(isPurchasing = false, activeOrderOid = order.oid) }
                    }
                    .onFailure { throwable ->
                        mutableState.update { it.copy(isPurchasing = false, activeOrderOid = order.oid) }
                        finishUnresolvedAttempt(
                            order.oid,
                            clientRequestId,
                            throwable.message ?: "无法拉起微信支付",
                        )
                    }
            }
        }
    }

    /**
     * Skipped for non-PRO storefronts, while a refresh is running, or during a purchase or sync.
     * On failure proData is left as it was.
     */
    fun refreshProStatus() {
        if (storefrontCode != STOREFRONT_PRO) return
        if (proStatusRefreshJob?.isActive == true) return
        if (mutableState.value.isPurchasing || mutableState.value.isSyncing) return
        proStatusRefreshJob = viewModelScope.launch {
            loadProOrders().onSuccess { data ->
                mutableState.update { it.copy(proData = data) }
            }
        }
    }

    fun onResumed() {
    }

    /**
     * A cancelled poll never reaches its own cleanup, so the syncing flag and any pending
     * unresolved message are reset here.
     */
    private fun cancelSyncJob() {
        syncJob?.cancel()
        syncJob = null
        activeUnresolvedMessage = null
        mutableState.update { it.copy(isSyncing = false) }
    }

    /** 支付回调后轮询订单状态，直到 PAID/CLOSED 或超过同步时限。 */
    private fun confirmPaymentResult(orderOid: String, unresolvedMessage: String? = null) {
        // The message is stored before the active-job check, so a poll that is already running
        // still shows the most recent caller's message when it ends.
        activeUnresolvedMessage = unresolvedMessage
        if (syncJob?.isActive == true) {
            return
        }
        syncJob = viewModelScope.launch {
            mutableState.update { it.copy(isSyncing = true, activeOrderOid = orderOid) }
            var confirmedOrder: PaymentOrderDto? = null
            var closedOrder: PaymentOrderDto? = null
            var elapsedMillis = 0L
            suspend fun syncOnce(): PaymentOrderDto? {
                // A failed sync returns null without ending the loop, so network errors are
                // retried until the deadline.
                val order = commerceRepository.syncPaymentOrder(orderOid).getOrNull()
                if (order != null) {
                    when (order.status) {
                        "PAID" -> confirmedOrder = order
                        "CLOSED" -> closedOrder = order
                    }
                }
                return order
            }
            syncOnce()
            while (confirmedOrder == null &&
                closedOrder == null &&
                elapsedMillis < SYNC_DEADLINE_MILLIS
            ) {
                // The clamp stops waiting from going past the deadline: at 8 000 ms elapsed the
                // next wait is min(2 000, 2 000) = 2 000, which ends exactly at 10 000.
                val interval = minOf(
                    SYNC_POLL_INTERVAL_MILLIS,
                    SYNC_DEADLINE_MILLIS - elapsedMillis,
                )
                delay(interval)
                elapsedMillis += interval
                if (elapsedMillis <= SYNC_DEADLINE_MILLIS) {
                    syncOnce()
                }
            }
            // The message is read only after polling, which picks up any later
            // confirmPaymentResult call, and is then cleared so a later poll does not reuse it.
            val pendingUnresolved = activeUnresolvedMessage
            activeUnresolvedMessage = null
            mutableState.update { it.copy(isSyncing = false) }
            val paid = confirmedOrder
            if (paid != null) {
                handlePaid(paid)
                return@launch
            }
            val closed = closedOrder
            if (closed != null) {
                // A closed order never charged anything; its session is dropped and the storefront
                // is reloaded to show current orders.
                clearOrderAttempt(closed.oid)
                mutableEvents.emit(CommerceUiEvent.Message("订单已关闭，未产生扣款"))
                load()
                return@launch
            }
            // On timeout the session stored for this order is dropped, and the caller's message or
            // the default prompt is shown.
            clearOrderAttempt(orderOid)
            mutableEvents.emit(
                CommerceUiEvent.Message(
                    pendingUnresolved ?: "支付结果暂未确认，可重新购买",
                ),
            )
        }
    }

    /**
     * Flags are reset before PaymentCompleted is emitted, and the reload afterwards refreshes
     * balances, orders and membership data.
     */
    private suspend fun handlePaid(order: PaymentOrderDto) {
        clearOrderAttempt(order.oid)
        mutableState.update { it.copy(isPurchasing = false, isSyncing = false, activeOrderOid = null) }
        mutableEvents.emit(CommerceUiEvent.PaymentCompleted(order))
        load()
    }

    /**
     * Both records are removed: the attempt by client request id and the session by order id, so
     * neither can be picked up by a later load.
     */
    private suspend fun finishUnresolvedAttempt(
        orderOid: String,
        clientRequestId: String,
        message: String,
    ) {
        paymentSessionStore.clearAttempt(clientRequestId)
        paymentSessionStore.clear(orderOid)
        mutableState.update { it.copy(isPurchasing = false, isSyncing = false, activeOrderOid = null) }
        mutableEvents.emit(CommerceUiEvent.Message(message))
    }

    /**
     * activeOrderOid is cleared only when it still points to this order, so a newer order set in
     * the meantime is kept.
     */
    private fun clearOrderAttempt(orderOid: String) {
        paymentSessionStore.clear(orderOid)
        mutableState.update {
            it.copy(activeOrderOid = if (it.activeOrderOid == orderOid) null else it.activeOrderOid)
        }
    }

    /**
     * Removes the stored self-purchase attempt for this SKU, if one exists, by its client request
     * id.
     */
    private fun clearProductSession(sku: String) {
        paymentSessionStore.getForSelfProduct(storefrontCode, sku)?.let {
            paymentSessionStore.clearAttempt(it.clientRequestId)
        }
    }

}
