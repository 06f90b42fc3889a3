/*
 * Reflective property reference to AvatarFrameStyle.id. get casts its receiver, so any other type
 * throws.
 */
package sg.weltevio.next.ui.components

import kotlin.jvm.internal.PropertyReference1Impl

private object AvatarFrameIdProperty : PropertyReference1Impl(AvatarFrameStyle::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any {
        return (receiver as AvatarFrameStyle).id
    }
}
