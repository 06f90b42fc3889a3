/*
 * A click action that hands its stored colour id to onSelectSavedColor each time it is invoked.
 */
package sg.weltevio.next.ui.screens

internal class SavedColorSelectAction(
    private val onSelectSavedColor: (String) -> Unit,
    private val colorId: String,
) : () -> Unit {
    override fun invoke() {
        onSelectSavedColor(
            colorId
        )
    }
}
