// Stand-in for vivo Push listeners (com.vivo.push.listener), which no registry serves: only the
// members this app calls, plain behaviour.
package com.vivo.push.listener

interface IPushQueryActionListener {
    fun onSuccess(regId: String)
    fun onFail(errorCode: Int)
}
