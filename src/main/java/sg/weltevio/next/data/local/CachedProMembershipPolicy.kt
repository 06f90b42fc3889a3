/*
 * Decides ad hiding from cached membership: unknown hides ads, non-Pro shows them.
 */
package sg.weltevio.next.data.local

/** 缓存会员态未知时保守去广告。 */
internal object CachedProMembershipPolicy {
    fun shouldSuppressAds(
        isKnown: Boolean,
        isPro: Boolean,
        memberExpiryEpochSeconds: Long?,
        nowEpochSeconds: Long,
    ): Boolean {
        if (!isKnown) return true
        if (!isPro) return false
        // A null expiry never lapses, and an expiry equal to now counts as expired.
        return memberExpiryEpochSeconds == null || memberExpiryEpochSeconds > nowEpochSeconds
    }
}
