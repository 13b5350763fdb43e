/*
 * Supplies a fixed single-device list to the view. It also requests an authorization code from the
 * network repository, which the fragment places into the recording page URL.
 */
package com.hc.intelli_easy.webview.fragment.hardware

import android.util.Log
import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.network.ApiResponse
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.webview.bean.HardwareDevice

class HardwarePresenter : BasePresenter<HardwareContract.View>(), HardwareContract.Presenter {
    private val networkRepository = AppNetworkRepository()


    /**
     * Builds the list locally with no network call; if the view is null, the result is dropped.
     */
    private fun fetchDevices() {
        val devices = listOf(
            HardwareDevice(
                id = "1",
                name = "R1 Note",
                description = "旗舰录音设备，专业随行",
                isNew = true
            )
        )
        view?.onDevicesLoaded(devices)
    }


    fun getAuthorizeCode(onSuccess: (zy_auth_code: String) -> Unit) {
        // Without a stored token no request is made and the callback never runs.
        if (SpUtil.token.isNullOrEmpty()) {
            return
        }
        request(
            true,
            {
                networkRepository.getAuthorizeCode("10", NetworkConfig.baseRecordH5Url + "?type=1")
            },
            onResult = { result: ApiResponse<String> ->
                Log.e("AAAAAAAAAAAAAA", "getAuthorizeCode==: " + result.code)
                val data = result.data
                if (result.code == 200 && data != null) {
                    // Only a 200 code with non-null data reaches the caller; 401 or 602 trigger
                    // token-expiry handling, and other codes are ignored.
                    onSuccess.invoke(data)
                } else if (result.code == 401 || result.code == 602) {
                    //token 失效
                    JumpFlutterUtils.tokenOutOfDate()
                }
            },
            onError = {

            })
    }



    fun getRecordUrl(zy_auth_code: String): String {
        // For example, the code abc yields the base URL followed by ?from=zypt&zy_auth_code=abc;
        // the code is inserted without URL encoding.
        return NetworkConfig.baseRecordH5Url + "?from=zypt&zy_auth_code=$zy_auth_code"
    }

    override fun loadDevices() {

        // 模拟获取设备列表数据
        fetchDevices()

    }
}
