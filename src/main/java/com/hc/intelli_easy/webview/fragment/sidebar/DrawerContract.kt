package com.hc.intelli_easy.webview.fragment.sidebar

import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.network.AgentConfigItem
import com.hc.intelli_easy.network.SessionItem

/**
 * @description 侧边栏抽屉视图契约
 */
interface DrawerContract {

    /**
     * The presenter reports results here. Each operation has a success and an error callback, and
     * the error callbacks carry only a message. Batch delete and title update echo back the
     * affected ids and the new title.
     */
    interface View: IView {
        /**
         * 展示会话列表
         * @param todayList 今天的会话列表
         * @param monthList 较早的会话列表
         */
        fun showSessionList(todayList: List<SessionItem>, monthList: List<SessionItem>)

        /**
         * 删除会话成功
         */
        fun onDeleteSessionSuccess()

        /**
         * 删除会话失败
         */
        fun onDeleteSessionError(msg: String)

        /**
         * 批量删除会话成功
         */
        fun onBatchDeleteSessionsSuccess(sessionIds: List<String>)

        /**
         * 批量删除会话失败
         */
        fun onBatchDeleteSessionsError(msg: String)

        /**
         * 更新会话标题成功
         */
        fun onUpdateSessionTitleSuccess(sessionId: String, newTitle: String)

        /**
         * 更新会话标题失败
         */
        fun onUpdateSessionTitleError(msg: String)

        /**
         * 加载更多历史会话成功
         * @param sessions 新加载的历史会话列表
         * @param hasMore 是否还有更多数据
         */
        fun onLoadMoreHistorySessions(sessions: List<SessionItem>, hasMore: Boolean)

        /**
         * 加载更多历史会话失败
         */
        fun onLoadMoreHistoryError(msg: String)

        /**
         * 关闭抽屉
         */
        fun errorCloseDrawer()

        /**
         * 获取智能体配置列表成功
         * @param configs 智能体配置列表
         */
        fun onGetAgentConfigListSuccess(configs: List<AgentConfigItem>)

        /**
         * 获取智能体配置列表失败
         */
        fun onGetAgentConfigListError(msg: String)
    }

    /**
     * Every call returns Unit, so results come back through View or the optional onSuccess.
     * Implementations inherit the null default and cannot restate it.
     */
    interface Presenter {
        /**
         * 获取会话列表
         */
        fun getSessionList()

        /**
         * 删除会话
         * @param sessionId 会话ID
         */
        fun deleteSession(sessionId: String)

        /**
         * 批量删除会话
         * @param sessionIds 会话ID列表
         */
        fun batchDeleteSessions(sessionIds: List<String>)

        /**
         * 修改会话标题
         * @param sessionId 会话ID
         * @param title 新标题
         */
        fun updateSessionTitle(sessionId: String, title: String)

        /**
         * 加载下一页历史会话
         */
        fun loadMoreHistorySessions()

        /**
         * 获取智能体配置列表
         * @param onSuccess 成功回调，返回智能体配置列表
         */
        fun getAgentConfigList(
            onSuccess: ((List<AgentConfigItem>) -> Unit)? = null
        )
    }
}
