/*
 * Connects the Flutter method channel "com.hc.module_bridge" to native Android features. Attaching
 * registers this plugin as the channel's handler, keeps the application context, and reflectively
 * creates ModuleBridgeCallbackImpl and finds its onMethodCall(MethodCall, Result). Each incoming
 * call goes to that method first, and the plugin stops if it returns true. Otherwise the plugin
 * answers getDeviceId, getPlatformVersion or saveToAlbum itself and replies notImplemented to any
 * other name. Detaching unregisters the handler and drops both reflective references.
 */
package com.hc.module_bridge

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.hc.intelli_easy.utils.ModuleBridgeCallbackImpl

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File

class ModuleBridgePlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel
  private lateinit var context: Context

  /**
   * Set together with callbackMethod during attach; while either is null, every call goes straight
   * to the built-in methods.
   */
  private var callbackHandler: Any? = null
  private var callbackMethod: java.lang.reflect.Method? = null
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.hc.module_bridge")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext

    try {
      val callbackClass = ModuleBridgeCallbackImpl::class.java
      callbackHandler = callbackClass.newInstance()
      callbackMethod = callbackClass.getMethod("onMethodCall", MethodCall::class.java, Result::class.java)
    } catch (e: Exception) {

    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    callbackHandler = null
    callbackMethod = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // The app-side callback gets the first chance to handle the call
    if (callbackHandler != null && callbackMethod != null) {
      try {
        // An exception from invoke or from the Boolean cast lands in the catch, so the call falls
        // through to the built-in methods.
        val handled = callbackMethod!!.invoke(callbackHandler, call, result) as Boolean
        if (handled) {
          return
        }
      } catch (e: Exception) {
      }
    }

    if (call.method == "getDeviceId") {
      // Replies with an empty string when ANDROID_ID is null.
      result.success(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
    }
    else if(call.method =="getPlatformVersion"){
      result.success(getAndroidVersion())
    }else if(call.method=="saveToAlbum"){
      val filePath=call.argument<String>("filePath")
      // A missing or empty filePath gets "0", the same reply as a file that does not exist.
      if(filePath==null || filePath.isEmpty()){
        result.success("0")
      }else{
        saveToMediaStore(filePath,result)
      }
    }
    else {
      result.notImplemented()
    }
  }


  private fun getAndroidVersion():String{
    // For example, a RELEASE of "13" gives "Android 13".
    return "Android ${android.os.Build.VERSION.RELEASE}"
  }

  /**
   * 扫描已有文件加入媒体库：完成后返回 "1"，文件不存在返回 "0"
   */
  private fun saveToMediaStore(filePath: String, result: Result) {
    val file = File(filePath)
    if (!file.exists()) {
      result.success("0")
      return
    }

    // The scan completes asynchronously, and its callback runs off the main thread. The reply is
    // posted to the main looper because Flutter expects results on the platform thread. It sends
    // "1" without checking the uri.
    MediaScannerConnection.scanFile(
      context,
      arrayOf(filePath),
      null
    ) { path, uri ->
      Handler(Looper.getMainLooper()).post { result.success("1") }
    }
  }
}
