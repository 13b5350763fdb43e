package com.zalneto.qhsdr.device

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.qihoo.smartvox.device.CmdPosterLocker
import com.qihoo.smartvox.device.DeviceConnectState
import com.zalneto.logger2.LogUtils
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.util.HeartbeatTimer
import com.zalneto.qhsdr.device.util.SPUtil

/**
 * 初始化软件开发套件(SDK)及销毁资源
 * Initialize and release SDK resources.
 */
object SmartVox {

    /**请勿自行设置。Do not set this value.**/
    lateinit var appContext: Context

    @Volatile
    private var isInit = false

    /** 启用 SDK 日志输出 / Enable SDK logs */
    fun enableLog(isEnable: Boolean) {
        logEnable = isEnable
    }

    var logEnable = false

    /**
     * 初始化 SDK，在使用SDK前需要先初始化才可以。
     * You have to call this method to initialize before using SDK
     */
    fun init(context: Context) {
        // Refreshed on every call, even after init has run, so it always holds the application
        // context rather than an Activity.
        appContext = context.applicationContext
        if (isInit) {
            return
        }
        // Lifecycle observers must be added on the main thread. The isInit guard keeps
        // HeartbeatTimer from being registered twice.
        ProcessLifecycleOwner.get().lifecycle.addObserver(HeartbeatTimer)
        isInit = true
        LogUtils.init(appContext)
        SPUtil.init(context)
        DeviceBindManager.init()
    }

    /**
     * 释放SDK资源，断开设备，清空各管理器的缓存
     * Release SDK resources, disconnect the device and clear the managers' caches.
     */
    fun disconnect() {
        // Does nothing before init or on a second call. Resetting isInit lets init run again
        // afterwards.
        if (!isInit) {
            return
        }
        isInit = false
        DeviceBindManager.release()
        DeviceConnector.stop()
        RecordManager.clear()
        DeviceSettingsManager.clear()
        RecordManager.clear()
        OTAManager.cancelOTAUpgrade()
        RecordFileManager.clear()
    }

    /**
     * 发送命令时会先检查设备是否连接，未连接时会报出错误。<br>
     * When sending commands, the system will first check if the device is connected. If it is not connected, an error will be reported.
     *
     * 握手命令(HANDSHAKE)不检查连接状态，直接发送。<br>
     * The handshake command is sent without checking the connection status.
     *
     * @param cmd 命令具体发送接口实现<br>Implementation of Command Sending Interface
     * @param onSend 命令发送成功回调<br> Command sent successfully callback
     * @param onError 命令发送失败原因<br> Reason for command sending failure
     * @param filterResponse 是否等待设备应答<br> Whether the device's reply is awaited
     * @param onLock 命令锁定<br>locked command
     * @param autoCancelOnResponse 命令<br>All commands
     * @param commandType 命令<br>Needed command
     * @param timeoutMs 命令超时时间<br>Command timeout
     */
    internal fun postCmd(
        cmd: (BlueAgent) -> Unit,
        onSend: (() -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null,
        filterResponse: Boolean = true,
        commandType: CommandType,
        onLock: ((CmdPosterLocker) -> Unit)? = null,
        autoCancelOnResponse: List<CommandType>? = null,
        timeoutMs: Long? = null
    ) {
        // HANDSHAKE is sent whatever the connection state. Any other command is refused unless the
        // state is CONNECTED; when onError is null, the refusal is silent.
        if (commandType != CommandType.HANDSHAKE && DeviceConnector.state() != DeviceConnectState.CONNECTED) {
            onError?.invoke(Exception("not connected"))
        } else {
            // The callbacks are wrapped so the poster never receives null; null user callbacks are
            // simply skipped.
            DeviceConnector.poster()
                .post(
                    cmd,
                    { onSend?.invoke() },
                    { onError?.invoke(it) },
                    filterResponse,
                    commandType,
                    onLock,
                    autoCancelOnResponse,
                    timeoutMs
                )
        }
    }

    /**
     * 解锁命令发送器。
     * Unlock the command poster.
     */
    internal fun unlockPostCmd() {
        DeviceConnector.poster().unlock()
    }
}
