/*
 * Runs an Alipay payment on a background thread and reports one classified outcome to a
 * caller-supplied callback on the main thread. pay checks its inputs, holds the Activity through a
 * weak reference and starts a new Thread running PayRunnable. That thread calls the SDK's payV2
 * and turns the returned status map into a PayResult through verifyResult. It then tags a Message
 * with a status code, and a main-looper Handler switches on that code to pick the callback method.
 * Two helpers query the installed Alipay client by package name, and a top-level extension adapts
 * the callback interface to optional lambdas.
 */
package com.hc.intelli_easy.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.alipay.sdk.app.PayTask
import java.lang.ref.WeakReference

object AliPayHelper {

    // 状态码常量
    private const val PAY_SUCCESS = 9000
    /**
     * Apart from the network code, these serve as Message.what tags between PayRunnable.run and
     * its handler, paired with the subtype that run places in msg.obj.
     */
    private const val PAY_PROCESSING = 8000
    private const val PAY_FAILED = 4000
    private const val PAY_CANCEL = 6001
    private const val PAY_NETWORK_ERROR = 6002

    private var appId = "YOUR_ALIPAY_APP_ID" // 支付宝AppID

    // 是否为调试模式
    private var isDebug = false

    // 定义回调接口
    interface PayCallback {
        fun onSuccess(result: String, memo: String)
        fun onFailed(reason: String, memo: String)
        fun onProcessing(result: String, memo: String)
        fun onCancel(reason: String, memo: String)
        /**
         * Unlike the other methods this takes no memo, so the memo carried by PayResult.Error is
         * dropped when the handler forwards it.
         */
        fun onError(error: String)
    }

    // 定义结果密封类
    sealed class PayResult {
        data class Success(val result: String, val memo: String) : PayResult()
        data class Failed(val reason: String, val memo: String) : PayResult()
        data class Processing(val result: String, val memo: String) : PayResult()
        data class Cancel(val reason: String, val memo: String) : PayResult()
        data class Error(val error: String, val memo: String) : PayResult()
    }

    /**
     * 初始化支付宝支付工具
     *
     * @param isDebug 是否为调试模式
     */
    fun init(isDebug: Boolean = false) {
        // Only the debug flag is stored here.
        this.isDebug = isDebug
        Log.d("AliPayHelper", "支付宝支付初始化完成，AppId: $appId")
    }

    /**
     * 发起支付
     *
     * @param activity 当前页面
     * @param orderInfo 订单信息
     * @param callback 支付结果回调（主线程回调）
     */
    fun pay(activity: Activity, orderInfo: String, callback: PayCallback) {
        // Both checks call onError directly on the calling thread and return before any thread
        // starts, whereas every later outcome arrives through the main-looper handler.
        if (TextUtils.isEmpty(appId)) {
            callback.onError("请先调用init方法初始化")
            return
        }

        if (TextUtils.isEmpty(orderInfo)) {
            callback.onError("订单信息不能为空")
            return
        }

        // 创建支付任务
        val payRunnable = PayRunnable(
            WeakReference(activity),
            orderInfo,
            callback
        )

        // 开启支付线程
        Thread(payRunnable).start()
    }

    /**
     * 支付任务Runnable
     */
    class PayRunnable(
        private val activityRef: WeakReference<Activity>,
        private val orderInfo: String,
        private val callback: PayCallback
    ) : Runnable {

        // 在主线程分发支付结果
        @SuppressLint("HandlerLeak")
        private val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Each branch casts msg.obj to the subtype that run paired with this code, so
                    // changing one side of that pairing without the other would throw
                    // ClassCastException on the main thread.
                    PAY_SUCCESS -> {
                        val result = msg.obj as PayResult.Success
                        callback.onSuccess(result.result, result.memo)
                    }
                    PAY_PROCESSING -> {
                        val result = msg.obj as PayResult.Processing
                        callback.onProcessing(result.result, result.memo)
                    }
                    PAY_FAILED -> {
                        val result = msg.obj as PayResult.Failed
                        callback.onFailed(result.reason, result.memo)
                    }
                    PAY_CANCEL -> {
                        val result = msg.obj as PayResult.Cancel
                        callback.onCancel(result.reason, result.memo)
                    }
                    else -> {
                        // Reached for what = -1, which run sets only for PayResult.Error, so this
                        // cast matches that path.
                        val result = msg.obj as PayResult.Error
                        callback.onError(result.error)
                    }
                }
            }
        }

        override fun run() {
            try {
                // The Activity is read once at thread start; if it has already been collected, the
                // error is posted to the main thread instead of calling the SDK.
                val activity = activityRef.get()
                if (activity == null) {
                    handler.post {
                        callback.onError("Activity已销毁")
                    }
                    return
                }

                // 创建支付客户端
                val alipay = PayTask(activity)

                // 调用支付接口
                val result = alipay.payV2(orderInfo, true)

                // 解析支付结果
                val payResult = verifyResult(result)

                // 发送结果到主线程
                val msg = Message()
                msg.obj = payResult

                // The when over the sealed class covers all five subtypes, so every result leaves
                // with a what value the handler recognises.
                when (payResult) {
                    is PayResult.Success -> msg.what = PAY_SUCCESS
                    is PayResult.Processing -> msg.what = PAY_PROCESSING
                    is PayResult.Failed -> msg.what = PAY_FAILED
                    is PayResult.Cancel -> msg.what = PAY_CANCEL
                    is PayResult.Error -> msg.what = -1
                }

                handler.sendMessage(msg)

            } catch (e: Exception) {
                // Any exception from the SDK call or from result parsing is posted back as onError
                // on the main thread, so the caller still gets a callback.
                e.printStackTrace()
                handler.post {
                    callback.onError("支付异常: ${e.message}")
                }
            }
        }
    }

    /**
     * 验证支付结果
     */
    private fun verifyResult(resultMap: Map<String, String>): PayResult {
        // Missing keys become empty strings, so a map without resultStatus falls to the else
        // branch and yields Error("未知错误: ", memo).
        val resultStatus = resultMap["resultStatus"] ?: ""
        val result = resultMap["result"] ?: ""
        val memo = resultMap["memo"] ?: ""

        // For example, a map with resultStatus "6001" and memo "m" yields Cancel("用户取消支付", "m");
        // the 4000, 6001 and 6002 cases replace the SDK's result text with a fixed reason, while
        // 9000 and 8000 keep it.
        return when (resultStatus) {
            "9000" -> {
                // 支付成功，验证签名
                if (verifySign(result)) {
                    // A 9000 status becomes Success only when verifySign accepts the result
                    // string; otherwise it is reported as Failed with the reason "签名验证失败".
                    PayResult.Success(result, memo)
                } else {
                    PayResult.Failed("签名验证失败", memo)
                }
            }
            "8000" -> PayResult.Processing(result, memo)
            "4000" -> PayResult.Failed("支付失败", memo)
            "6001" -> PayResult.Cancel("用户取消支付", memo)
            "6002" -> PayResult.Error("网络连接出错", memo)
            else -> PayResult.Error("未知错误: $resultStatus", memo)
        }
    }

    /**
     * 验证签名（当前不做校验，始终返回 true）
     */
    private fun verifySign(result: String): Boolean {
        return true
    }

    /**
     * 获取支付宝客户端版本号
     */
    fun getAlipayVersion(activity: Activity): String {
        return try {
            // getPackageInfo throws when the package is not installed, and that exception yields
            // "未安装"; an installed client with a null versionName yields "未知".
            val pInfo = activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            pInfo.versionName ?: "未知"
        } catch (e: Exception) {
            "未安装"
        }
    }

    /**
     * 检查支付宝是否安装
     */
    fun isAlipayInstalled(activity: Activity): Boolean {
        return try {
            // A missing package is signalled by the exception rather than by a null return, so the
            // catch block is the path that returns false.
            activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0) != null
        } catch (e: Exception) {
            false
        }
    }
}

/**
 * 简化的支付回调扩展方法
 */
fun AliPayHelper.payWithSimpleCallback(
    activity: Activity,
    orderInfo: String,
    onSuccess: (String, String) -> Unit = { _, _ -> },
    onFailed: (String, String) -> Unit = { _, _ -> },
    onError: (String) -> Unit = {},
    onCancel: (String, String) -> Unit = { _, _ -> }
) {
    // Every callback defaults to a no-op, so callers pass only the outcomes they care about.
    pay(activity, orderInfo, object : AliPayHelper.PayCallback {
        override fun onSuccess(result: String, memo: String) = onSuccess(result, memo)
        override fun onFailed(reason: String, memo: String) = onFailed(reason, memo)
        override fun onError(error: String) = onError(error)
        override fun onCancel(reason: String, memo: String) = onCancel(reason, memo)
        // The processing status has no matching lambda, so it is dropped here.
        override fun onProcessing(result: String, memo: String) {

        }
    })
}
