package sg.weltevio.next.ui.screens

/**
 * Declaration order fixes each constant's ordinal.
 */
private enum class CloudDraftFilter {
    ALL,
    WITH_IMAGES
}
