/*
 * Reply with an error code and message plus an optional single order, a list of orders that
 * defaults to empty, and optional WeChat Pay parameters.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class PaymentOrderDataResponse(
    val error: Int,
    val msg: String,
    val order: PaymentOrderDto? = null,
    val orders: List<PaymentOrderDto> = emptyList(),
    @SerializedName("pay_params") val payParams: WechatPayParamsDto? = null,
)
