/*
 * Wraps a single phone string, serialized as one phone field.
 */
package sg.weltevio.next.data.model

data class PhoneCheckRequest(
    val phone: String
)
