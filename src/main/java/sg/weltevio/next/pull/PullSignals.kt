package sg.weltevio.next.pull

import android.content.Context

import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.Moment

/**
 * 拉取流信号关联与上报的单一入口。
 *
 * "该不该上报"只由 [isReportable] 一处判定，列表入队与明细动作必须共用。
 */
object PullSignals {

    private const val PULL_DIARY_OID = "PULL"

    /**
     * 仅拉取流（diary_oid 为 PULL）中 oid 非空、非推广且不展示广告的条目才上报。
     */
    fun isReportable(moment: Moment): Boolean =
        moment.diary_oid == PULL_DIARY_OID &&
            moment.oid.isNotBlank() &&
            !moment.isPromotional &&
            moment.ad?.shouldShow != true

    /**
     * Null when the rank does not normalize to a position.
     */
    fun positionOf(moment: Moment): Int? = PullSignalEvent.normalizePosition(moment.rank)

    /**
     * 从 Application 拿 uploader；applicationContext 不是 [NextApplication] 时返回 null，上报被静默丢弃。
     */
    fun uploader(context: Context): PullSignalUploader? =
        (context.applicationContext as? NextApplication)?.pullSignalUploader

    fun report(context: Context, moment: Moment, type: String) {
        if (!isReportable(moment)) return
        // Silently dropped when the application is not NextApplication.
        uploader(context)?.enqueue(
            PullSignalEvent.action(type, moment.oid, positionOf(moment)),
        )
    }
}
