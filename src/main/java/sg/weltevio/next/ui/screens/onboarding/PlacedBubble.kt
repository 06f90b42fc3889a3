/*
 * Records a bubble's vertical extent as top and bottom Float coordinates.
 */
package sg.weltevio.next.ui.screens.onboarding

internal data class PlacedBubble(val top: Float, val bottom: Float)
