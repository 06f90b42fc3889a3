/*
 * Retries one failed item by running the normal upload path with forceRetry always set to true.
 */
package sg.weltevio.next.data.import_

private suspend fun KehuaImportEngine.retryFailedItemResult(
    item: KehuaArchive.Item,
    itemOid: String
): KehuaImportEngine.UploadResult {
    return uploadOneWithRetry(item, itemOid, forceRetry = true)
}
