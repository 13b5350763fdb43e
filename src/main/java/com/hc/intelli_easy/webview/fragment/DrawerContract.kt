/*
 * Defines the contract between the drawer's session-list view and its presenter: the presenter
 * issues requests to list, delete, rename and batch-delete sessions or fetch agent configs, and
 * results come back through the View's success and error callbacks.
 */
package com.hc.intelli_easy.webview.fragment

import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.network.AgentConfigItem
import com.hc.intelli_easy.network.SessionItem

/**
 * 抽屉侧边栏 Contract
 */
interface DrawerContract {
    interface View : IView {
        /**
         * Both session lists arrive in a single call, so the view updates them together.
         */
        fun showSessionList(sessions: List<SessionItem>,extraSessions: List<SessionItem>)
        fun onDeleteSessionSuccess()
        fun onDeleteSessionError(message: String)
        fun onUpdateSessionTitleSuccess(sessionId: String, title: String)
        fun onUpdateSessionTitleError(message: String)
        fun onGetAgentConfigListSuccess(configs: List<AgentConfigItem>)
        fun onGetAgentConfigListError(message: String)
        fun onBatchDeleteSessionsSuccess(sessionIds: List<String>)
        fun onBatchDeleteSessionsError(message: String)
        fun errorCloseDrawer()
    }

    interface Presenter {
        fun getSessionList()

        fun deleteSession(sessionId: String)

        fun updateSessionTitle(sessionId: String, newTitle: String)

        /**
         * The optional callback defaults to null, so callers may omit it.
         */
        fun getAgentConfigList(onComplete: ((List<AgentConfigItem>) -> Unit)? = null)

        fun batchDeleteSessions(sessionIds: List<String>)
    }
}
