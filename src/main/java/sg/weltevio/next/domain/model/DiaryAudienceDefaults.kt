package sg.weltevio.next.domain.model

/**
 * Default resolution rules for the audience model.
 */
object DiaryAudienceDefaults {

    /**
     * Resolve the audience before any remote restore completes.
     *
     * @param isPro         tier flag; only then is the cached audience used
     * @param socialEnabled capability flag — if false, always returns all-closed
     * @param cached        cached audience, if any
     * @return the audience for the editor to display initially
     */
    fun beforeLoad(
        isPro: Boolean,
        socialEnabled: Boolean,
        cached: DiaryAudience?
    ): DiaryAudience = when {
        // The capability check comes first, so a disabled feature overrides both the tier and any
        // cache.
        !socialEnabled -> DiaryAudience.allClosed()
        // A pro user with no cache starts all-closed, unlike other tiers, which start all-open.
        isPro -> cached ?: DiaryAudience.allClosed()
        else -> DiaryAudience.allOpen()
    }

    /**
     * Resolve the audience returned by the server.
     *
     * @param audience      audience from the server, or null if absent
     * @param socialEnabled capability flag — if false, always returns all-closed
     * @return the audience, all-open when the server sent none
     */
    fun fromServer(
        audience: DiaryAudience?,
        socialEnabled: Boolean
    ): DiaryAudience = when {
        // Same precedence as beforeLoad: the capability flag overrides whatever the server sent.
        !socialEnabled -> DiaryAudience.allClosed()
        audience != null -> audience
        else -> DiaryAudience.allOpen()
    }

    /**
     * Whether delayed defaults may apply now. Returns false in edit mode, with a cloud
     * draft, once the user has touched a control, or when there is text or images.
     */
    fun mayApply(
        isEditMode: Boolean,
        hasCloudDraft: Boolean,
        touched: Boolean,
        hasText: Boolean,
        hasImages: Boolean
    ): Boolean = !isEditMode && !hasCloudDraft && !touched
            && !hasText && !hasImages
}
