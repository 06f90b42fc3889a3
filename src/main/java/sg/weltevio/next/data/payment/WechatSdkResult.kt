/*
 * Payment callback outcome carried through WechatPayResultBus; orderOid may be null.
 */
package sg.weltevio.next.data.payment

data class WechatSdkResult(
    val orderOid: String?,
    val errorCode: Int,
    val errorMessage: String?
)
