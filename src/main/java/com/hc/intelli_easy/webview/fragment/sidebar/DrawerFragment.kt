/*
 * Shows a sidebar list of chat sessions, split into a recent-week section and a history section,
 * and opens the tapped session in a web page. The adapter list mixes header strings with
 * SessionItem rows, so adapter positions index both kinds. Tapping a row resolves the agent name
 * from a cached agent config list, or fetches it first, and then routes the page through an
 * EventBus post or SecondWebActivity. Long-pressing a row opens a popup menu for single delete,
 * batch selection or title editing. The success callbacks for these reload the list through
 * presenter.getSessionList, and scrolling near the end asks the presenter for more history rows,
 * which are inserted after the last session.
 */
package com.hc.intelli_easy.webview.fragment.sidebar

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
import com.hc.intelli_easy.utils.sensors.TrackManager
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.adapter.ChatAdapter
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.inter.DrawerCallBack

import org.greenrobot.eventbus.EventBus

class DrawerFragment : BaseFragment<FragmentDrawerBinding, DrawerContract.View, DrawerPresenter>(),
    DrawerContract.View {

    override val presenter: DrawerPresenter by lazy { DrawerPresenter() }
    private var drawerCallBack: DrawerCallBack? = null

    /**
     * Assigned in initData. Its chatList holds both header strings and SessionItem objects.
     */
    private lateinit var chatAdapter: ChatAdapter
    private var popupWindow: PopupWindow? = null
    /**
     * Set by onItemLongClick and read by the popup menu options. -1 means no row has been
     * long-pressed yet.
     */
    private var currentSessionItem: SessionItem? = null
    private var currentSessionPosition: Int = -1
    /**
     * Index of the history header in the combined list, or -1 when there are no history sessions.
     * Set by showSessionList.
     */
    private var historySectionStartPosition: Int = -1
    private var deleteButton: TextView? = null
    /**
     * Cache filled by onGetAgentConfigListSuccess and reset to null on error. onItemClick fetches
     * the list again whenever this is null or empty.
     */
    private var agentConfigList: List<AgentConfigItem>? = null

    /**
     * 初始化批量删除栏
     */
    private fun initBatchDeleteBar() {
        deleteButton = binding.deleteButton
        val cancelButton = binding.cancelButton
        // Cancel leaves selection mode without clearing the presenter state. Nothing is deleted.
        cancelButton.setOnClickListener {
            chatAdapter.isSelectionMode = false
            binding.batchDeleteBar.visibility = View.GONE
        }

        deleteButton?.setOnClickListener {
            DialogUtils.showConfirmDeleteDialog(requireContext(), onConfirm = {
                val selectedSessionIds = chatAdapter.selectedItems.mapNotNull { position ->
                    val item = chatAdapter.chatList[position]
                    if (item is SessionItem) item.sessionId else null
                }
                presenter?.batchDeleteSessions(selectedSessionIds)
            }, onCancel = {

            })
        }
    }


    /**
     * Picks one of four routes. With no link, agent code "general" and a session id, it posts the
     * general link plus extra params with barType "1". Any other no-link item opens
     * SecondWebActivity with getLinkUrl and barType "2". A link without userCenterClientId is
     * posted as is. A link with a client id first fetches an authorize code.
     */
    private fun itemClickData(agent: String?, chatItem: SessionItem) {
        if (chatItem.link.isNullOrEmpty()) {
            if (!chatItem.agentCode.isNullOrEmpty() && !chatItem.sessionId.isNullOrEmpty()) {
                val sessionId = "sessionId=${chatItem.sessionId}"
                val lastSessionId = "zhiyi_last_session_id=${chatItem.lastSessionId}"
                // Example: sessionId "abc" and lastSessionId "xyz" give
                // "&sessionId=abc&history=1&zhiyi_last_session_id=xyz". A null lastSessionId is
                // written as the text "null" by the string template.
                val additionalParams = "&$sessionId&history=1&$lastSessionId"
                if ("general" == chatItem.agentCode) {
                    EventBus.getDefault().post(
                        OpenNewWeb(
                            presenter.getGeneralLinkUrl(chatItem.sessionId) + additionalParams,
                            title = agent,
                            subtitle = getString(R.string.ai_generated_content),
                            barType = "1"
                        )
                    )
                    // Stops the general case from also falling through to SecondWebActivity below.
                    return
                }
            }
            // Reached when the link is empty and either the agent code or the session id is
            // missing, or the agent is not "general".
            SecondWebActivity.navigateToSecondActivity(
                requireActivity(), OpenNewWeb(
                    presenter.getLinkUrl(chatItem.sessionId),
                    title = agent,
                    subtitle = getString(R.string.ai_generated_content),
                    barType = "2"
                )
            )
        } else {
            if (chatItem.userCenterClientId.isNullOrEmpty()) {
                EventBus.getDefault().post(
                    OpenNewWeb(
                        chatItem.link,
                        title = agent,
                        subtitle = getString(R.string.ai_generated_content),
                        barType = "1"
                    )
                )
            } else {
                presenter.getAuthorizeCode(chatItem.link, chatItem.userCenterClientId) { code ->
                    val url = presenter.buildUrlWithAuthCode(chatItem.link, code)
                    // When buildUrlWithAuthCode returns null, the plain link is opened without a
                    // code.
                    val finalUrl = url ?: chatItem.link
                    SecondWebActivity.navigateToSecondActivity(
                        requireActivity(), OpenNewWeb(
                            finalUrl,
                            title = agent,
                            subtitle = getString(R.string.ai_generated_content),
                            barType = "2"
                        )
                    )
                }
            }
        }
    }

    /**
     * 显示弹出菜单
     */
    private fun showPopupWindow(anchorView: View) {
        val inflater = LayoutInflater.from(requireContext())
        val popupView = inflater.inflate(R.layout.popup_menu, null)

        // Converts 180 dp to pixels. At density 3.0 this is 540 px.
        val width = (180 * resources.displayMetrics.density).toInt()
        val height = ViewGroup.LayoutParams.WRAP_CONTENT

        // A new window is built on every long press and replaces the earlier reference.
        popupWindow = PopupWindow(popupView, width, height, true)

        popupWindow?.animationStyle = R.style.PopupAnimation
        popupWindow?.elevation = 10f

        val deleteOption = popupView.findViewById<LinearLayout>(R.id.deleteOption)
        val batchDeleteOption = popupView.findViewById<LinearLayout>(R.id.batchDeleteOption)
        val editTitleOption = popupView.findViewById<LinearLayout>(R.id.editTitleOption)

        deleteOption.setOnClickListener {
            DialogUtils.showConfirmDeleteDialog(requireContext(), onConfirm = {
                currentSessionItem?.let { session ->
                    presenter?.deleteSession(session.sessionId)
                }
            }, onCancel = {})
            // The popup closes at once, while the confirm dialog stays open on its own.
            popupWindow?.dismiss()
        }

        batchDeleteOption.setOnClickListener {
            chatAdapter.isSelectionMode = true
            // Preselects the long-pressed row, so batch mode starts with one item selected.
            if (currentSessionPosition != -1) {
                chatAdapter.toggleItemSelection(currentSessionPosition)
            }
            binding.batchDeleteBar.visibility = View.VISIBLE
            updateDeleteButtonText()
            popupWindow?.dismiss()
        }

        editTitleOption.setOnClickListener {
            currentSessionItem?.let { session ->
                DialogUtils.showEditTitleDialog(requireContext(), session.title, onConfirm = { newTitle ->
                    if (newTitle.isNotEmpty()) {
                        presenter?.updateSessionTitle(session.sessionId, newTitle)
                    }
                }, onCancel = {})
            }
            popupWindow?.dismiss()
        }

        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        val anchorHeight = anchorView.height

        // Measuring with UNSPECIFIED gives the popup's natural height before it is shown. The
        // placement choice below needs that height.
        popupView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val popupHeight = popupView.measuredHeight

        val screenHeight = resources.displayMetrics.heightPixels

        // Space below the anchor. Example: screen 2000, y 1500, anchor height 200 leaves 300. A
        // popup of height 250 then drops below with a 10 px gap.
        val bottomMargin = screenHeight - y - anchorHeight

        if (bottomMargin > popupHeight) {
            popupWindow?.showAsDropDown(anchorView, 0, 10, Gravity.START)
        } else if (y > popupHeight) {
            // Shifts the popup from below the anchor to above it. Its bottom ends up 10 px above
            // the anchor's top.
            popupWindow?.showAsDropDown(anchorView, 0, -anchorHeight - popupHeight - 10, Gravity.START)
        } else {

            // Used when the popup fits neither below nor above the anchor. It is pinned to the
            // bottom-start corner, 100 px up.
            popupWindow?.showAtLocation(
                anchorView, Gravity.START or Gravity.BOTTOM, x, 100
            )
        }
    }

    /**
     * 更新删除按钮文本
     */
    private fun updateDeleteButtonText() {
        val selectedCount = chatAdapter.selectedItems.size
        // The second format argument is the fixed value 50.
        deleteButton?.text = String.format(getString(R.string.delete_count), selectedCount, 50)
        // With zero selections the button is disabled, so an empty batch cannot be confirmed.
        deleteButton?.isEnabled = selectedCount > 0
    }

    /**
     * Public reset that savePosition also uses. The adapter's selection state itself is left to
     * ChatAdapter.
     */
    fun closeDeleteStatus() {
        chatAdapter.isSelectionMode = false
        binding.batchDeleteBar.visibility = View.GONE
    }

    override fun initData() {
        // Starts empty. showSessionList fills it.
        chatAdapter = ChatAdapter(mutableListOf(), requireContext())
        chatAdapter.setOnItemClickListener(object : ChatAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, chatItem: SessionItem) {
                TrackManager.trackHistoryClick()
                drawerCallBack?.closeDrawer()
                val agentCode = chatItem.agentCode
                if (agentConfigList.isNullOrEmpty()) {
                    // Without a cache, the name is looked up in the fetched list inside the
                    // callback. If no code matches, agentName is null and the page opens without a
                    // title.
                    presenter.getAgentConfigList { info ->
                        val agent = info.find { it.code == agentCode }
                        val agentName = agent?.name
                        itemClickData(agentName, chatItem)
                    }
                } else {
                    val agentName = agentConfigList?.find { it.code == agentCode }?.name
                    itemClickData(agentName, chatItem)
                }
            }

            override fun onItemCheckedChange(position: Int, isChecked: Boolean) {
                updateDeleteButtonText()
            }

            override fun onItemLongClick(position: Int, chatItem: SessionItem): Boolean {
                currentSessionItem = chatItem
                currentSessionPosition = position

                // The child index is the adapter position minus the first visible position.
                // Example: position 12 with first visible 9 gives child 3. getChildAt returns null
                // when the row is off screen, and then no popup is shown.
                val itemView =
                    binding.chatRecyclerView.getChildAt(position - (binding.chatRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
                if (itemView != null) {
                    showPopupWindow(itemView)
                }
                // Returning true consumes the long press.
                return true
            }
        })

        binding.chatRecyclerView.adapter = chatAdapter
    }

    override fun initView() {
        binding.chatRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        binding.newChatBtn.setOnClickListener {
            TrackManager.trackNewChatClick()
            // An empty URL asks the receiver for a new chat.
            EventBus.getDefault().post(OpenNewWeb(""))
            drawerCallBack?.closeDrawer()
        }

        binding.personalMaterialLayout.setOnClickListener {
            TrackManager.trackMaterialClick()
            JumpFlutterUtils.jumpFlutterPage("/myFile")
        }

        binding.emptyView.setOnClickListener {
        }

        // 添加滚动监听器，实现滚动到底部自动加载
        binding.chatRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                // 当滚动到倒数第二项时，加载更多数据
                if (lastVisibleItemPosition >= totalItemCount - 2) {
                    presenter?.loadMoreHistorySessions()
                }
            }
        })

        // 初始化数据
        presenter?.getSessionList()

        initBatchDeleteBar()

        binding.topIconIv.setOnClickListener {
        }
    }

    /**
     * A single delete reloads the whole list instead of removing the row locally.
     */
    override fun onDeleteSessionSuccess() {
        // 刷新当前页面的会话列表
        presenter?.getSessionList()
        HcToast.showCenter(requireActivity(), getString(R.string.delete_success))
    }

    override fun onDeleteSessionError(error: String) {
    }

    /**
     * Leaves selection mode and hides the bar before reloading, so the bar is not left over the
     * refreshed list.
     */
    override fun onBatchDeleteSessionsSuccess(deletedSessionIds: List<String>) {
        // 刷新当前页面的会话列表
        chatAdapter.isSelectionMode = false
        binding.batchDeleteBar.visibility = View.GONE
        presenter?.getSessionList()
    }

    override fun onBatchDeleteSessionsError(error: String) {
    }

    override fun onUpdateSessionTitleSuccess(sessionId: String, title: String) {
        // 刷新当前页面的会话列表
        presenter?.getSessionList()
        HcToast.showCenter(requireActivity(), getString(R.string.modify_success))
    }

    override fun onUpdateSessionTitleError(error: String) {
    }

    override fun showSessionList(recentSessions: List<SessionItem>, historySessions: List<SessionItem>) {
        // Example: 2 recent and 3 history sessions give [recent header, r1, r2, history header,
        // h1, h2, h3], with the history start at 3. With no recent sessions, the history header
        // sits at 0.
        val combinedList = mutableListOf<Any>()

        if (recentSessions.isNotEmpty()) {
            combinedList.add(getString(R.string.recent_week))
            combinedList.addAll(recentSessions)
        }
        historySectionStartPosition = if (historySessions.isNotEmpty()) {
            combinedList.size
        } else {
            -1
        }

        if (historySessions.isNotEmpty()) {
            combinedList.add(getString(R.string.history_conversation))
            combinedList.addAll(historySessions)
        }

        // Replaces the whole list, so older load-more rows are dropped on each refresh.
        chatAdapter.chatList.clear()
        chatAdapter.chatList.addAll(combinedList)
        chatAdapter.notifyDataSetChanged()

        // 根据列表是否为空显示/隐藏空视图
        if (combinedList.isEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            binding.chatRecyclerView.visibility = View.GONE
        } else {
            binding.emptyView.visibility = View.GONE
            binding.chatRecyclerView.visibility = View.VISIBLE
        }
    }

    override fun onLoadMoreHistorySessions(sessions: List<SessionItem>, isLast: Boolean) {
        if (sessions.isEmpty()) return
        val list = chatAdapter.chatList
        // Inserts after the last SessionItem, which keeps any trailing non-session entries last.
        // Example: 7 entries ending with a session gives insertPos 7. With no sessions at all, the
        // new rows are appended at the end.
        val insertPos = list.indexOfLast { it is SessionItem }.let { if (it >= 0) it + 1 else list.size }
        list.addAll(insertPos, sessions)
        chatAdapter.notifyItemRangeInserted(insertPos, sessions.size)
    }

    override fun onLoadMoreHistoryError(error: String) {
    }

    override fun onGetAgentConfigListSuccess(agentConfigList: List<AgentConfigItem>) {
        this.agentConfigList = agentConfigList
    }

    override fun onGetAgentConfigListError(error: String) {
        agentConfigList = null
    }

    /**
     * Closes the drawer whenever the fragment stops, for example when a new activity opens over
     * it.
     */
    override fun onStop() {
        super.onStop()
        drawerCallBack?.closeDrawer()
    }

    /**
     * Refreshes the session list and requests the agent configs each time the drawer opens.
     */
    fun openDrawer() {
        presenter.getSessionList()
        presenter.getAgentConfigList()
    }

    /**
     * Only leaves selection mode.
     */
    fun savePosition() {
        closeDeleteStatus()
    }

    /**
     * 设置侧边栏回调
     */
    fun setDrawerCallback(drawerCallBack: DrawerCallBack) {
        this.drawerCallBack = drawerCallBack
    }

    /**
     * Lets the presenter close the drawer through the same callback that is used elsewhere.
     */
    override fun errorCloseDrawer() {
        drawerCallBack?.closeDrawer()
    }

}
