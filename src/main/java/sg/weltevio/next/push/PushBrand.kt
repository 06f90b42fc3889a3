/*
 * Picks a push vendor for the device by checking lowercase substrings of the manufacturer and
 * brand. Each enum constant carries a lowercase value string.
 */
package sg.weltevio.next.push

import android.os.Build

enum class PushBrand(val value: String) {
    HUAWEI("huawei"),
    HONOR("honor"),
    OPPO("oppo"),
    VIVO("vivo"),
    XIAOMI("xiaomi");

    companion object {
        fun detect(): PushBrand? {
            val manufacturer = Build.MANUFACTURER.lowercase()
            val brand = Build.BRAND.lowercase()
            // Branches are checked in order, so the first match wins. For example, a brand
            // containing both "huawei" and "honor" gives HUAWEI.
            return when {
                manufacturer.contains("huawei") || brand.contains("huawei") -> HUAWEI
                manufacturer.contains("honor") || brand.contains("honor") -> HONOR
                manufacturer.contains("oppo") || brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") || brand.contains("oplus") -> OPPO
                manufacturer.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo") -> VIVO
                manufacturer.contains("xiaomi") || brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") -> XIAOMI
                else -> null
            }
        }
    }
}
