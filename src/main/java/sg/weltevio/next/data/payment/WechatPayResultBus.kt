/*
 * Process-wide channel for WeChat SDK results: publish never suspends, there is no replay, and a
 * result is dropped when the single buffer slot is full.
 */
package sg.weltevio.next.data.payment

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object WechatPayResultBus {
    private val mutableEvents = MutableSharedFlow<WechatSdkResult>(extraBufferCapacity = 1)
    val events: SharedFlow<WechatSdkResult> = mutableEvents.asSharedFlow()

    fun publish(result: WechatSdkResult) {
        mutableEvents.tryEmit(result)
    }
}
