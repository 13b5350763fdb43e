/*
 * Binds BasePresenter to the contract's view type and adds no behaviour of its own.
 */
package com.hc.intelli_easy.webview.fragment.title_sidebar

import com.hc.intelli_easy.base.BasePresenter

class TitleAndSidebarPresenter : BasePresenter<TitleAndSidebarContract.View>(), TitleAndSidebarContract.Presenter
