package com.hc.intelli_easy.utils

/**
 * Whether the H5 page has started the recorder SDK (initSdk) in this process.
 */
object LuYinSdkInit {
    var isSdkInit: Boolean = false
}
