/*
 * Three no-argument callbacks for left click, finish-back and loading notifications.
 */
package com.hc.intelli_easy.webview.inter

interface TitleCallBack {

    fun leftClick()

    fun finishBack()

    fun loadingCallback()

}
