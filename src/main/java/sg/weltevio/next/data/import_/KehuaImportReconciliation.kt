/*
 * Registers local items on a server import job and verifies the outcome. registerMissingItems
 * sends every item whose clientId lacks a non-blank oid on the job, in batches through the append
 * callback. After each reply it checks that the job oid and manifest hash are unchanged and that
 * the batch is registered. isFullyImported judges a job snapshot on its own.
 */
package sg.weltevio.next.data.import_

internal object KehuaImportReconciliation {
    suspend fun registerMissingItems(
        localItems: List<ItemMeta>,
        initialJob: JobOut,
        batchSize: Int,
        append: suspend (AppendItemsRequest) -> JobOut
    ): JobOut {
        // Registration is tracked by sets of clientIds, so duplicate ids are rejected before any
        // request is sent.
        require(localItems.map { it.clientId }.distinct().size == localItems.size) {
            "压缩包中有重复的动态记录，暂时无法继续导入"
        }
        // An item counts as registered only when its oid is non-blank; a null items list counts as
        // none.
        val registeredClientIds = initialJob.items.orEmpty()
            .filterNot { it.oid.isBlank() }
            .map { it.clientId }
            .toSet()
        val missingItems = localItems.filterNot { it.clientId in registeredClientIds }

        var current = initialJob
        // The last chunk index is (n-1)/batchSize, so 5 missing items with batchSize 2 make chunks
        // 0 to 2, and only chunk 2 sends itemsComplete. With nothing missing, append is never
        // called.
        missingItems.chunked(batchSize).forEachIndexed { index, batch ->
            val updated = append(
                AppendItemsRequest(
                    jobOid = current.oid,
                    items = batch,
                    itemsComplete = index == ((missingItems.size - 1) / batchSize)
                )
            )
            check(updated.oid == initialJob.oid && updated.manifestHash == initialJob.manifestHash) {
                "服务器返回的导入任务不一致，请重新选择原 ZIP"
            }
            val updatedRegisteredIds = updated.items.orEmpty()
                .filterNot { it.oid.isBlank() }
                .map { it.clientId }
                .toSet()
            check(batch.all { it.clientId in updatedRegisteredIds }) {
                "部分动态尚未登记成功，请继续导入重试"
            }
            current = updated
        }

        val finalRegisteredIds = current.items.orEmpty()
            .filterNot { it.oid.isBlank() }
            .map { it.clientId }
            .toSet()
        // A null registrationComplete passes; only an explicit false fails.
        check(
            localItems.all { it.clientId in finalRegisteredIds } &&
                current.registrationComplete != false
        ) {
            "部分动态尚未登记成功，请继续导入重试"
        }
        return current
    }

    fun isFullyImported(job: JobOut): Boolean {
        val items = job.items ?: return false
        // SKIPPED items pass the per-item check, but only DONE items count toward totalDiaries.
        return job.state == KehuaJobState.DONE &&
            job.registrationComplete != false &&
            job.doneDiaries == job.totalDiaries && job.doneImages == job.totalImages &&
            items.count { it.state == KehuaItemState.DONE } ==
            job.totalDiaries &&
            items.all {
                it.oid.isNotBlank() && (it.state == KehuaItemState.DONE || it.state == KehuaItemState.SKIPPED)
            }
    }
}
