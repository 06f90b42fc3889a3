/*
 * Holds one diary draft stored in the cloud, with its images, audience settings, revision number
 * and timestamps.
 */
package sg.weltevio.next.domain.model

import java.util.Date

data class CloudDiaryDraft(
    val oid: String,
    val clientId: String,
    val content: String,
    val images: List<DiaryImage>,
    val audience: DiaryAudience,
    val genderFilter: GenderFilter,
    val revision: Int,
    val createdAt: Date,
    val updatedAt: Date,
)
