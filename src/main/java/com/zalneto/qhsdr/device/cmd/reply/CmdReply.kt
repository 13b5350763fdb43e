package com.zalneto.qhsdr.device.cmd.reply

import com.qihoo.smartvox.device.cmd.base.Cmd
import com.qihoo.smartvox.device.cmd.base.CmdCode
import com.qihoo.smartvox.device.cmd.base.CmdType
import com.zalneto.qhsdr.device.util.BytesStack
import com.zalneto.qhsdr.device.util.logE

abstract class CmdReply<T> : Cmd {

    var result: T? = null
    abstract override fun code(): CmdCode
    /**
     * Replies count as OPT_CMD unless a subclass overrides this.
     */
    open fun type(): CmdType = CmdType.OPT_CMD

    abstract fun onParse(data: BytesStack): T

    fun data(): T? = result

    /**
     * A parse failure is logged and swallowed. Result is cleared, so data() returns null
     * rather than a previous reply.
     */
    fun onReceive(data: BytesStack) {
        try {
            result = onParse(data)
        } catch (e: Exception) {
            result = null
            e.printStackTrace()
            logE("onParse error....$data")
        }
    }
}
