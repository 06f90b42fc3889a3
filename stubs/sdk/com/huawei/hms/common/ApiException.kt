// Stand-in for Huawei HMS common errors (com.huawei.hms.common), which no registry serves: only the
// members this app calls, plain behaviour.
package com.huawei.hms.common

class ApiException(val statusCode: Int, message: String? = null) : Exception(message ?: "HMS error $statusCode")
