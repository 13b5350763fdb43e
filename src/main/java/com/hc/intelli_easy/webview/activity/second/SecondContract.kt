/*
 * Declares the view and presenter roles for the second page, both without members.
 */
package com.hc.intelli_easy.webview.activity.second

import com.hc.commonlibrary.base.IView

interface SecondContract {
    interface View : IView

    interface Presenter
}
