// Stand-in for Huawei AppGallery Connect config (com.huawei.agconnect.config), which no registry
// serves: only the members this app calls, plain behaviour.
package com.huawei.agconnect.config

import android.content.Context
import org.json.JSONObject

/**
 * Reads values from assets/agconnect-services.json by slash-separated path ("client/app_id").
 * A missing file, path or value reads as "".
 */
class AGConnectServicesConfig private constructor(private val root: JSONObject?) {
    fun getString(path: String): String {
        var node: Any? = root
        for (part in path.split('/').filter { it.isNotEmpty() }) {
            node = (node as? JSONObject)?.opt(part)
        }
        return (node as? String) ?: node?.takeUnless { it is JSONObject || it == JSONObject.NULL }?.toString().orEmpty()
    }

    companion object {
        private const val FILE = "agconnect-services.json"

        @JvmStatic
        fun fromContext(context: Context): AGConnectServicesConfig {
            val root = runCatching {
                JSONObject(context.assets.open(FILE).bufferedReader().use { it.readText() })
            }.getOrNull()
            return AGConnectServicesConfig(root)
        }
    }
}
