package sg.weltevio.next.ui.components

// Default item lambda: yields no value for any item
internal object ProductAssistantNullKey : (Any?) -> Any? {
    /**
     * A stateless singleton, so one shared instance serves every caller.
     */
    override fun invoke(item: Any?): Any? = null
}
