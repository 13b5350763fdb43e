/*
 * Contract for the agent tab screen: the presenter loads tag items and builds each tab's URL, and
 * the view receives the resulting list.
 */
package com.hc.intelli_easy.webview.fragment.agent

import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.network.TagItem

interface AgentContract {
    interface View : IView {
        fun onGetTagsListSuccess(tags: List<TagItem>)
    }

    interface Presenter {
        fun getTagsList(onSuccess: ((List<TagItem>) -> Unit)? = null)
        /** [onResult] 回调拼好 tab 的 url（可能带授权码等） */
        fun resolveTabFinalUrl(tag: TagItem, onResult: (String) -> Unit)
    }
}
