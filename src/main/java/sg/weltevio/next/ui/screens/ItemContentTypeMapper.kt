/*
 * Adapts a per-item contentType function into a lookup by index over a fixed items list.
 */
package sg.weltevio.next.ui.screens

    class ItemContentTypeMapper<T>(
        private val contentType: Function1<T, Any?>,
        private val items: List<T>
    ) : Function1<Int, Any?> {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
