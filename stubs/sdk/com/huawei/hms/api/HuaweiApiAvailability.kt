// Stand-in for Huawei HMS Core availability (com.huawei.hms.api), which no registry serves: only the
// members this app calls, plain behaviour.
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
    /** 0 means available; the stand-in services are always there. */
    fun isHuaweiMobileServicesAvailable(context: Context): Int = SUCCESS

    companion object {
        const val SUCCESS = 0
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = instance
    }
}
