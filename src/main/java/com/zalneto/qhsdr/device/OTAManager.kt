/*
 * Drives a device firmware upgrade and publishes its progress through one LiveData holding
 * OTAStatus. startOTAUpgrade replaces the current OTAWriteJob, derives a numeric uid from the
 * target version and clears cached scan data for the bound serial number. It then posts a locked
 * OTA command through SmartVox, choosing either a T240-specific upgrade call or an MTU-based one.
 * Device callbacks post UPDATING, FAILURE or COMPLETE, release the command lock and forward to the
 * caller's callbacks; a posting error reports status 1 to the caller and error code -1001 in the
 * LiveData. cancelOTAUpgrade stops the job, force-unlocks command posting and, when a uid is set,
 * asks the device to cancel that uid.
 */
package com.zalneto.qhsdr.device

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.qihoo.smartvox.device.CmdPosterLocker
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.core.OTAWriteJob
import com.zalneto.qhsdr.device.util.ScanRspCache
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.OTACompleteResponse
import com.zalneto.qhsdr.model.response.OTANotificationResponse

/**
 * OTA升级管理
 */
object OTAManager {
    /**
     * Starts as NONE with zero progress and codes and an empty message. Each later change replaces
     * the whole OTAStatus via postValue, which delivers on the main thread, so device callbacks on
     * any thread can update it.
     */
    private val otaLiveData = MutableLiveData(
        OTAStatus(
            OTAState.NONE,
            0,
            0,
            0,
            ""
        )
    )
    /**
     * Holds only the latest upgrade's job. startOTAUpgrade swaps it and cancelOTAUpgrade reads its
     * uid, so a cancel always targets the most recent start.
     */
    private var writeOTAJob = OTAWriteJob()


    fun getOTAStatusLiveData() = otaLiveData

    /**
     * 当前是否正在OTA升级中
     */
    fun isUpdating() = otaLiveData.value?.state == OTAState.UPDATING

    // 此处调用都是有需要
    @SuppressLint("MissingPermission")
    fun startOTAUpgrade(
        filePath: String,
        currentVersion: String,
        targetVersion: String,
        failureCallback: ((OTANotificationResponse) -> Unit)? = null,
        progressCallback: ((Int, Int) -> Unit)? = null,
        completeCallback: ((OTACompleteResponse) -> Unit)? = null
    ) {
        // Stops any upgrade job already running before the new one begins.
        writeOTAJob.cancel()
        writeOTAJob = OTAWriteJob()
        // Drops the first character and folds the dot-separated numbers in base 100, so "V1.2.3"
        // gives 1*100+2=102, then 102*100+3=10203. Any non-numeric part throws
        // NumberFormatException.
        val uid = targetVersion.substring(1).split(".").map { it.toInt() }.reduce { t, a ->
            t * 100 + a
        }
        writeOTAJob.uid = uid
        // Set by onLock once the command holds the lock; until then the callbacks' unlock calls do
        // nothing.
        var locker: CmdPosterLocker? = null
        DeviceBindManager.sn()?.let {
            // 升级时先清空设备缓存信息
            ScanRspCache.clear(it)
        }
        SmartVox.postCmd(cmd = {
            if (DeviceSettingsManager.isT240()) {
                // Only this branch passes writeOTAJob to the device call, so cancelling the job
                // reaches this upload directly.
                it.startOTAUpgrade2(
                    uid,
                    filePath,
                    currentVersion,
                    targetVersion,
                    { response ->
                        logD("check ota is failed " + response)
                        // A status of 0 changes no state and calls no callback.
                        if (response.status != 0) {
                            otaLiveData.postValue(
                                OTAStatus(
                                    OTAState.FAILURE, 0, 0, response.status, response.toString()
                                )
                            )
                            locker?.unlock()
                            failureCallback?.invoke(response)
                        }
                    }, { p, t ->
                        // 正在升级
                        otaLiveData.postValue(
                            OTAStatus(OTAState.UPDATING, p, t, 0, "")
                        )
                        progressCallback?.invoke(p, t)
                    }, { complete ->
                        // 升级完毕
                        otaLiveData.postValue(
                            OTAStatus(OTAState.COMPLETE, 0, 0, 0, "")
                        )
                        locker?.unlock()
                        completeCallback?.invoke(complete)
                    }, writeOTAJob
                )
            } else {

                it.startOTAUpgradeWithMtu(
                    uid,
                    filePath,
                    currentVersion,
                    targetVersion,
                    DeviceConnector.getMTU(),
                    { response ->
                        logD("check ota is failed " + response)
                        if (response.status != 0) {
                            otaLiveData.postValue(
                                OTAStatus(
                                    OTAState.FAILURE, 0, 0, response.status, response.toString()
                                )
                            )
                            locker?.unlock()
                            failureCallback?.invoke(response)
                        }
                    }, { p, t ->
                        // 正在升级
                        otaLiveData.postValue(
                            OTAStatus(OTAState.UPDATING, p, t, 0, "")
                        )
                        progressCallback?.invoke(p, t)
                    }, { complete ->
                        // 升级完毕
                        otaLiveData.postValue(
                            OTAStatus(OTAState.COMPLETE, 0, 0, 0, "")
                        )
                        locker?.unlock()
                        completeCallback?.invoke(complete)
                    }
                )
            }
        }, onSend = {

        }, onError = {
            it.printStackTrace()
            failureCallback?.invoke(OTANotificationResponse(status = 1))
            locker?.unlock()
            otaLiveData.postValue(
                OTAStatus(OTAState.FAILURE, 0, 0, -1001, it.toString())
            )
        }, filterResponse = false, commandType = CommandType.OTA_NOTIFICATION, onLock = {
            locker = it
            // 最长锁定5分钟
            it.scheduleUnlock(5 * 60 * 1000L)
        }, autoCancelOnResponse = listOf(
            CommandType.OTA_COMPLETE, CommandType.OTA_NOTIFICATION,
            CommandType.OTA_REQUEST
        ))
    }

    /**
     * Runs even when no upgrade is active; the device command is sent only when the current job's
     * uid is non-zero.
     */
    fun cancelOTAUpgrade(
        onSuccess: (() -> Unit)? = null, onFailure: ((Exception) -> Unit)? = null
    ) {
        writeOTAJob.cancel()
        // 取消时需要强制解锁
        SmartVox.unlockPostCmd()
        // 存在OTA 序列号才需要取消
        if (writeOTAJob.uid != 0) {
            SmartVox.postCmd(cmd = {
                it.cancelOTAUpgrade(writeOTAJob.uid) {
                    onSuccess?.invoke()
                    // Here it is the device's cancel reply, kept as the CANCEL message.
                    otaLiveData.postValue(
                        OTAStatus(OTAState.CANCEL, 0, 0, 0, it.toString())
                    )
                }
            }, onError = {
                it.printStackTrace()
                onFailure?.invoke(it)
            }, filterResponse = true, commandType = CommandType.OTA_COMPLETE)
        }
    }
}
