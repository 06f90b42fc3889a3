package sg.weltevio.next.ui.screens

import kotlin.jvm.internal.PropertyReference1Impl
import sg.weltevio.next.data.model.ProOrderItemDto

// Property reference to ProOrderItemDto.oid, used as the list item key.
internal object FreeProRewardOidKey : PropertyReference1Impl(ProOrderItemDto::class.java, "oid", "getOid()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        // A null receiver or one that is not a ProOrderItemDto makes this cast throw.
        return (receiver as ProOrderItemDto).oid
    }
}
