// Stand-in for Heytap / OPPO Push callbacks (com.heytap.msp.push.callback), which no registry
// serves: only the members this app calls, plain behaviour.
package com.heytap.msp.push.callback

interface ICallBackResultService {
    fun onRegister(code: Int, regId: String?, pkgName: String?, callBackId: String?)
    fun onUnRegister(code: Int, pkgName: String?, callBackId: String?)
    fun onGetPushStatus(code: Int, status: Int)
    fun onGetNotificationStatus(code: Int, status: Int)
    fun onSetPushTime(code: Int, pushTime: String)
    fun onError(code: Int, message: String?, pkgName: String?, callBackId: String?)
}
