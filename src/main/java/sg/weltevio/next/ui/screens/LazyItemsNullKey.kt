/*
 * A function object that returns null for every argument it is given.
 */
package sg.weltevio.next.ui.screens

    object LazyItemsNullKey : Function1<Any?, Nothing?> {
        override fun invoke(it: Any?): Nothing? = null
    }
