/*
 * Holds the MomentStatusItem list inside MomentsV2Data and, unlike MomentsDataInner, has no
 * pending-jobs flag.
 */
package sg.weltevio.next.domain.model

data class MomentsV2DataInner(val items: List<MomentStatusItem>)
