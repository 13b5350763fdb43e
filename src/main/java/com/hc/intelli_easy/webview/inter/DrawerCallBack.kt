/*
 * Single callback through which an implementer is asked to close a drawer.
 */
package com.hc.intelli_easy.webview.inter

interface DrawerCallBack {
    /**
     * 关闭抽屉
     */
    fun closeDrawer()

}
