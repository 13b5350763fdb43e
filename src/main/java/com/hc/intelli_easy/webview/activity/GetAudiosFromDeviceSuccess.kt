/*
 * Sends the device's audio recordings to the web page as code "0" with a recordList. Each entry
 * holds a session id and a file size, both converted to strings.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.RecordFileInfo
import com.zalneto.utils.model.SyncFileInfo

internal class GetAudiosFromDeviceSuccess(
    private val callbackName: String?,
    private val activity: MyWebActivity
) : (List<SyncFileInfo>) -> Unit {
    override fun invoke(audios: List<SyncFileInfo>) {
        if (audios.isNotEmpty()) {
            val recordList = audios.map {
                RecordFileInfo(
                    it.fileInfo.sessionId.toString(),
                    it.fileInfo.fileSize.toString()
                )
            }
            // The Gson array is spliced into a hand-built envelope, giving
            // {"code":"0","data":{"recordList":[...]}} as the quoted argument.
            val js = "$callbackName('{\"code\":\"0\",\"data\":{\"recordList\":${Gson().toJson(recordList)}}}')"
            activity.binding.webView.evaluateJavascript(js) { }
        } else {
            // An empty input sends the same envelope with an empty array, so the page always
            // receives code "0".
            val js = """$callbackName('{"code":"0","data":{"recordList":[]}}')"""
            activity.binding.webView.evaluateJavascript(js) { }
        }
    }
}
