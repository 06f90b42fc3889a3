/*
 * Wraps switchAngle as a function object that binds the Random and the shared angle and post
 * states. Callers then pass only the new XhsPostAngle.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.xhs.XhsPost
import sg.weltevio.next.xhs.XhsPostAngle
import kotlin.random.Random

internal class InvitationSwitchAngleReference(
    private val random: Random,
    private val angle: MutableState<XhsPostAngle>,
    private val post: MutableState<XhsPost>,
) : (XhsPostAngle) -> Unit {
    override fun invoke(newAngle: XhsPostAngle) =
        switchAngle(random, angle, post, newAngle)
}
