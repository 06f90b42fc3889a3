/*
 * A minimal reply that carries only an error code and a msg.
 */
package sg.weltevio.next.data.model

data class BasicResponse(val error: Int, val msg: String)
