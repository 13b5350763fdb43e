/*
 * Relays video download status updates to the fragment's web page. Each update is handled on the
 * UI thread: status "1" shows a centered success toast and dismisses the loading indicator, and
 * "-1" only dismisses it. Every status, including those two, is then serialized with Gson and
 * passed as a single-quoted string to the named JavaScript callback. If no callback name was
 * given, nothing is sent to the page.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import com.google.gson.Gson
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.utils.LoadingUtils
import com.hc.intelli_easy.utils.VideoDownloadUtil
import com.hc.intelli_easy.webview.bean.DownloadVideoStatus

//下载视频的回调
class DownloadVideoCallback(
    private val fragment: WebFragment,
    private val callbackName: String?
) : VideoDownloadUtil.DownloadCallback {

    override fun onDownloadStatus(status: DownloadVideoStatus) {
        // Toasts, the loading dialog and the WebView must be touched on the UI thread;
        // requireActivity throws if the fragment is no longer attached.
        fragment.requireActivity().runOnUiThread {
            if (status.status == "1") {
                HcToast.showCenter(fragment.requireActivity(), "保存成功")
                LoadingUtils.dismiss()
            } else if (status.status == "-1") {
                LoadingUtils.dismiss()
            }
            callbackName?.let { cb ->
                val resp = Gson().toJson(status)
                val js = "$cb('$resp')"
                fragment.binding.webView.evaluateJavascript(js) { _ -> }
            }
        }
    }
}
