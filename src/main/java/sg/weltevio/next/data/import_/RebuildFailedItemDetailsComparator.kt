/*
 * Orders failed import items by date, oldest first; an item without a date counts as
 * Long.MAX_VALUE and so sorts after every dated item.
 */
package sg.weltevio.next.data.import_

private class RebuildFailedItemDetailsComparator : Comparator<KehuaImportEngine.FailedImportItem> {
    override fun compare(left: KehuaImportEngine.FailedImportItem, right: KehuaImportEngine.FailedImportItem): Int {
        return compareValues(left.date?.time ?: Long.MAX_VALUE, right.date?.time ?: Long.MAX_VALUE)
    }
}
