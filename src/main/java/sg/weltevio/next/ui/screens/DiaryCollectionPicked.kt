package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection

class DiaryCollectionPicked(
    val collection: DiaryCollection,
    val onCollectionChange: (DiaryCollection) -> Unit,
    val diary: Diary,
): (String?, String?) -> Unit {
    override fun invoke(
        newCollectionOid: String?,
        newCollectionTitle: String?
    ) {
        // A null oid never equals the current collection's oid, so it takes the removal branch,
        // just like a move elsewhere.
        if (newCollectionOid != null && newCollectionOid == collection.oid) {
            // Same collection picked: the diary stays in the list and only its collection fields
            // are refreshed.
            replaceDiary(onCollectionChange, collection, diary.oid) {
                it.copy(
                    collectionOid = newCollectionOid,
                    collectionTitle = newCollectionTitle,
                )
            }
        } else {
            // The diary now belongs elsewhere, so drop it from this collection
            onCollectionChange(
                collection.copy(
                    diaryCount = collection.diaries.filter { it.oid != diary.oid }.size,
                    diaries = collection.diaries.filter { it.oid != diary.oid },
                )
            )
        }
    }
}

/**
 * Hands onCollectionChange a copy of the collection in which the diary with the given oid is
 * replaced by transform's result; the other diaries and the count stay as they are.
 */
internal fun replaceDiary(
    onCollectionChange: (DiaryCollection) -> Unit,
    collection: DiaryCollection,
    oid: String,
    transform: (Diary) -> Diary,
) {
    onCollectionChange(
        collection.copy(diaries = collection.diaries.map { if (it.oid == oid) transform(it) else it })
    )
}
