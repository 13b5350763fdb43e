/*
 * Declares empty title view and presenter contracts; the view extends IView.
 */
package com.hc.intelli_easy.webview.fragment.title

import com.hc.commonlibrary.base.IView

interface TitleContract {

    interface View : IView

    interface Presenter
}
