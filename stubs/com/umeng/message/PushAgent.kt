// Stand-in for UMeng's push SDK, which can't be had here: it logs what it is given and keeps the
// aliases set on this device, one a type.
package com.umeng.message

import android.content.Context
import android.util.Log

class PushAgent private constructor() {
    val aliases = HashMap<String, String>()

    fun onAppStart() {
        Log.i(TAG, "onAppStart")
    }

    fun setAlias(alias: String, type: String, callback: ICallBack) {
        Log.i(TAG, "setAlias $type $alias")
        aliases[type] = alias
        // Answers at once with success; the real SDK calls back after its server replies.
        callback.onMessage(true, alias)
    }

    fun deleteAlias(alias: String, type: String, callback: ICallBack) {
        Log.i(TAG, "deleteAlias $type $alias")
        callback.onMessage(aliases.remove(type, alias), alias)
    }

    fun interface ICallBack {
        fun onMessage(isSuccess: Boolean, message: String)
    }

    companion object {
        private const val TAG = "PushAgent"
        private val instance = PushAgent()

        fun getInstance(context: Context) = instance
    }
}
