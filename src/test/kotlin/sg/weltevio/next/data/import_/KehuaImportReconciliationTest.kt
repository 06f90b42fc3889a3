/*
 * Tests KehuaImportReconciliation.registerMissingItems, which compares local item metadata with a
 * server job and sends the items the job lacks through an append function the caller supplies. The
 * helpers build minimal ItemMeta, ItemOut and JobOut values in which only the ids vary. The fake
 * append function records each request and answers with a job that holds every item registered so
 * far.
 */
package sg.weltevio.next.data.import_

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KehuaImportReconciliationTest {

    private fun meta(id: String) = ItemMeta(id, 0, "2018-01-01T10:00:00", "x", emptyList(), false)

    private fun item(id: String, oid: String = "o-$id") =
        ItemOut(oid, id, 0, null, KehuaItemState.PENDING, false, null, null, null)

    /**
     * The item count is taken from the list, and the other counters are zero.
     */
    private fun job(items: List<ItemOut>, oid: String = "job") =
        JobOut(oid, KehuaJobState.ACTIVE, "hash", items.size, 0, 0, 0, 0, null, null, items)

    @Test
    fun appendsOnlyUnregisteredItems_inBatches_markingTheLastOneComplete() = runBlocking {
        val requests = mutableListOf<AppendItemsRequest>()
        val local = (1..5).map { meta("c$it") }
        // c2 has a blank oid, so it counts as not registered.
        val initial = job(listOf(item("c1"), item("c2", oid = "")))

        // c1 is registered and c2 is not, so c2 to c5 are missing. Four items with batchSize 2
        // make two requests.
        val result = KehuaImportReconciliation.registerMissingItems(local, initial, batchSize = 2) { request ->
            requests += request
            // The fake reply keeps the registered initial items and adds every item sent so far.
            job(initial.items.orEmpty().filter { it.oid.isNotBlank() } +
                requests.flatMap { it.items }.map { item(it.clientId) })
        }

        assertEquals(listOf(listOf("c2", "c3"), listOf("c4", "c5")), requests.map { r -> r.items.map { it.clientId } })
        assertEquals(listOf("job", "job"), requests.map { it.jobOid })
        // Only the last batch has itemsComplete set.
        assertEquals(listOf(false, true), requests.map { it.itemsComplete })
        // c1 from the start plus the four items appended.
        assertEquals(5, result.items!!.size)
    }

    @Test
    fun refusesDuplicateRecords_andAServerReplyForAnotherJob() {
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking {
                // Two local records with the same client id are refused with
                // IllegalArgumentException.
                KehuaImportReconciliation.registerMissingItems(listOf(meta("c1"), meta("c1")), job(emptyList()), 100) { job(emptyList()) }
            }
        }
        assertThrows(IllegalStateException::class.java) {
            runBlocking {
                // A reply whose job oid differs from the job being filled is refused with
                // IllegalStateException.
                KehuaImportReconciliation.registerMissingItems(listOf(meta("c1")), job(emptyList()), 100) {
                    job(listOf(item("c1")), oid = "other")
                }
            }
        }
    }
}
