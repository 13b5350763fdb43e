/*
 * Runs the side drawer that lists chat sessions, opens a session in the web activity, and renames
 * or deletes sessions one at a time or in batches. Data flows through the presenter: openDrawer
 * and initView request the session and agent config lists, and the presenter returns results
 * through the View callbacks, which rebuild the adapter or refresh the list again. The long-press
 * popup records the pressed session in shared fields that the delete, rename and batch-select
 * actions read later. The first visible session id is saved to SpUtil before leaving the list and
 * used to scroll back when the list is rebuilt.
 */
package com.hc.intelli_easy.webview.fragment

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseFragment
import com.hc.intelli_easy.databinding.FragmentDrawerBinding
import com.hc.intelli_easy.network.AgentConfigItem
import com.hc.intelli_easy.network.SessionItem
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.webview.activity.MyWebActivity
import com.hc.intelli_easy.webview.adapter.ChatAdapter
import com.hc.intelli_easy.webview.bean.OpenNewWeb

/**
 * @Description:对话抽屉
 */
class DrawerFragment : BaseFragment<FragmentDrawerBinding, DrawerContract.View, DrawerPresenter>(), DrawerContract.View {
    /**
     * Adapter position of the last long-pressed row; -1 means no row has been long-pressed, so
     * batch mode starts with nothing preselected.
     */
    private var currentSessionPosition = -1
    /**
     * Set on long-press and read later by the popup actions and by onDeleteSessionSuccess to clear
     * the saved scroll anchor.
     */
    var currentSessionItem: SessionItem? = null
    private var popupWindow: PopupWindow? = null
    private var deleteButton: TextView? = null
    internal lateinit var chatAdapter: ChatAdapter
    /**
     * Cached agent configs used to map an agentCode to a display title; null until a load succeeds
     * and reset to null on error, which makes item clicks fetch again.
     */
    private var agentConfigList: List<AgentConfigItem>? = null
    override val presenter: DrawerPresenter by lazy { DrawerPresenter() }

    // 获取父Activity
    private fun getMyWebActivity(): MyWebActivity? {
        // Returns null when the host is not MyWebActivity, which turns every drawer and navigation
        // call below into a no-op.
        return activity as? MyWebActivity
    }


    /**
     * 批量删除
     */
    private fun initBatchDeleteBar() {
        deleteButton = binding.deleteButton
        val cancelButton = binding.cancelButton

        // 取消按钮点击事件
        cancelButton.setOnClickListener {
            chatAdapter.setSelectionMode(false)
            binding.batchDeleteBar.visibility = View.GONE
        }

        // 删除按钮点击事件
        deleteButton?.setOnClickListener {
            // The selected items are adapter positions into the mixed list, so header strings are
            // skipped and only SessionItem ids are collected for the request.
            DialogUtils.showConfirmDeleteDialog(requireContext(), onConfirm = {
                val selectedItems = chatAdapter.getSelectedItems()
                val sessionIds = mutableListOf<String>()

                // 从adapter中获取选中的会话ID
                selectedItems.forEach { position ->
                    val item = chatAdapter.chatList[position]
                    if (item is SessionItem) {
                        sessionIds.add(item.sessionId)
                    }
                }

                presenter?.batchDeleteSessions(sessionIds)
            }, {})
        }
    }


    override fun errorCloseDrawer() {
        getMyWebActivity()?.closeDrawer()
    }

    override fun initData() {
        // 1. 初始化数据
        chatAdapter = ChatAdapter(mutableListOf(), requireContext())
        // 2. 设置点击监听
        chatAdapter.setOnItemClickListener(object : ChatAdapter.OnItemClickListener {
            override fun onItemCheckedChange(position: Int, isSelected: Boolean) {
                updateDeleteButtonText()
            }

            override fun onItemClick(position: Int, chatItem: SessionItem) {
                // The top row is saved before the drawer closes so that the next showSessionList
                // can scroll back to it.
                saveTopVisibleSessionId()
                getMyWebActivity()?.closeDrawer()

                val agentCode = chatItem.agentCode
                // Without a cached config list, the click waits for a fresh fetch before
                // navigating; otherwise it looks up the name at once. An unmatched code gives a
                // null title.
                if (agentConfigList.isNullOrEmpty()) {
                    presenter?.getAgentConfigList { configList ->
                        val agentName = configList.find { it.code == agentCode }?.name
                        itemClickData(agentName, chatItem)
                    }
                } else {
                    val agentName = agentConfigList?.find { it.code == agentCode }?.name
                    itemClickData(agentName, chatItem)
                }
            }

            override fun onItemLongClick(position: Int, chatItem: SessionItem): Boolean {
                currentSessionItem = chatItem
                currentSessionPosition = position
                // RecyclerView children are only the laid-out rows, so the adapter position is
                // shifted by the first visible position to get the child index; e.g. position 7
                // with first visible 5 gives child 2. If no child is found, no popup is shown.
                val itemView = binding.chatRecyclerView.getChildAt(position - (binding.chatRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
                val anchorView = itemView
                if (anchorView != null) {
                    showPopupWindow(anchorView)
                }
                return true
            }
        })

        // 3. 设置适配器
        binding.chatRecyclerView.adapter = chatAdapter
    }


    internal fun itemClickData(agentName: String?, item: SessionItem) {
        // Picks the URL by session shape: with no link, it builds the URL from sessionId; with a
        // link but no client id, it also uses sessionId; with both, it requests an auth code for
        // the link first.
        when {
            item.link.isNullOrEmpty() -> {
                // agentCode和sessionId都不为空且为通用智能体时，附带历史会话参数
                if (!item.agentCode.isNullOrEmpty() && !item.sessionId.isNullOrEmpty() && "general" == item.agentCode) {
                    val queryParams = "&sessionId=${item.sessionId}&history=1&zhiyi_last_session_id=${item.lastSessionId}"
                    getMyWebActivity()?.let {
                        MyWebActivity.navigateToWebViewActivity(it, OpenNewWeb(
                            webUrl = presenter.getLinkUrl(item.sessionId) + queryParams,
                            title = agentName,
                            tips = "内容由AI生成，仅供参考",
                            type = "1"))
                    }
                } else {
                    getMyWebActivity()?.let {
                        MyWebActivity.navigateToWebViewActivity(it, OpenNewWeb(
                            webUrl = presenter.getLinkUrl(item.sessionId),
                            title = agentName,
                            tips = "内容由AI生成，仅供参考",
                            type = "2"))
                    }
                }
            }
            item.userCenterClientId.isNullOrEmpty() -> {
                getMyWebActivity()?.let {
                    MyWebActivity.navigateToWebViewActivity(it, OpenNewWeb(
                        webUrl = presenter.getLinkUrl(item.sessionId),
                        title = agentName,
                        tips = "内容由AI生成，仅供参考",
                        type = "1"))
                }
            }
            else -> {
                // 获取授权码
                presenter.getAuthorizeCode(item.link, item.userCenterClientId) { authCode ->
                    val finalUrl = presenter.buildUrlWithAuthCode(item.link, authCode) ?: item.link
                    getMyWebActivity()?.let {
                        MyWebActivity.navigateToWebViewActivity(it, OpenNewWeb(
                            webUrl = finalUrl,
                            title = agentName,
                            tips = "内容由AI生成，仅供参考",
                            type = "2"))
                    }
                }
            }
        }
    }

    private fun getLastTopSessionId(): String? = SpUtil.getString("last_top_session_id")

    /**
     * Stores the id only when the first visible position is a real index within the list and that
     * row is a session, not a group header.
     */
    private fun saveTopVisibleSessionId() {
        val layoutManager = binding.chatRecyclerView.layoutManager as LinearLayoutManager
        val topView = layoutManager.findFirstVisibleItemPosition()
        if (topView != RecyclerView.NO_POSITION && topView < chatAdapter.chatList.size) {
            val topItem = chatAdapter.chatList[topView]
            // 只保存SessionItem类型的ID
            if (topItem is SessionItem) {
                setLastTopSessionId(topItem.sessionId)
            }
        }
    }

    private fun setLastTopSessionId(sessionId: String?) {
        // A null id is stored as an empty string, so the key is overwritten rather than removed.
        SpUtil.putString("last_top_session_id", sessionId ?: "")
    }

    override fun initView() {
        // 初始化RecyclerView
        binding.chatRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        // 点击事件
        binding.newChatBtn.setOnClickListener {
            getMyWebActivity()?.openNewChat()
            getMyWebActivity()?.closeDrawer()
        }
        binding.personalMaterialLayout.setOnClickListener {
            JumpFlutterUtils.jumpFlutterPage("/myFile")
        }
        binding.settingsRl.setOnClickListener {
            JumpFlutterUtils.jumpFlutterPage("/personal_info")
        }
        // 点击事件拦截，防止穿透
        binding.emptyView.setOnClickListener {}
        binding.frameClick.setOnClickListener {}
        // The list is loaded once here, and openDrawer reloads it each time the drawer is shown.
        presenter?.getSessionList()
        initBatchDeleteBar()
    }

    /**
     * 显示抽屉
     */
    fun openDrawer() {
        presenter?.getSessionList()
        presenter?.getAgentConfigList()
        // The name is only written when present, so a missing user record leaves the previous
        // text.
        val nickName = SpUtil.getUserData()?.nickname
        nickName?.let { binding.usernameTv.text = it }
    }

    private fun showPopupWindow(anchorView: android.view.View) {

        val popupView = LayoutInflater.from(requireContext()).inflate(R.layout.popup_menu, null)

        // ✅ 设置菜单宽度（200dp）
        val popupWidth = (200 * resources.displayMetrics.density).toInt() // 转成像素
        popupWindow = PopupWindow(
            popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true
        )

        // 设置动画
        popupWindow?.animationStyle = R.style.PopupAnimation
        // 设置阴影背景
        popupWindow?.elevation = 12f

        // 删除文本
        popupView.findViewById<LinearLayout>(R.id.deleteOption).setOnClickListener {
            DialogUtils.showConfirmDeleteDialog(requireContext(), onConfirm = {
                currentSessionItem?.let {
                    presenter?.deleteSession(it.sessionId)
                }
            }, {})
            popupWindow?.dismiss()
        }

        // 批量删除文本
        popupView.findViewById<LinearLayout>(R.id.batchDeleteOption).setOnClickListener {
            // 进入选择模式
            chatAdapter.setSelectionMode(true)
            // 默认选中当前长按的item
            if (currentSessionPosition != -1) {
                // Preselects the long-pressed row so that batch mode starts with it checked.
                chatAdapter.toggleItemSelection(currentSessionPosition)
            }
            // 显示底部操作栏
            binding.batchDeleteBar.visibility = View.VISIBLE
            // 更新删除按钮文本
            updateDeleteButtonText()
            popupWindow?.dismiss()
        }

        // 修改标题
        popupView.findViewById<LinearLayout>(R.id.editTitleOption).setOnClickListener {
            currentSessionItem?.let { item ->
                // 显示修改标题对话框
                DialogUtils.showEditTitleDialog(
                    context = requireContext(), currentTitle = item.title, onSave = { newTitle ->
                        if (newTitle.isNotEmpty()) {
                            // 调用修改标题接口
                            presenter?.updateSessionTitle(item.sessionId, newTitle)
                        }
                    }, onCancel = { /* 取消操作 */ })
            }
            popupWindow?.dismiss()
        }

        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)
        val anchorX = location[0]
        val anchorY = location[1]
        val anchorHeight = anchorView.height

        // Measuring with UNSPECIFIED gives the popup's natural height before it is shown, which
        // the placement below needs.
        popupView.measure(
            android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED
        )
        val popupHeight = popupView.measuredHeight

        val screenHeight = resources.displayMetrics.heightPixels
        // Space below is what remains under the anchor's bottom edge; e.g. a 2000px screen with
        // the anchor at y=1700 and 150px tall leaves 150px.
        val bottomSpace = screenHeight - anchorY - anchorHeight
        val topSpace = anchorY

        when {
            bottomSpace > popupHeight -> {
                popupWindow?.showAsDropDown(
                    anchorView, 0, (10), Gravity.START
                )
            }

            // Shown above the anchor: the y offset is taken from the anchor's bottom, so
            // subtracting its height, the popup height and 10 puts the popup's bottom 10px above
            // the anchor's top. With a 300px popup and the numbers above, 150 < 300 falls through
            // to here and the offset is -460.
            topSpace > popupHeight -> {
                popupWindow?.showAsDropDown(
                    anchorView, 0, -anchorHeight - popupHeight - (10), Gravity.START
                )
            }

            else -> {
                // When neither side fits, the popup is pinned 100px above the screen bottom at the
                // anchor's x.
                popupWindow?.showAtLocation(
                    anchorView, Gravity.BOTTOM or Gravity.START, anchorX, (100)
                )
            }
        }
    }

    override fun onGetAgentConfigListSuccess(agentConfigList: List<AgentConfigItem>) {
        this.agentConfigList = agentConfigList
    }

    override fun onGetAgentConfigListError(error: String) {
        agentConfigList = null
    }

    // 更新删除按钮文本
    private fun updateDeleteButtonText() {
        val selectedCount = chatAdapter.getSelectedItems().size
        // The text shows the current count over a fixed 50, and the button is disabled while
        // nothing is selected.
        deleteButton?.text = "删除 $selectedCount/50"
        deleteButton?.isEnabled = selectedCount > 0
    }

    override fun onStop() {
        super.onStop()
        // Leaving the foreground always collapses the drawer, so it is closed when the user
        // returns.
        getMyWebActivity()?.closeDrawer()
    }

    override fun showSessionList(recentSessions: MutableList<SessionItem>, historySessions: MutableList<SessionItem>) {
        // The list mixes String group headers with SessionItem rows, which is why other code
        // type-checks each entry; e.g. two recent sessions and no history give [header, s1, s2].
        val chatList = mutableListOf<Any>()

        // 添加最近一周分组
        if (recentSessions.isNotEmpty()) {
            chatList.add("最近一周")
            chatList.addAll(recentSessions)
        }

        // 添加历史对话分组
        if (historySessions.isNotEmpty()) {
            chatList.add("历史对话")
            chatList.addAll(historySessions)
        }

        // 更新 adapter
        chatAdapter.let {
            it.chatList.clear()
            it.chatList.addAll(chatList)
            // A full rebind is used because the whole list is replaced.
            it.notifyDataSetChanged()

            // 显示/隐藏空视图
            if (chatList.isEmpty()) {
                binding.emptyView.visibility = View.VISIBLE
                binding.chatRecyclerView.visibility = View.GONE
            } else {
                binding.emptyView.visibility = View.GONE
                binding.chatRecyclerView.visibility = View.VISIBLE
            }

            // 定位到上次浏览位置
            val lastTopSessionId = getLastTopSessionId()
            if (lastTopSessionId != null) {
                val index = chatList.indexOfFirst { it is SessionItem && it.sessionId == lastTopSessionId }
                if (index != -1) {
                    // The scroll is posted so that it runs after the new data has been laid out;
                    // scrolling before layout could target stale rows.
                    binding.chatRecyclerView.post {
                        (binding.chatRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
                    }
                }
            }
        }
    }

    override fun onDeleteSessionSuccess() {
        // 删除的会话ID和之前保存的ID一致时，把之前保存的ID清空
        currentSessionItem?.let {
            // The saved scroll anchor is cleared if it points at the deleted session, which
            // currentSessionItem still holds from the long-press.
            if (it.sessionId == getLastTopSessionId()) {
                setLastTopSessionId(null)
            }
        }
        // 刷新列表
        presenter?.getSessionList()
        HcToast.showCenter(getMyWebActivity(), "删除成功")
    }

    override fun onDeleteSessionError(error: String) {}

    override fun onBatchDeleteSessionsSuccess(deletedSessionIds : MutableList<String>) {
        // 删除的会话ID包含之前保存的ID时，把之前保存的ID清空
        if (deletedSessionIds.contains(getLastTopSessionId())) {
            setLastTopSessionId(null)
        }
        // 退出选择模式
        chatAdapter.setSelectionMode(false)
        binding.batchDeleteBar.visibility = View.GONE
        // 刷新列表
        presenter?.getSessionList()
    }

    override fun onBatchDeleteSessionsError(error: String) {}

    override fun onUpdateSessionTitleSuccess(sessionId: String, title: String) {
        // 刷新会话列表
        presenter?.getSessionList()
        // The list is reloaded from the presenter rather than patched locally, so the new title
        // comes from the server data.
        HcToast.showCenter(getMyWebActivity(), "修改成功")
    }

    override fun onUpdateSessionTitleError(error: String) {}
}
