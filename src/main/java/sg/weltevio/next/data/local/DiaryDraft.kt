package sg.weltevio.next.data.local

import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.GenderFilter

/**
 * What the composer holds for one unpublished diary: the text, uploaded images, audience, gender
 * filter, chosen collections and the local images still waiting for upload. A null audience means
 * none was chosen yet.
 */
data class DiaryDraft(
    val content: String = "",
    val images: List<DiaryImage> = emptyList(),
    val audience: DiaryAudience? = null,
    val genderFilter: GenderFilter = GenderFilter.NONE,
    val collectionOids: List<String> = emptyList(),
    val localImages: List<LocalDiaryImage> = emptyList(),
)
