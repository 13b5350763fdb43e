/*
 * Connects native Android code with a Flutter module in two ways. A MethodChannel, built lazily on
 * the FlutterBootInit engine, carries calls that expect a reply and direct notices. FlutterBoost
 * opens pages and sends and receives events. Every method that uses the channel first calls
 * initMethodChannel, so the channel is created once the engine exists. Screen-size values sent to
 * Flutter are read from the global context's display metrics at call time. Event listeners are
 * added only once, stay tied to the context that registered them, and are kept in listenerRemovers
 * until that same context unregisters them.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.init.GlobalContext
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.FlutterBoostRouteOptions
import com.idlefish.flutterboost.ListenerRemover

import io.flutter.plugin.common.MethodChannel

/**
 * As a Kotlin object this is a single instance, so the channel, the registration flag and the
 * listener handles are shared by all callers.
 */
object JumpFlutterUtils {
    
    // 与Flutter通信的MethodChannel
    private var methodChannel: MethodChannel? = null
    
    /**
     * 初始化MethodChannel
     */
    private fun initMethodChannel() {
        // If the engine is still null, nothing is stored and a later call tries again; once set,
        // the channel is never rebuilt.
        if (methodChannel == null) {
            val flutterEngine = FlutterBootInit.flutterEngine
            if (flutterEngine != null) {
                val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
                // Calls only reach Dart code listening on a channel with exactly this name on the
                // same engine's messenger.
                methodChannel = MethodChannel(binaryMessenger, "com.hc.module_bridge")
                Log.e("JumpFlutterUtils", "MethodChannel初始化成功")
            }
        }
    }
    
    /**
     * 获取Flutter页面所需参数
     */
    fun getArguments(): Map<String, Any> {
        // Pixel sizes are read fresh on each call and passed through ScreenUtils.pxToDp;
        // openOneLogin and openOneLoginByDialog build the same four keys themselves.
        val screenWidth = GlobalContext.getContext().resources.displayMetrics.widthPixels
        val screenHeight = GlobalContext.getContext().resources.displayMetrics.heightPixels
        
        return hashMapOf<String, Any>().apply {
            put("width", ScreenUtils.pxToDp(screenWidth))
            put("height", ScreenUtils.pxToDp(screenHeight))
            put("safeBottom", ScreenUtils.getSafeAreaBottomHeight())
            put("statusBar", ScreenUtils.getStatusBarHeight())
        }
    }
    
    /**
     * 获取当前是否开启了青少年模式且为夜间宵禁时间
     */
    fun getIfYouthModeInNightCurfew(callback: (String?) -> Unit) {
        try {
            initMethodChannel()
            // invokeMethod returns Unit, so the run block below runs only when methodChannel is
            // null, not when Dart fails. The callback gets the result's toString on success and
            // null on error, on notImplemented, on a missing channel or on an exception, so a Dart
            // null and a failure look the same to the caller.
            methodChannel?.invokeMethod("getIfYouthModeInNightCurfew", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    val resultString = result?.toString()
                    Log.e("JumpFlutterUtils", "getIfYouthModeInNightCurfew result: $resultString")
                    callback(resultString)
                }
                
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e("JumpFlutterUtils", "getIfYouthModeInNightCurfew error: $errorCode - $errorMessage")
                    callback(null)
                }
                
                override fun notImplemented() {
                    Log.e("JumpFlutterUtils", "getIfYouthModeInNightCurfew notImplemented")
                    callback(null)
                }
            }) ?: run {
                Log.e("JumpFlutterUtils", "getIfYouthModeInNightCurfew: MethodChannel未初始化")
                callback(null)
            }
        } catch (e: Exception) {
            Log.e("JumpFlutterUtils", "getIfYouthModeInNightCurfew异常: ${e.message}")
            callback(null)
        }
    }
    
    /**
     * 获取青少年模式使用时间是否达到限制
     */
    fun getIfYouthModeUseTimeReachLimit(callback: (String?) -> Unit) {
        try {
            initMethodChannel()
            // Uses the same pattern as getIfYouthModeInNightCurfew: every failure path, including
            // a missing channel, passes null to the callback.
            methodChannel?.invokeMethod("getIfYouthModeUseTimeReachLimit", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    val resultString = result?.toString()
                    Log.e("JumpFlutterUtils", "getIfYouthModeUseTimeReachLimit result: $resultString")
                    callback(resultString)
                }
                
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e("JumpFlutterUtils", "getIfYouthModeUseTimeReachLimit error: $errorCode - $errorMessage")
                    callback(null)
                }
                
                override fun notImplemented() {
                    Log.e("JumpFlutterUtils", "getIfYouthModeUseTimeReachLimit notImplemented")
                    callback(null)
                }
            }) ?: run {
                Log.e("JumpFlutterUtils", "getIfYouthModeUseTimeReachLimit: MethodChannel未初始化")
                callback(null)
            }
        } catch (e: Exception) {
            Log.e("JumpFlutterUtils", "getIfYouthModeUseTimeReachLimit异常: ${e.message}")
            callback(null)
        }
    }
    
    /**
     * 调用Flutter方法
     */
    fun invokeFlutterMethod(method: String, arguments: Any?) {
        // This is fire and forget with no Result handler. If the channel cannot be created, the
        // call does nothing and logs nothing; only thrown exceptions are logged.
        try {
            initMethodChannel()
            methodChannel?.invokeMethod(method, arguments)
        } catch (e: Exception) {
            Log.e("JumpFlutterUtils", "invokeFlutterMethod($method) 失败: ${e.message}")
        }
    }
    
    /**
     * 打开Flutter页面
     */
    fun jumpFlutterPage(route: String) {
        // The page always opens with an empty argument map, so the sizes from getArguments are not
        // passed here.
        val options = FlutterBoostRouteOptions.Builder()
            .pageName(route)
            .arguments(HashMap<String, Any>())
            .build()

        FlutterBoost.instance().open(options)
    }

    /**
     * 通知Flutter以中秋活动弹窗来源打开一键登陆页面
     */
    fun openOneLoginByDialog() {
        // Goes through a FlutterBoost event rather than the MethodChannel, so it works even when
        // the channel was never created. The "needMidAutumnUrl" flag is "1" here and "0" in
        // openOneLogin.
        val params = hashMapOf<String, Any>().apply {
            put("width", ScreenUtils.pxToDp(GlobalContext.getContext().resources.displayMetrics.widthPixels))
            put("height", ScreenUtils.pxToDp(GlobalContext.getContext().resources.displayMetrics.heightPixels))
            put("safeBottom", ScreenUtils.getSafeAreaBottomHeight())
            put("statusBar", ScreenUtils.getStatusBarHeight())
            put("needMidAutumnUrl", "1")
            put("pageSource", "26中秋活动弹窗")
        }
        FlutterBoost.instance().sendEventToFlutter("oneLogin", params)
    }

    /**
     * 通知Flutter打开一键登陆页面
     */
    fun openOneLogin() {
        // Same payload as openOneLoginByDialog but with "needMidAutumnUrl" set to "0" and no
        // "pageSource" key.
        val params = hashMapOf<String, Any>().apply {
            put("width", ScreenUtils.pxToDp(GlobalContext.getContext().resources.displayMetrics.widthPixels))
            put("height", ScreenUtils.pxToDp(GlobalContext.getContext().resources.displayMetrics.heightPixels))
            put("safeBottom", ScreenUtils.getSafeAreaBottomHeight())
            put("statusBar", ScreenUtils.getStatusBarHeight())
            put("needMidAutumnUrl", "0")
        }
        FlutterBoost.instance().sendEventToFlutter("oneLogin", params)
    }
    
    // Flutter事件监听是否已注册
    private var isListenersRegistered = false
    // The context the listeners use, and the handles that take them back.
    private var listenersContext: Context? = null
    /**
     * Holds one remover per listener added in registerFlutterEventListeners, so unregistering can
     * take each one back.
     */
    private val listenerRemovers = ArrayList<ListenerRemover>()
    
    /**
     * Lint requires callers to guard this with an API 26 (O) check.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun registerFlutterEventListeners(context: Context,function: (()->Unit)? = null) {
        // The guard keeps listeners from being added twice. The context from the first successful
        // call is kept by all four listeners until unregisterFlutterEventListeners is called with
        // it; until then later calls with another context or function are ignored.
        if (isListenersRegistered) return

        // 1. 监听登录状态变化
       listenerRemovers += FlutterBoost.instance().addEventListener("userLoginStatusChanged") { s,hashMap->
           Log.e("AAAAAAAAAAAAAA","registerFlutterEventListeners: 登录状态发生改变")
           // The optional function gets no event data and runs on every login-status event while
           // the listeners stay registered.
           function?.invoke()
       }

        // 2. 显示或隐藏登录相关的loading
        listenerRemovers += FlutterBoost.instance().addEventListener("showLoginLoading") { s,hashMap->
            Log.e("AAAAAAAAAAAAAA","  showLoginLoading  registerFlutterEventListeners: $hashMap")
            // The payload's "show" value chooses between showing the loading with the registering
            // context and dismissing it.
            val show = hashMap["show"] as Boolean
            if (show){
                LoadingUtils.show(context)
            }else{
                LoadingUtils.dismiss()
            }
        }

        // 3. 显示登录相关的toast
        listenerRemovers += FlutterBoost.instance().addEventListener("showLoginToast") { s,hashMap ->
            val msg = hashMap["message"] as String?
            Toast.makeText(context, msg ?: "", Toast.LENGTH_SHORT).show()
        }

        // 4. 隐藏登录相关的loading，需要时打开登录页
        listenerRemovers += FlutterBoost.instance().addEventListener("hideLoginLoading") { s,hashMap ->
            LoadingUtils.dismiss()
            // Only the presence of the "login" key matters; its value is never read. Without it,
            // the event just hides the loading.
            if (!hashMap.containsKey("login")) return@addEventListener
            // A missing "canOneLogin" counts as false. For example, {"login": 1} opens /login with
            // animated=false and canOneLogin=false.
            val canOneLogin = if (hashMap.containsKey("canOneLogin")) hashMap["canOneLogin"] as Boolean else false
            val options = FlutterBoostRouteOptions.Builder()
                .pageName("/login")
                .arguments(hashMapOf("animated" to false, "canOneLogin" to canOneLogin))
                .build()
            FlutterBoost.instance().open(options)
        }

        // The context and flag are set only after all four listeners have been added.
        listenersContext = context
        isListenersRegistered = true
    }

    /** Takes the listeners back when the screen whose context they use is destroyed, so the next screen registers its own. */
    fun unregisterFlutterEventListeners(context: Context) {
        // A different screen being destroyed leaves the listeners in place; only the context that
        // registered them can remove them.
        if (context != listenersContext) return
        listenerRemovers.forEach { it.remove() }
        listenerRemovers.clear()
        listenersContext = null
        isListenersRegistered = false
    }
    
    
    /**
     * 通知Flutter token过期
     */
    fun tokenOutOfDate() {
        try {
            // 优先尝试使用MethodChannel直接调用Flutter方法
            initMethodChannel()
            // The channel is tried first with the argument true and no result handler. The
            // FlutterBoost event is used when the channel is null or the call throws.
            if (methodChannel != null) {
                methodChannel?.invokeMethod("tokenOutOfDate", true)
                Log.e("JumpFlutterUtils", "通过MethodChannel调用tokenOutOfDate成功")
            } else {
                Log.e("JumpFlutterUtils", "MethodChannel未初始化，回退到FlutterBoost事件")
                val params = hashMapOf<String, Any>().apply {
                    put("tokenOutOfDate", true)
                }
                // The fallback event carries the same flag inside a map under the key
                // "tokenOutOfDate".
                FlutterBoost.instance().sendEventToFlutter("tokenOutOfDate", params)
            }
        } catch (e: Exception) {
            Log.e("JumpFlutterUtils", "通过MethodChannel调用tokenOutOfDate失败，回退到FlutterBoost事件: ${e.message}")
            // 如果MethodChannel失败，回退到FlutterBoost事件
            val params = hashMapOf<String, Any>().apply {
                put("tokenOutOfDate", true)
            }
            FlutterBoost.instance().sendEventToFlutter("tokenOutOfDate", params)
        }
    }
}
