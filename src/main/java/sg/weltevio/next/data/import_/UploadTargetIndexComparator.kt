/*
 * Sorts upload targets by ascending index, so that they line up with the image parts in order.
 */
package sg.weltevio.next.data.import_

internal class UploadTargetIndexComparator : Comparator<KehuaImageUploadTarget> {
    override fun compare(left: KehuaImageUploadTarget, right: KehuaImageUploadTarget): Int {
        return compareValues(left.index, right.index)
    }
}
