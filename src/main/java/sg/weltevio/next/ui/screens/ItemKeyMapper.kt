/*
 * Adapts a per-item key function into a lookup by index over a fixed items list.
 */
package sg.weltevio.next.ui.screens

    class ItemKeyMapper<T>(
        private val key: Function1<T, Any>,
        private val items: List<T>
    ) : Function1<Int, Any?> {
        override fun invoke(index: Int): Any? = key(items[index])
    }
