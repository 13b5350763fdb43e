/*
 * Reports that a page finished, with a success flag, or failed.
 */
package com.hc.intelli_easy.webview.inter

interface WebViewFragmentBack {

    fun pageFinish(isSuccess: Boolean)

    fun pageError()

}
