/*
 * Collects scroll positions from a flow and stores each one in MyProfileScrollMemory under a fixed
 * key.
 */
package sg.weltevio.next.ui.screens

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
    private val profileScrollKey: String,
    private val diaryOids: Set<String>
) : FlowCollector<MyProfileScrollPosition> {
    override suspend fun emit(value: MyProfileScrollPosition) {
        MyProfileScrollMemory.update(
            profileScrollKey,
            value.index,
            value.offset,
            value.diaryOid,
            diaryOids.isNotEmpty()
        )
    }
}
