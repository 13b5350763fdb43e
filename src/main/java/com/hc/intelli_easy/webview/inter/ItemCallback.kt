/*
 * Single no-argument click callback for an item to implement.
 */
package com.hc.intelli_easy.webview.inter

interface ItemCallback {

    fun onClick()

}
