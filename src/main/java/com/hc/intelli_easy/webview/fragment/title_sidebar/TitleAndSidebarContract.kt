/*
 * Groups a view role, which only extends IView, and a presenter role that declares nothing.
 */
package com.hc.intelli_easy.webview.fragment.title_sidebar

import com.hc.commonlibrary.base.IView

interface TitleAndSidebarContract {

    interface View : IView

    interface Presenter
}
