/*
 * Shows a horizontal strip of agent tag tabs above a container of cached WebFragment panes, one
 * pane per tagId, with a built-in featured tab always in first place. initView shows the featured
 * tab and its pane at once, and initData then asks the presenter for the tag list. The success
 * callback rebuilds the tabs only when their signatures differ from the current ones. It drops
 * panes whose URL or clientId changed, keeps the previous selection by tagId, and shows the
 * selected pane or creates it. Panes are created after the presenter resolves a final URL and are
 * switched by show/hide transactions. Login and youth-mode events update panes, and hide/pause
 * report time on page.
 */
package com.hc.intelli_easy.webview.fragment.agent

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseFragment
import com.hc.intelli_easy.databinding.FragmentAgentBinding
import com.hc.intelli_easy.event.EventLoginStatusChanged
import com.hc.intelli_easy.event.EventYouthModeChanged
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.network.TagItem
import com.hc.intelli_easy.utils.LoadingUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.sensors.TrackManager
import com.hc.intelli_easy.utils.sensors.TrackPageName
import com.hc.intelli_easy.webview.bean.FragmentType
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.fragment.web_fragment.WebFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AgentFragment : BaseFragment<FragmentAgentBinding, AgentContract.View, AgentPresenter>(),
    AgentContract.View {

    companion object {
        /**
         * Fixed tagId for the featured tab; it is kept out of the login-driven pane removal and
         * the removed-tag check in ensurePane.
         */
        private const val FEATURED_TAG_ID = "selected_default"
        /**
         * A literal name that is filtered out of API tags alongside the localized featured name,
         * so the featured tab is never duplicated.
         */
        private const val LITERAL_FEATURED_NAME = "精选"
    }

    /** 页面资源已就绪，可安全展示并更新 UI */
    private var isViewAlive = true
    /**
     * Token seen at the last login check; onLoginStatusChanged compares against it so a repeated
     * event with the same token does nothing.
     */
    private var lastToken: String? = null

    private val lazyPresenter: AgentPresenter by lazy {
        AgentPresenter()
    }

    /** 一级 Tab：RecyclerView 横向 */
    private lateinit var tabAdapter: AgentTabAdapter

    /**
     * TagId of the pane meant to be visible; async URL callbacks compare against it to decide
     * whether a new pane starts shown or hidden.
     */
    private var currentTagId: String? = null
    /**
     * Set before getTagsList and cleared in onGetTagsListSuccess, so overlapping refreshes from
     * initData and onHiddenChanged are skipped.
     */
    private var requestInProgress = false

    /** 当前列表签名，用于比较 */
    private val currentSignatures = mutableListOf<String>()

    /** 记录当前 Fragment 是否被隐藏 */
    private var myHidden = false

    /** tagId -> 缓存的 WebFragment 及其 URL 信息 */
    internal val paneMap = mutableMapOf<String, CachedPane>()

    /** 正在创建中的 tabId，防止重复创建 */
    private val creatingTagIds = mutableSetOf<String>()

    /** 进入页面的时间，用于埋点时长 */
    private var currentTime = 0L

    /**
     * baseUrl and clientId are the tag's raw values, kept for change detection in
     * pruneChangedOrRemovedPanes, while finalUrl is the URL actually loaded and reused on
     * youth-mode reloads.
     */
    data class CachedPane(
        val fragment: WebFragment,
        val baseUrl: String,
        val clientId: String,
        val finalUrl: String
    )

    override val presenter: AgentPresenter get() = lazyPresenter

    /**
     * Order matters: the adapter must exist before showDefaultSelectedTab calls setData, and the
     * featured pane is set up before any API tags arrive.
     */
    override fun initView() {
        isViewAlive = true
        lastToken = SpUtil.getToken()
        setupTabRecyclerView()
        // 默认展示精选，避免异步 tag 列表返回前出现空白
        showDefaultSelectedTab()
        setupDefaultWebFragment()
    }

    override fun initData() {
        currentTime = System.currentTimeMillis()
        refreshTagsIfNeeded()
    }

    override fun needEventBus(): Boolean = true

    /**
     * 仅在列表变化时刷新 UI，避免异步返回始终清空重建
     */
    override fun onGetTagsListSuccess(tags: List<TagItem>) {
        // Cleared before the liveness check so a result arriving after the view is gone does not
        // block later refreshes.
        requestInProgress = false
        if (!isViewAlive || !isAdded) {
            Log.w(TAG, "onGetTagsListSuccess: view destroyed, skip")
            return
        }

        Log.d(TAG, "onGetTagsListSuccess: ${tags.size} items from API")

        // 始终在首位保留精选 Tab
        val displayList = buildList {
            add(buildSelectedTagItem())
            addAll(mapApiTags(tags))
        }.toMutableList()

        // Signatures cover tagId, name, url and trimmed clientId, so a change in any of them
        // triggers a rebuild; an identical list returns early and leaves panes and selection
        // untouched.
        val newSignatures = displayList.map { tagSignature(it) }
        if (newSignatures == currentSignatures) {
            Log.d(TAG, "tab data unchanged, skip update")
            return
        }
        currentSignatures.clear()
        currentSignatures.addAll(newSignatures)

        // Runs before setData so stale panes are gone before a pane for the new selection is shown
        // or created.
        pruneChangedOrRemovedPanes(displayList.associateBy { it.tagId })

        // The tagId is read before setData replaces the adapter data, so the same tab can be found
        // in the new list.
        val oldTagId = tabAdapter.getTagAt(tabAdapter.getSelectedPosition())?.tagId
        tabAdapter.setData(displayList)

        // Example: if the old selected tag now sits at index 3 it stays selected at 3; if it
        // vanished, indexOfFirst gives -1 and selection falls back to 0, the featured tab.
        val targetPosition = if (oldTagId != null) {
            displayList.indexOfFirst { it.tagId == oldTagId }.takeIf { it >= 0 } ?: 0
        } else {
            0
        }
        tabAdapter.setSelected(targetPosition)
        smoothScrollTo(targetPosition)

        // Safe to index because displayList always holds the featured item at 0 and targetPosition
        // is 0 or a found index.
        val selectedTag = displayList[targetPosition]
        currentTagId = selectedTag.tagId
        if (paneMap.containsKey(selectedTag.tagId)) {
            displayPane(selectedTag.tagId)
        } else {
            ensurePane(selectedTag)
        }
    }

    /**
     * 离开页面时埋点页面时长；重新显示时刷新 tag 列表。
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        myHidden = hidden
        if (hidden) {
            // currentTime is reset in onResume and when the fragment is shown again, so this
            // duration covers the latest visible stretch.
            val duration = System.currentTimeMillis() - currentTime
            TrackManager.trackPageView(TrackPageName.AGENT_SELECT, duration)
            return
        }
        currentTime = System.currentTimeMillis()
        refreshTagsIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        currentTime = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        val duration = System.currentTimeMillis() - currentTime
        // When hidden, the duration was already reported in onHiddenChanged, so it is not counted
        // twice.
        if (!myHidden) {
            // activity 切走，但当前 fragment 仍可见
            TrackManager.trackPageView(TrackPageName.AGENT_SELECT, duration)
        }
    }

    override fun onDestroyView() {
        // Marking the view dead first makes pending URL and tag callbacks discard their results;
        // both caches are emptied because their fragments belong to this view's child manager.
        isViewAlive = false
        creatingTagIds.clear()
        paneMap.clear()
        super.onDestroyView()
    }

    /**
     * 初始化一级 Tab RecyclerView：横向排列，默认第一个"精选"，点击后二级页切换
     */
    private fun setupTabRecyclerView() {
        // Clicking a tab switches the pane via selectTopTab, which ignores clicks on the already
        // current tag, and scrolls the strip to that tab.
        tabAdapter = AgentTabAdapter { position, tag ->
            selectTopTab(tag)
            smoothScrollTo(position)
        }

        binding.tagsRv.apply {
            layoutManager = LinearLayoutManager(
                requireContext(),
                RecyclerView.HORIZONTAL,
                false
            )
            adapter = tabAdapter
        }
    }

    /** 默认精选 Tab */
    private fun buildSelectedTagItem() = TagItem(
        tagId = FEATURED_TAG_ID,
        name = getString(R.string.selected),
        url = NetworkConfig.getAgentH5Url(),
        businessType = "1"
    )

    /** API 返回的 tag 过滤「精选」、空名称、空 URL，并按 tagId 去重 */
    private fun mapApiTags(tags: List<TagItem>): List<TagItem> {
        val selectedName = getString(R.string.selected)
        return tags.mapNotNull { tag ->
            val name = tag.name.trim()
            val url = AgentPresenter.normalizeEntryUrl(tag.url)
            // Tags with empty names, either featured name, or a URL that normalizes to empty are
            // dropped.
            if (name.isEmpty() || name == selectedName || name == LITERAL_FEATURED_NAME || url.isEmpty()) {
                return@mapNotNull null
            }
            val tagId = tag.tagId.trim().ifEmpty { "tag_${name}_$url" }
            tag.copy(url = url, name = name, tagId = tagId)
        }.distinctBy { it.tagId }
    }

    private fun smoothScrollTo(position: Int) {
        if (!isViewAlive) return
        // Posted so the scroll runs after the RecyclerView has laid out newly set data.
        binding.tagsRv.post {
            binding.tagsRv.smoothScrollToPosition(position)
        }
    }

    /** 初始只展示默认精选 Tab */
    private fun showDefaultSelectedTab() {
        val defaultTag = buildSelectedTagItem()
        tabAdapter.setData(listOf(defaultTag))
        tabAdapter.setSelected(0)
        currentSignatures.clear()
        currentSignatures.add(tagSignature(defaultTag))
    }

    /**
     * 第一个 Tab 对应的 WebFragment：默认加载 NetworkConfig.getAgentH5Url()
     */
    private fun setupDefaultWebFragment() {
        val defaultTag = buildSelectedTagItem()
        val baseUrl = defaultTag.url
        // The featured pane passes null to mergePlatformParams and stores an empty clientId.
        val finalUrl = AgentPresenter.mergePlatformParams(baseUrl, null)
        val tag = paneFragmentTag(defaultTag.tagId)
        val existFragment = childFragmentManager.findFragmentByTag(tag) as? WebFragment
        // After recreation the child manager may restore pane fragments that paneMap no longer
        // tracks; all but the featured one are removed, and the featured one is reused.
        clearRestoredPanes(tag, existFragment)
        if (existFragment != null) {
            paneMap[defaultTag.tagId] = CachedPane(
                existFragment,
                defaultTag.url,
                "",
                finalUrl
            )
            currentTagId = defaultTag.tagId
            return
        }
        currentTagId = defaultTag.tagId
        addPaneFragment(defaultTag, finalUrl, isVisible = true)
    }

    /** Removes non-featured panes restored by the child manager after recreation and shows featured. */
    private fun clearRestoredPanes(featuredTag: String, featured: WebFragment?) {
        val transaction = childFragmentManager.beginTransaction()
        // paneFragmentTag("") yields the shared "agent_web_" prefix, so this matches every pane
        // fragment created by this class.
        childFragmentManager.fragments
            .filter { it.tag?.startsWith(paneFragmentTag("")) == true && it.tag != featuredTag }
            .forEach { transaction.remove(it) }
        featured?.let { transaction.show(it) }
        transaction.commitAllowingStateLoss()
    }

    /** 切换二级页：仅显示/隐藏已有 Fragment；未缓存时再创建 */
    private fun selectTopTab(tag: TagItem) {
        if (tag.tagId == currentTagId) return
        currentTagId = tag.tagId
        ensurePane(tag)
    }

    private fun ensurePane(tag: TagItem) {
        if (paneMap.containsKey(tag.tagId)) {
            displayPane(tag.tagId)
            return
        }
        // Repeat clicks or a tag refresh while a URL is still resolving would otherwise add a
        // second fragment for the same tag.
        if (tag.tagId in creatingTagIds) {
            Log.d(TAG, "ensurePane: tab ${tag.tagId} is creating, skip")
            return
        }
        creatingTagIds.add(tag.tagId)
        LoadingUtils.show(requireContext(), isCancelable = false)
        // The loading dialog shown above is non-cancelable, and each early return below dismisses
        // it.
        presenter.resolveTabFinalUrl(tag) { finalUrl ->
            creatingTagIds.remove(tag.tagId)
            if (!isViewAlive || !isAdded) {
                LoadingUtils.dismiss()
                return@resolveTabFinalUrl
            }
            // A tag that left the adapter while resolving is discarded; the featured tab is exempt
            // because it is always present.
            if (tabAdapter.getTagById(tag.tagId) == null &&
                tag.tagId != FEATURED_TAG_ID
            ) {
                Log.d(TAG, "ensurePane: tag ${tag.tagId} removed during resolving, discard")
                LoadingUtils.dismiss()
                return@resolveTabFinalUrl
            }
            // An empty resolved URL falls back to the tag URL with platform params merged; if that
            // is also empty, no pane is created.
            val url = finalUrl.ifEmpty { AgentPresenter.mergePlatformParams(tag.url, null) }
            if (url.isEmpty()) {
                LoadingUtils.dismiss()
                return@resolveTabFinalUrl
            }
            // The user may have switched tabs while the URL resolved, so the pane is added hidden
            // unless its tag is still current.
            val isSelected = currentTagId == tag.tagId
            addPaneFragment(tag, url, isSelected)
        }
    }

    private fun addPaneFragment(tag: TagItem, url: String, isVisible: Boolean): WebFragment {
        // A new fragment is registered in paneMap before its transaction commits, so ensurePane
        // and displayPane see it right away.
        val fragment = WebFragment(OpenNewWeb(url), FragmentType.AGENT_PAGE)
        paneMap[tag.tagId] = CachedPane(
            fragment,
            tag.url,
            tag.clientId?.trim() ?: "",
            url
        )
        childFragmentManager.beginTransaction()
            .add(R.id.agentWebFl, fragment, paneFragmentTag(tag.tagId))
            .apply {
                if (!isVisible) {
                    hide(fragment)
                }
            }
            .commitAllowingStateLoss()
        return fragment
    }

    private fun displayPane(tagId: String) {
        // Only a known tagId proceeds; otherwise visibility and currentTagId are left as they are.
        paneMap[tagId] ?: return
        val transaction = childFragmentManager.beginTransaction()
        var hasAction = false
        paneMap.forEach { (id, pane) ->
            if (!pane.fragment.isAdded) return@forEach
            hasAction = true
            if (id == tagId) {
                transaction.show(pane.fragment)
            } else {
                transaction.hide(pane.fragment)
            }
        }
        if (hasAction) {
            transaction.commitAllowingStateLoss()
        }
        currentTagId = tagId
    }

    private fun removePanes(predicate: (String) -> Boolean) {
        val transaction = childFragmentManager.beginTransaction()
        var hasAction = false
        val removedIds = mutableListOf<String>()
        paneMap.forEach { (tagId, pane) ->
            if (!predicate(tagId)) return@forEach
            if (pane.fragment.isAdded) {
                transaction.remove(pane.fragment)
                hasAction = true
            }
            removedIds.add(tagId)
        }
        if (hasAction) {
            transaction.commitAllowingStateLoss()
        }
        // Entries are removed after iteration to avoid changing paneMap while forEach runs over
        // it; the transaction is committed only when it removes at least one fragment.
        removedIds.forEach { paneMap.remove(it) }
    }

    private fun pruneChangedOrRemovedPanes(latestById: Map<String, TagItem>) {
        removePanes { tagId ->
            val latest = latestById[tagId]
            if (latest == null) {
                true
            } else {
                // A cached pane is removed when its tag disappeared or when its raw URL or trimmed
                // clientId differs from the latest tag.
                val pane = paneMap[tagId] ?: return@removePanes false
                pane.baseUrl != latest.url ||
                        pane.clientId != (latest.clientId?.trim() ?: "")
            }
        }
    }

    private fun switchToFeatured() {
        currentTagId = FEATURED_TAG_ID
        tabAdapter.setSelected(0)
        smoothScrollTo(0)
        displayPane(FEATURED_TAG_ID)
    }

    private fun paneFragmentTag(tagId: String): String = "agent_web_$tagId"

    /**
     * Example: a tag with id "a", name "N", url "u" and null clientId gives "a|N|u|".
     */
    private fun tagSignature(tag: TagItem): String =
        "${tag.tagId}|${tag.name}|${tag.url}|${tag.clientId?.trim() ?: ""}"

    private fun refreshTagsIfNeeded() {
        if (requestInProgress) {
            Log.d(TAG, "getTagsList already in progress, skip")
            return
        }
        requestInProgress = true
        presenter.getTagsList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginStatusChanged(event: EventLoginStatusChanged) {
        val newToken = SpUtil.getToken()
        // The featured pane survives; other panes are dropped because their URLs were resolved
        // under the previous token.
        if (newToken == lastToken) return
        lastToken = newToken
        Log.i(TAG, "login token changed, clear external agent panes")
        removePanes { it != FEATURED_TAG_ID }
        val selectedTagId = currentTagId
        // A still-listed non-featured tag gets its pane rebuilt with the new token; if the tag is
        // gone the view falls back to featured.
        if (selectedTagId != null && selectedTagId != FEATURED_TAG_ID) {
            val tag = tabAdapter.getTagById(selectedTagId)
            if (tag != null) {
                ensurePane(tag)
            } else {
                switchToFeatured()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onYouthModeChanged(event: EventYouthModeChanged) {
        // Only the current pane reloads, using its stored finalUrl, without a loading indicator.
        val selectedTagId = currentTagId ?: return
        val pane = paneMap[selectedTagId] ?: return
        pane.fragment.updateNewRefresh(OpenNewWeb(pane.finalUrl), showLoading = false)
    }
}
