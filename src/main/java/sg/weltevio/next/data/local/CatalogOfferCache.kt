/*
 * In-process cache of store offers filled from storefront responses. A BOOSTER storefront replaces
 * the resourceType-to-offer map, a PRO storefront replaces the cheapest per-month price label, and
 * other codes are ignored. Each value sits in an AtomicReference and is swapped whole, so a reader
 * sees either the old set or the new one, never a mix. Prices arrive in minor units and are turned
 * into yuan labels here.
 */
package sg.weltevio.next.data.local

import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import sg.weltevio.next.data.model.StoreProductDto
import sg.weltevio.next.data.model.StorefrontDto

/**
 * 目录报价缓存。
 */
object CatalogOfferCache {
    /** 单条资源包报价 */
    data class ResourceOffer(
        val resourceType: String,
        val title: String,
        val quantityLabel: String,
        val priceLabel: String,
        val amountMinor: Int,
    )

    private val boosterOffers = AtomicReference<Map<String, ResourceOffer>>(emptyMap())
    private val proFromPriceLabel = AtomicReference<String?>(null)

    /** 写入 BOOSTER 的 resourceType → 报价映射，或 PRO 起价文案 */
    fun rememberStorefront(storefront: StorefrontDto) {
        when (storefront.code.uppercase(Locale.US)) {
            "BOOSTER" -> {
                // Products with a null or blank resourceType are skipped. For duplicate types the
                // last product wins, since toMap keeps the last pair.
                val next = storefront.products
                    .mapNotNull { dto ->
                        dto.resourceType?.takeIf { it.isNotBlank() }?.let {
                            it to dto.toResourceOffer()
                        }
                    }
                    .toMap()
                boosterOffers.set(next)
            }
            "PRO" -> {
                // A PRO list with no priceable product resets the label to null.
                proFromPriceLabel.set(storefront.products.extractProFromPrice())
            }
        }
    }

    /** 按 resourceType 获取 offer；不存在返回 null */
    fun resourceOffer(resourceType: String): ResourceOffer? = boosterOffers.get()[resourceType]

    /** PRO monthly 起价文案；无目录数据时返回 null */
    fun proFromPrice(): String? = proFromPriceLabel.get()

    private fun StoreProductDto.toResourceOffer(): ResourceOffer = ResourceOffer(
        resourceType = resourceType.orEmpty(),
        title = title,
        quantityLabel = quantityLabel.orEmpty(),
        priceLabel = formatPrice(amountMinor, currency),
        amountMinor = amountMinor,
    )

    private fun List<StoreProductDto>.extractProFromPrice(): String? {
        // The lowest per-month price wins. For example, 36000 minor over 12 months gives 30.0,
        // which is shown as "¥30/月".
        val monthly = mapNotNull { product -> product.monthlyEquivalentYuan() }
            .minOrNull() ?: return null
        return "¥${formatMonthlyAmount(monthly)}/月"
    }

    /**
     * 换算为按月等价价格（单位：元）；一次性时长套餐按覆盖月份折算。
     */
    private fun StoreProductDto.monthlyEquivalentYuan(): Double? {
        // Free or negative amounts give null, so they never become the starting price.
        if (amountMinor <= 0) {
            return null
        }
        val months = resolveBillingMonths(this) ?: return null
        return amountMinor / 100.0 / months.toDouble()
    }

    private fun resolveBillingMonths(product: StoreProductDto): Int? {
        val sku = product.sku.lowercase(Locale.US)
        val quantityLabel = product.quantityLabel.orEmpty()
        return when {
            // Year markers are checked first, so a "365天" label counts as 12 months before the day
            // parse is reached.
            sku.contains("year") || quantityLabel.contains("365") || quantityLabel.contains("年") -> 12
            "AUTO_RENEW".equals(product.billingMode, ignoreCase = true) -> 1
            sku.contains("month") || quantityLabel.contains("连续包月") || quantityLabel.contains("月") -> 1
            else -> {
                val days = Regex("""(\d+)\s*天""").find(quantityLabel)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull()
                // Without a day count, one month is assumed. Days round to the nearest month: 90
                // becomes 104/30 = 3, and 10 becomes 0, which is raised to 1. A count of zero
                // gives null.
                when {
                    days == null -> 1
                    days <= 0 -> null
                    else -> ((days + 14) / 30).coerceAtLeast(1)
                }
            }
        }
    }

    private fun formatMonthlyAmount(yuan: Double): String {
        // Rounds to one decimal. 33.333 becomes "33.3", and 30.0 drops the decimal to give "30".
        val rounded = (yuan * 10.0).let { kotlin.math.round(it) / 10.0 }
        return if (kotlin.math.abs(rounded - rounded.toInt().toDouble()) < 1e-6) {
            rounded.toInt().toString()
        } else {
            "%.1f".format(Locale.US, rounded)
        }
    }

    private fun formatPrice(amountMinor: Int, currency: String): String {
        val yuan = amountMinor / 100.0
        // Whole-yuan amounts drop decimals, so 1200 becomes "12" and 1250 becomes "12.50".
        // Currencies other than CNY show their code as a prefix, as in "USD 12.50".
        val body = if (amountMinor % 100 == 0) {
            yuan.toInt().toString()
        } else {
            "%.2f".format(Locale.US, yuan)
        }
        return if ("CNY".equals(currency, ignoreCase = true)) {
            "¥$body"
        } else {
            "$currency $body"
        }
    }
}
