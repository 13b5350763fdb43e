/*
 * A callable object that forwards each invocation to VideoDownloadUtil.cancelAllDownloads.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import com.hc.intelli_easy.utils.VideoDownloadUtil

internal object CancelAllDownloads : () -> Unit {
    override fun invoke() {
        VideoDownloadUtil.cancelAllDownloads()
    }

}
