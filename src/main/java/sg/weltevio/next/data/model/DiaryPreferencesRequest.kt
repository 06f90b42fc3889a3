/*
 * Request body whose only field is the chosen diary audience.
 */
package sg.weltevio.next.data.model

data class DiaryPreferencesRequest(
    val audience: DiaryAudienceDto,
)
