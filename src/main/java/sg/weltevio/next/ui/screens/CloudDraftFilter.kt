/*
 * The two filter modes for the cloud draft list, ALL and WITH_IMAGES.
 */
package sg.weltevio.next.ui.screens

internal enum class CloudDraftFilter {
    ALL,
    WITH_IMAGES
}
