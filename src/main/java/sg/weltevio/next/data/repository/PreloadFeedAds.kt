/*
 * Refreshes expired Pangle feed ads, then preloads one ad for each ad moment, with width and
 * priority set per moment.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.ads.PangleFeedAdPreloader
import sg.weltevio.next.domain.model.Moment

internal fun preloadFeedAds(adMoments: List<Moment>, repository: DiaryRepository, bannerWidthDp: Float, feedWidthDp: Float, priority: Int) {
    PangleFeedAdPreloader.refreshExpired()
    adMoments.forEachIndexed { index, moment ->
        val ad = moment.ad
        // Banner ads use the banner width, and all others, including a null ad, use the feed
        // width; priority 10 gives 10, 9, 8 across three moments.
        PangleFeedAdPreloader.preload(repository.appContext, ad, if (ad?.isBanner == true) bannerWidthDp else feedWidthDp, false, priority - index)
    }
}
