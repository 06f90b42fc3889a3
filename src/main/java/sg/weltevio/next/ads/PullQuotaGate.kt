/*
 * Counts the pulls available as a daily ad-granted allowance minus the used count, plus a stored
 * "PULL" balance. consume draws on the daily allowance first, and grantUnlock adds to the balance.
 */
package sg.weltevio.next.ads

import kotlin.ranges.coerceAtLeast

import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.AdGateStateStore
import sg.weltevio.next.data.local.ResourceBalanceStore

object PullQuotaGate {

    fun remaining(isPro: Boolean): Int {
        val config = AdConfigStore.current.pullRewardVideo
        val (used, _) = AdGateStateStore.quotaState()
        // The daily part never goes negative. For example, a limit of 5 with 7 used gives 0; with
        // a balance of 2, remaining returns 2.
        val adRemaining = (config.dailyPullCount(isPro) - used).coerceAtLeast(0)
        return adRemaining + ResourceBalanceStore.balance("PULL")
    }

    fun consume(isPro: Boolean) {
        val config = AdConfigStore.current.pullRewardVideo
        val (used, _) = AdGateStateStore.quotaState()
        val maxCount = config.dailyPullCount(isPro)
        // consumePull runs in both branches, so the used count keeps rising past the limit. Only
        // beyond the limit is the balance reduced, and only while it is above zero.
        if (used < maxCount) {
            AdGateStateStore.consumePull()
        } else {
            AdGateStateStore.consumePull()
            if (ResourceBalanceStore.balance("PULL") > 0) {
                ResourceBalanceStore.addOptimistic("PULL", -1)
            }
        }
    }

    fun grantUnlock(): Int {
        val amount = AdConfigStore.current.pullRewardVideo.unlockConfigFor("PULL").unlockCount
        // A zero or negative unlockCount changes nothing, but it is still returned to the caller.
        if (amount > 0) {
            ResourceBalanceStore.addOptimistic("PULL", amount)
        }
        return amount
    }
}
