/*
 * Function object that calls VideoDownloadUtil.cancelAllDownloads each time it is invoked.
 */
package com.hc.intelli_easy.utils

import kotlin.Unit

object CancelAllDownloadsAction : Function0<Unit> {
    override fun invoke() {
        VideoDownloadUtil.cancelAllDownloads()
    }
}
