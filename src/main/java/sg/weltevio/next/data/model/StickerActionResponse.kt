/*
 * Reply to a sticker action: an error code, a message and a sticker that may be null.
 */
package sg.weltevio.next.data.model

data class StickerActionResponse(val error:Int, val msg:String, val sticker: StickerDto?)
