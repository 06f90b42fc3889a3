/*
 * Key function that returns null for whatever item it is given.
 */
package sg.weltevio.next.ui.screens

internal object DayTimelineDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}
