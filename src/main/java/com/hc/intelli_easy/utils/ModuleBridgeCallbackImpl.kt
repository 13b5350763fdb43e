/*
 * Bridges Flutter method-channel calls to native Android work and checks whether youth mode still
 * allows use. On construction an instance registers an activity-lifecycle callback and remembers
 * the most recently resumed Activity. The handlers use that Activity, often falling back to
 * FlutterBoost's current activity, to show dialogs, change the window's soft-input mode, start
 * payment or open album selection. onMethodCall picks the handler by method name and answers
 * through the MethodChannel.Result. The companion's checkYouthModeUsable asks Flutter about the
 * daily time limit first and the night curfew second; when Flutter's answer is neither "1" nor
 * "0", it decides from local preferences or the clock instead.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import com.google.gson.Gson
import com.hc.intelli_easy.event.EventLoginStatusChanged
import com.hc.intelli_easy.event.EventYouthModeChanged
import com.hc.intelli_easy.event.RefreshHome
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.webview.bean.YouthDurationPersistence
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.greenrobot.eventbus.EventBus

class ModuleBridgeCallbackImpl {
    /**
     * registerActivityLifecycleCallback casts this to Application, so GlobalContext.getContext()
     * must return the Application instance or construction throws.
     */
    private var context: Context = GlobalContext.getContext()
    /**
     * Holds the last resumed Activity. Pausing or stopping does not clear it, so it can point to
     * an Activity that is no longer in front until another one resumes or this one is destroyed.
     */
    private var currentActivity: Activity? = null
    private val TAG = "ModuleBridgeCallback"

    /**
     * Set only while the soft-input mode is "nothing" below API 30. Start and stop keep at most
     * one observer alive.
     */
    private var keyboardHeightObserver: KeyboardHeightObserver? = null

    init {
        // Registered at construction, so an Activity already resumed before this point is tracked
        // only after its next resume.
        registerActivityLifecycleCallback()
    }


    private fun registerActivityLifecycleCallback() {
        (context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // The reference is cleared only when the destroyed Activity is the tracked one.
                // Destroying an older Activity after a newer one has resumed leaves the newer
                // reference in place.
                if (currentActivity == activity) {
                    currentActivity = null
                }
            }
        })
    }

    /**
     * Returns true after replying for every listed method name. Any other name returns false and
     * leaves result unanswered.
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        Log.e("AAAAAAAAAAAAAA", "2onMethodCall: "+call.method)
        when (call.method) {
            "getPlatformVersion" -> {
                result.success(getPlatformVersion())
                return true
            }
            "backToHome" -> {
                // Answers with null and does no native work.
                result.success(null)
                return true
            }
            "startPay" -> {
                handleStartPay(call, result)
                return true
            }
            "setSoftInputMode" -> {
                handleSetSoftInputMode(call, result)
                return true
            }
            "getDeviceId" -> {
                result.success(DeviceUtil.getDeviceId(context))
                return true
            }
            "chooseImageFromAlbum" -> {
                handleChooseImageFromAlbum(call, result)
                return true
            }
            "userLoginStatusChanged" -> {
                // A missing jumpLogin is treated as "0", so RefreshHome below then carries false.
                val jumpLogin = call.argument<String>("jumpLogin") ?: "0"
                // Posted before the token check, so listeners hear of every login change whatever
                // the token state.
                EventBus.getDefault().post(EventLoginStatusChanged())
                // 统一处理跳转逻辑：token 为空时执行跳转，非空时直接关闭当前页面
                Log.e("AAAAAAAAAAAAAA", "onMethodCall=====: "+SpUtil.getToken()+"======="+jumpLogin)
                if (SpUtil.getToken().isNullOrEmpty()) {
                    FlutterBoost.instance().currentActivity()?.let { activity ->
                        try {
                            // The class is compared by its fully qualified name, so the main
                            // screen is never finished and every other screen is.
                            if (activity.javaClass.name != "com.hc.intelli_easy.main.MainActivity") {
                                activity.finish()
                            }
                            // Carries true only for jumpLogin "1". It is posted only when
                            // FlutterBoost reports an Activity, and it is skipped if finish
                            // throws.
                            EventBus.getDefault().post(RefreshHome(jumpLogin == "1"))
                        } catch (_: Exception) {
                        }
                    }
                } else {
                    // With a token present there is no RefreshHome, only the closing of a non-main
                    // screen.
                    val activity = FlutterBoost.instance().currentActivity()
                    if (activity != null) {
                        if (activity.javaClass.name != "com.hc.intelli_easy.main.MainActivity") {
                            activity.finish()
                        }
                    }
                }
                result.success(null)
                return true
            }
            "youthModeDidChange" -> {
                val open = call.argument<Any>("open")
                // Only the string "1" counts as open; null, "0" or any non-string value stores
                // false.
                val isOpen = open == "1"
                Log.d(TAG, "youthModeDidChange: open=$isOpen")
                // This preference is what checkYouthModeUsable reads first; false there makes it
                // answer "1" without asking Flutter.
                SpUtil.putBoolean("youth_mode_enabled", isOpen)
                EventBus.getDefault().post(EventYouthModeChanged(isOpen))
                result.success(null)
                return true
            }
            "youthModeUseTimeDidReachLimit" -> {
                Log.d(TAG, "youthModeUseTimeDidReachLimit")

                val activity = currentActivity ?: FlutterBoost.instance().currentActivity()
                if (activity != null) {
                    // The alert is posted to the UI thread, and result is answered right away
                    // without waiting for the dialog.
                    activity.runOnUiThread {
                        try {
                            DialogUtils.showYouthModeUseTimeLimitAlert(activity)
                        } catch (e: Exception) {
                            Log.e(TAG, "showYouthModeUseTimeLimitAlert error: ${e.message}")
                        }
                    }
                } else {
                    Log.w(TAG, "youthModeUseTimeDidReachLimit: no Activity available, skip dialog")
                }

                result.success(null)
                return true
            }
        }
        return false
    }

    private fun getPlatformVersion(): String {
        return "Android ${android.os.Build.VERSION.RELEASE}"
    }

    private fun handleChooseImageFromAlbum(call: MethodCall, result: MethodChannel.Result) {
        val activity = currentActivity ?: FlutterBoost.instance().currentActivity()
        if (activity == null) {
            // Failure reply: code -1, a message and an empty files list, the same keys a caller
            // would read on success.
            result.success(mapOf("code" to -1, "msg" to "没有可用的Activity", "files" to emptyList<Map<String, Any>>()))
            return
        }
        val maxCount = call.argument<Int>("maxCount") ?: 1
        // The result is handed to the handler object, and no reply is sent here.
        ChooseImageFromAlbumHandler(activity, result, maxCount)
    }

    private fun handleStartPay(call: MethodCall, result: MethodChannel.Result) {
        try {
            // 初始化支付宝SDK
            AlipayManager.getInstance().init(context)
            
            // Expects the arguments as a map. Non-map arguments make argMap null, so codeUrl is
            // not found.
            val argMap = call.arguments as? Map<String, Any>;
            Log.e("AAAAAAAAAAAAAA", "aaahandleStartPay: "+argMap)
            // 获取订单号
            val orderStr = argMap?.get("codeUrl")
            Log.e("AAAAAAAAAAAAAA", "handleStartPay: "+orderStr)
            if (orderStr != null) {

                // Unlike the other handlers, payment uses only the lifecycle-tracked Activity,
                // with no FlutterBoost fallback.
                val activity = currentActivity
                if (activity != null) {

                    // Maps payment outcomes onto setPayStatus codes: success gives "1", failure or
                    // error gives "-1", and cancel gives "0".
                    AliPayHelper.payWithSimpleCallback(
                        activity = activity,
                        orderInfo = orderStr as String,
                        onSuccess = { resultCode, memo ->
                            Log.e("AAAAAAAAAAAAAA", "onSuccess: "+resultCode + "======" + memo)
                            result.success(setPayStatus(1))
                        },
                        onFailed = { errorType, memo ->
                            Log.e("AAAAAAAAAAAAAA", "aonFailed: "+ errorType + "======" + memo)
                            result.success(setPayStatus(-1))
                        },
                        onError = { errorCode ->

                            Log.e("AAAAAAAAAAAAAA", "bonError: "+ errorCode + "== ")
                            result.success(setPayStatus(-1))
                        },
                        onCancel = { code, msg ->
                            result.success(setPayStatus(0))
                        }
                    )
                } else {
                    Log.e("AAAAAAAAAAAAAA", "No available Activity for payment")
                    result.success(setPayStatus(-1))
                }
            }
        } catch (e: Exception) {
            Log.e("AAAAAAAAAAAAAA", "aaaaaaaaaahandleStartPay: "+e.message)
            // Any exception, including from AlipayManager init, is reported to Flutter as status
            // "-1".
            result.success(setPayStatus(-1))
        }
    }

    /**
     * Wraps the number as a string under "code". For example, setPayStatus(-1) gives a map of
     * "code" to "-1".
     */
    internal fun setPayStatus(status: Int): Map<String, String> {
        return mapOf("code" to status.toString())
    }

    private fun handleSetSoftInputMode(call: MethodCall, result: MethodChannel.Result) {
        // Replies false when neither the tracked Activity nor FlutterBoost's Activity is
        // available, and the window is left unchanged.
        val activity = currentActivity ?: FlutterBoost.instance().currentActivity()
        if (activity == null) {
            result.success(false)
            return
        }
        val mode = call.argument<String>("mode") ?: "resize"
        // "nothing" stops the window from adjusting for the keyboard. Below API 30 the keyboard
        // height is instead reported to Flutter by the observer.
        if (mode == "nothing") {
            activity.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
            if (Build.VERSION.SDK_INT < 30) {
                startKeyboardHeightObserver(activity)
            } else {
                stopKeyboardHeightObserver()
            }
        } else {
            stopKeyboardHeightObserver()
            // Only "pan" selects ADJUST_PAN. Any other text, including a missing mode, falls back
            // to ADJUST_RESIZE.
            val flag = when (mode) {
                "pan" -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                else -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            }
            activity.window.setSoftInputMode(flag)
        }
        result.success(true)
    }

    @Suppress("DEPRECATION")
    private fun startKeyboardHeightObserver(activity: Activity) {
        // Stops any earlier observer first, so repeated "nothing" calls never leave two observers
        // running.
        stopKeyboardHeightObserver()
        try {
            val observer = KeyboardHeightObserver(activity)
            // Each reported height is sent to Flutter through JumpFlutterUtils under the method
            // name onYouthModeKeyboardHeightChanged.
            observer.onHeightChanged = { height ->
                JumpFlutterUtils.invokeFlutterMethod("onYouthModeKeyboardHeightChanged", height)
            }
            observer.start()
            // Stored only after start() succeeds. If construction or start throws, the field stays
            // null from the earlier stop.
            keyboardHeightObserver = observer
        } catch (e: Exception) {
            Log.e(TAG, "startKeyboardHeightObserver failed: ${e.message}")
        }
    }

    private fun stopKeyboardHeightObserver() {
        try {
            keyboardHeightObserver?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "stopKeyboardHeightObserver failed: ${e.message}")
        }
        // Cleared even when stop() throws, so a failed stop is not retried on the next call.
        keyboardHeightObserver = null
    }

    companion object {

        /**
         * 40 × 60 = 2400 seconds, compared directly against the stored duration, which is counted
         * in seconds.
         */
        private const val DAILY_USE_LIMIT_SECONDS = 40 * 60
        private const val NIGHT_CURFEW_START_HOUR = 22
        /**
         * The curfew wraps past midnight, so it is tested with OR rather than as a single range.
         */
        private const val NIGHT_CURFEW_END_HOUR = 6

        /**
         * Reports "1" when youth mode is off or neither limit applies, "-2" when the daily time
         * limit is reached, and "-1" during the night curfew.
         */
        fun checkYouthModeUsable(callback: (String) -> Unit) {
            if (!SpUtil.getBoolean("youth_mode_enabled", false)) {
                callback("1")
                return
            }

            val activity = FlutterBoost.instance().currentActivity()
            // The Activity's state is captured before the asynchronous Flutter query, and that
            // same snapshot decides later whether a dialog may be shown.
            val canShowDialog = activity != null && !activity.isFinishing && !activity.isDestroyed
            JumpFlutterUtils.getIfYouthModeUseTimeReachLimit { useTimeLimitResult ->
                Log.e("AAAAAAAAAAAAAA", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAcheckYouthModeUsable: "+useTimeLimitResult )
                // Flutter 返回异常时回退到本地 SharedPreferences 判定
                val effectiveResult = if (useTimeLimitResult == "1" || useTimeLimitResult == "0") {
                    useTimeLimitResult
                } else {
                    val locallyReached = isYouthModeTimeLimitReachLocal()
                    Log.w("checkYouthModeUsable", "Flutter time limit returned null → fallback prefs: reached=$locallyReached")
                    if (locallyReached) "1" else "0"
                }
                // With the limit reached, "-2" is passed as the alert's callback. If the alert
                // throws, or no usable Activity exists, "-2" is sent directly instead.
                if (effectiveResult == "1") {
                    if (canShowDialog && activity != null) {
                        activity.runOnUiThread {
                            try {
                                DialogUtils.showYouthModeUseTimeLimitAlert(activity) {
                                    callback("-2")
                                }
                            } catch (e: Exception) {
                                callback("-2")
                            }
                        }
                    } else {
                        callback("-2")
                    }
                    // Returning here means the curfew query is never made once the time limit
                    // applies.
                    return@getIfYouthModeUseTimeReachLimit
                }

                // Asked only after the time-limit answer is "0", so curfew results are nested
                // inside the first callback.
                JumpFlutterUtils.getIfYouthModeInNightCurfew { nightCurfewResult ->
                    // Flutter 返回异常时按本地时间兜底判定 22:00-次日 06:00
                    val effectiveNight = if (nightCurfewResult == "1" || nightCurfewResult == "0") {
                        nightCurfewResult
                    } else {
                        val locallyInCurfew = isInNightCurfewLocal()
                        Log.w("checkYouthModeUsable", "Flutter night curfew returned null → fallback local time: inCurfew=$locallyInCurfew")
                        if (locallyInCurfew) "1" else "0"
                    }
                    // Mirrors the time-limit branch but reports "-1" and shows the night alert
                    // instead.
                    if (effectiveNight == "1") {
                        if (canShowDialog && activity != null) {
                            activity.runOnUiThread {
                                try {
                                    DialogUtils.showYouthModeNightAlert(activity) {
                                        callback("-1")
                                    }

                                } catch (e: Exception) {
                                    callback("-1")
                                }
                            }
                        } else {
                            callback("-1")
                        }
                        return@getIfYouthModeInNightCurfew
                    }

                    // Reached only when both answers are "0", whether from Flutter or from the
                    // local fallbacks.
                    callback("1")
                }
            }
        }

        /**
         * 本地时间兜底：当前小时是否处于 22:00 - 次日 06:00。
         */
        internal fun isInNightCurfewLocal(): Boolean {
            return try {
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                // At hour 23, 23 >= 22 is true; at hour 5, 5 < 6 is true; at hour 6 and up to 21
                // both tests fail, so the result is false.
                hour >= NIGHT_CURFEW_START_HOUR || hour < NIGHT_CURFEW_END_HOUR
            } catch (e: Exception) {
                Log.w("checkYouthModeUsable", "isInNightCurfewLocal failed: ${e.message}")
                false
            }
        }

        /**
         * Flutter 端返回异常时的本地兜底：从 SharedPreferences 读取 youth_mode_duration（JSON）并判定是否达到 40 分钟限额。
         * 无记录、日期解析失败或跨天时返回 false。
         */
        internal fun isYouthModeTimeLimitReachLocal(): Boolean {
            return try {
                val raw = SpUtil.getString("youth_mode_duration")
                if (raw.isNullOrEmpty()) {
                    Log.i("checkYouthModeUsable", "local youth_mode_duration not found → treat as not reached")
                    return false
                }
                // Gson maps the stored JSON onto YouthDurationPersistence. Malformed JSON throws
                // and is caught below as false.
                val persistence = Gson().fromJson(raw, YouthDurationPersistence::class.java)
                val dateStr = persistence.date
                val duration = persistence.duration

                // 解析 date 为 Calendar；解析失败返回 null（语义：无法判定本地日期）
                val dateCal: Calendar? = try {
                    if (dateStr.isNullOrEmpty()) null else {
                        // 将空格替换为 T，统一按 "yyyy-MM-dd'T'HH:mm:ss.SSS" 解析
                        val isoLike = dateStr.replace(" ", "T")
                        // The pattern requires milliseconds, so a stored timestamp without the
                        // ".SSS" part fails to parse and gives null. The parse uses the device's
                        // default time zone.
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                        val parsed = sdf.parse(isoLike)
                        if (parsed == null) null else Calendar.getInstance().apply { time = parsed }
                    }
                } catch (_: Exception) {
                    null
                }

                if (dateCal == null) {
                    Log.w("checkYouthModeUsable", "local duration date unparseable → treat as not reached, raw=$raw")
                    return false
                }

                val today = Calendar.getInstance()
                // Year, month and day are compared in the device's local calendar. A duration
                // saved on any earlier day therefore counts as zero use today.
                val isSameDay = dateCal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                        dateCal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                        dateCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)

                if (!isSameDay) {
                    Log.i("checkYouthModeUsable", "cross-day detected (stored=$dateStr, today=${today.time}) → treat duration as 0")
                    return false
                }

                Log.i("checkYouthModeUsable", "local duration=${duration}s limit=${DAILY_USE_LIMIT_SECONDS}s reached=${duration >= DAILY_USE_LIMIT_SECONDS}")
                // For example, a stored duration of 2400 or more returns true, while 2399 returns
                // false.
                duration >= DAILY_USE_LIMIT_SECONDS
            } catch (e: Exception) {
                Log.w("checkYouthModeUsable", "isYouthModeTimeLimitReachLocal failed: ${e.message}")
                false
            }
        }
    }
}
