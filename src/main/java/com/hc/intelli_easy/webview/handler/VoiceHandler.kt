/*
 * Connects speech transcription to JavaScript in a MyBridgeWebView. startVoiceInput records the
 * page's start callback name and starts SpeechTranscriberUtil recording; endVoiceInput records the
 * end callback name and stops it; cancelVoiceInput clears that name so no text is delivered.
 * Transcriber events are moved to the UI thread and passed to the named page functions as Gson
 * JSON inside a single-quoted string argument. init and release hand off to the same transcriber
 * instance.
 */
package com.hc.intelli_easy.webview.handler

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import com.google.gson.Gson
import com.hc.intelli_easy.R
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.utils.SpeechTranscriberUtil
import com.hc.intelli_easy.webview.bean.VoiceToString
import com.hc.intelli_easy.webview.bean.VoiceToStringError
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 语音输入处理器
 * 负责处理录音相关的业务逻辑
 */
class VoiceHandler(private val activity: Activity, private val webView: MyBridgeWebView) {

    /**
     * These hold names of page JavaScript functions: the start name receives recording errors and
     * the end name receives the final text, and null stops delivery.
     */
    private var startVoiceCallbackName: String? = ""
    private var endVoiceInputCallbackName: String? = ""
    /**
     * Created on first use from the activity through getInstance, so init, start, stop and release
     * all act on that one instance.
     */
    private val speechTranscriber: SpeechTranscriberUtil by lazy {
        SpeechTranscriberUtil.getInstance(activity)
    }

    /**
     * 判断是否为可通知错误
     */
    private fun isCanError(canError: Int): Boolean {
        // Only these error codes are passed on to the page, as a "-3" start failure; every other
        // code from the transcriber is dropped.
        return (
                canError == 140008
                        || canError == 240040
                        || canError == 240063
                        || canError == 240070
                        || canError == 999999)
    }

    /**
     * 开始录音转文字
     */
    @RequiresApi(Build.VERSION_CODES.M)
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    private fun startVoiceToStringInternal() {
        speechTranscriber.startRecording(object : SpeechTranscriberUtil.SpeechTranscriberCallback {
            override fun onError(errorCode: Int, errorMessage: String) {
                // evaluateJavascript must be called on the UI thread, so each delivery to the page
                // is posted there with runOnUiThread.
                activity.runOnUiThread {
                    if (isCanError(errorCode)) {
                        startVoiceCallbackName?.let { callback ->
                            val text = GlobalContext.getContext().getString(R.string.start_recording_failed)
                            val errorJson = Gson().toJson(VoiceToStringError("-3", text))
                            // The JSON is wrapped in single quotes, so the page function receives
                            // one string argument that it must parse.
                            val javascript = "$callback('$errorJson')"
                            webView.evaluateJavascript(javascript) {}
                        }
                    }
                }
            }

            override fun onTextResult(text: String) {
                // Joins letters spoken apart into "PPT": case-insensitive, with whitespace between
                // the letters and no letter directly before or after, so "open p p t now" becomes
                // "open PPT now" while "p p tx" stays unchanged.
                val speechText = text.replace(Regex("(?<![a-zA-Z])p\\s+p\\s+t(?![a-zA-Z])", RegexOption.IGNORE_CASE), "PPT")
                activity.runOnUiThread {
                    // Text is delivered only to the end callback name set by endVoiceInput; a null
                    // name, as left by cancelVoiceInput, discards it.
                    endVoiceInputCallbackName?.let { callback ->
                        val data = VoiceToString(speechText)
                        val ppt = Gson().toJson(data)
                        val javascript = "$callback('$ppt')"
                        webView.evaluateJavascript(javascript) {}
                    }
                }
            }

            // Start and completion events are not passed on to the page.
            override fun onStart() {}

            override fun onComplete() {}
        })
    }

    /**
     * 停止录音转文字
     */
    private fun stopRecording() {
        speechTranscriber.stopRecording()
    }

    /**
     * 取消语音输入
     */
    fun cancelVoiceInput(callbackName: String) {
        // The text of a cancelled input goes to no page callback
        endVoiceInputCallbackName = null
        stopRecording()
        // The cancel callback is called with no arguments once stopping has been requested,
        // whether or not any text was produced.
        val javascript = "$callbackName()"
        webView.evaluateJavascript(javascript) {}
    }

    /**
     * 结束语音输入
     */
    fun endVoiceInput(endVoiceInputCallbackName: String?) {
        // The name is stored before stopping, so a result produced by the stop goes to this
        // callback.
        this.endVoiceInputCallbackName = endVoiceInputCallbackName
        stopRecording()
    }

    /**
     * 初始化语音处理器
     */
    fun init() {
        speechTranscriber.init()
    }

    /**
     * 释放资源
     */
    fun release() {
        speechTranscriber.release()
    }

    fun callbackError(callbackName: String, code: String, message: String) {
        // Sends an error JSON to any named callback; unlike the transcriber path it does not
        // switch to the UI thread, so callers must already be on it.
        webView.evaluateJavascript("$callbackName('${Gson().toJson(VoiceToStringError(code, message))}')") {}
    }

    /**
     * 开始语音输入
     */
    fun startVoiceInput(startVoiceCallbackName: String?) {
        // The name is stored before recording starts so that an early error can reach it; a null
        // name silences start errors.
        this.startVoiceCallbackName = startVoiceCallbackName
        startVoiceToStringInternal()
    }
}
