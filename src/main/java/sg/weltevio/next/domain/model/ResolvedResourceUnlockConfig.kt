/*
 * Holds one resource type's unlock settings with every field filled in, and works out which unlock
 * options to show and which one to preselect.
 */
package sg.weltevio.next.domain.model

data class ResolvedResourceUnlockConfig(
    val resourceType: String,
    val videoEnabled: Boolean,
    val purchaseEnabled: Boolean,
    val optionOrder: UnlockOptionOrder,
    val defaultOption: UnlockOption,
    val videoType: ResourceUnlockVideoType,
    val unlockCount: Int,
    val interstitialCodeId: String?,
) {
    /**
     * An interstitial video needs a non-blank code id; a rewarded video needs none.
     */
    val isVideoAvailable: Boolean
        get() = videoEnabled && unlockCount > 0 && when (videoType) {
            ResourceUnlockVideoType.REWARDED -> true
            ResourceUnlockVideoType.INTERSTITIAL -> !interstitialCodeId.isNullOrBlank()
        }

    val visibleOptions: List<UnlockOption>
        get() = optionOrder.options().filter { option ->
            when (option) {
                UnlockOption.PURCHASE -> purchaseEnabled
                UnlockOption.VIDEO -> isVideoAvailable
            }
        }

    /**
     * Falls back to the first visible option when the default is hidden, and is null when no
     * option is visible.
     */
    val effectiveDefaultOption: UnlockOption?
        get() = defaultOption.takeIf { it in visibleOptions } ?: visibleOptions.firstOrNull()
}
