/*
 * Hosts a web content child, a title bar child and a sidebar child inside a DrawerLayout, and
 * coordinates the drawer, the share and delete overlays and the host's bottom tab between them.
 * initView finds or creates the three children, commits them in one transaction, wires the title
 * and drawer callbacks, builds the gesture helper, and 500 ms later attaches share and delete
 * callbacks to the web child. Drawer swiping is allowed only when three flags agree: isCanSlider,
 * which is cleared while an overlay is up, isBarTypeAllowSlider, and youth mode being off. On the
 * home page, OpenNewWeb events are debounced per URL and held until onResume if the children are
 * not ready yet.
 */
package com.hc.intelli_easy.webview.fragment.title_sidebar

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseFragment
import com.hc.intelli_easy.base.copyToClipboard
import com.hc.intelli_easy.databinding.FragmentTitleAndSidebarBinding
import com.hc.intelli_easy.event.EventTokenOutOf
import com.hc.intelli_easy.event.EventYouthModeChanged
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.utils.BusinessRateLimit
import com.hc.intelli_easy.utils.DouYinShareManager
import com.hc.intelli_easy.utils.DrawerGestureHelper
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.utils.ShareCallbackDispatcher
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.WeChatShareManager
import com.hc.intelli_easy.utils.sensors.TrackManager
import com.hc.intelli_easy.utils.sensors.TrackPageName
import com.hc.intelli_easy.webview.bean.FragmentType
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.bean.ShareConversation
import com.hc.intelli_easy.webview.bean.SharePlatform
import com.hc.intelli_easy.webview.bean.SharePlatforms
import com.hc.intelli_easy.webview.bean.SidebarStatus
import com.hc.intelli_easy.webview.fragment.sidebar.DrawerFragment
import com.hc.intelli_easy.webview.fragment.title.TitleFragment
import com.hc.intelli_easy.webview.fragment.web_fragment.WebFragment
import com.hc.intelli_easy.webview.inter.DeleteCallback
import com.hc.intelli_easy.webview.inter.DrawerCallBack
import com.hc.intelli_easy.webview.inter.ShareCallback
import com.hc.intelli_easy.webview.inter.TitleCallBack
import com.hc.intelli_easy.webview.widget.DeleteOverlayView
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main container Fragment responsible for hosting WebFragment (main content) and TitleFragment (top bar)
 * and managing the DrawerLayout (sidebar) overlay.
 */
class TitleAndSidebarFragment(
    val openNewWeb: OpenNewWeb? = null,
    val fragmentType: FragmentType = FragmentType.HOME_PAGE
) : BaseFragment<
        FragmentTitleAndSidebarBinding,
        TitleAndSidebarContract.View,
        TitleAndSidebarPresenter
        >(), TitleAndSidebarContract.View {

    // Becomes false when the drawer opens and true again when it closes.
    private var userVisible: Boolean = true
    private val titleAndSidebarPresenter: TitleAndSidebarPresenter by lazy { TitleAndSidebarPresenter() }
    // Last value reported by the web child through updateShareItemStatus; every platform click on
    // the share overlay is ignored while it is false.
    private var isCanShare = false
    // Set by updateDeleteStatus; onConfirmDelete does nothing while it is false.
    private var isCanDelete = false
    // Stays INIT until the drawer first opens or closes, then mirrors the drawer listener's last
    // open or close.
    private var sidebarStatus: SidebarStatus = SidebarStatus.INIT
    // Set false while the share or delete overlay is shown and back to true by showStatus or
    // showDeleteStatus; isNoShowShareCanFinish also reads it as the signal that an overlay is up.
    private var isCanSlider = true // Controls whether drawer dragging is allowed
    // Set from barType by evalBarTypeAllowSlider in initView and refreshData.
    private var isBarTypeAllowSlider = true
    // Re-read from SpUtil on every applyYouthModeSlider call; while true, neither swiping nor
    // openDrawer can open the sidebar.
    private var isYouthModeEnabled = false

    /** 按 barType 是否允许侧边栏滑动（仅 SECOND_PAGE 受限） */
    private fun evalBarTypeAllowSlider(barType: String?): Boolean {
        // Example: on HOME_PAGE any barType, null included, gives true; on SECOND_PAGE "2" gives
        // true, while "3" or null gives false.
        if (fragmentType != FragmentType.SECOND_PAGE) return true
        return barType == "1" || barType == "2" || barType == "4" || barType == "5"
    }

    // Created in initView, so setCanSlider, refreshData, applyYouthModeSlider and
    // fragmentDispatchTouchEvent throw if they are called before initView has run.
    private lateinit var drawerGestureHelper: DrawerGestureHelper

    // Start time for stay-duration reports; it is reset in initData, in onResume and whenever the
    // fragment is shown again.
    private var currentTime = 0L
    // Mirrors the last onHiddenChanged value, so onPause does not report a period that the hide
    // path has already reported.
    private var myHidden = false

    // 每个 Fragment 实例独立拥有一份，销毁时随 Fragment 回收
    private val _initHandler             = Handler(Looper.getMainLooper())
    // Kept so that onDestroyView can remove the delayed share and delete setup if it has not run
    // yet.
    private var  _initShareDeleteRunnable: Runnable? = null

    // These three references are filled in initView, either from the fragment manager by tag or by
    // creating new instances.
    private var webFragment: WebFragment? = null
    private var titleFragment: TitleFragment? = null
    private var drawerFragment: DrawerFragment? = null

    // No-op by default, so drawer and overlay code can call it safely before setBottomTabCallback
    // is used.
    private var mainPageBottomTabStatus: (status: Int) -> Unit = {}

    // url 防抖相关
    private var lastLoadedUrl: String? = null
    // Used together with lastLoadedUrl for the debounce. Example: URL A loads at t=1000 and A
    // arrives again at t=1500; 500 < 800, so it is dropped. At t=1900 the gap is 900 and it loads.
    private var lastLoadTime: Long = 0
    private val DEBOUNCE_INTERVAL = 800L

    // Fragment 未就绪时暂存的打开请求，在 onResume 中处理
    private var pendingOpenNewWeb: OpenNewWeb? = null

    // Always returns the same lazily created presenter instance.
    override val presenter: TitleAndSidebarPresenter get() {
        return titleAndSidebarPresenter
    }

    /**
     * Set up communication between child fragments and the parent Fragment.
     */
    private fun initFragmentCallbacks() {
        // The title bar reports back-press and left-button actions through this callback.
        titleFragment?.setTitleCallback(object : TitleCallBack {
            override fun finishBack() {
                // The activity closes only when isWebviewCanFinish allows it, so for barType "3"
                // the web child decides.
                if (isWebviewCanFinish()) {
                    requireActivity().finish()
                }
            }

            override fun loadingCallback() {

            }

            // Records the click, then goes through openDrawer, which does nothing while an overlay
            // is shown or youth mode is on.
            override fun leftClick() {
                TrackManager.trackSideBarClick()
                openDrawer()
            }
        })

        // Keeps the bottom tabs in step with the drawer: the host's tab is hidden while the drawer
        // shows, and inside MainActivity this layout's bottomTabFl is shown instead.
        binding.drawerLayoutFragment.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // Any positive offset means the drawer has started to appear, so the swap happens
                // during the drag and the keyboard is dismissed.
                if (slideOffset > 0) {
                    mainPageBottomTabStatus(View.GONE)
                    if (requireActivity() is MainActivity) {
                        binding.bottomTabFl.visibility  = View.VISIBLE
                    }
                    webFragment?.hideInput()
                }

                // An offset of exactly 0 means the drawer is fully closed, so the host's tab comes
                // back and bottomTabFl is hidden.
                if (slideOffset == 0f) {
                    mainPageBottomTabStatus(View.VISIBLE)
                    if (requireActivity() is MainActivity) {
                        binding.bottomTabFl.visibility  = View.GONE
                    }
                }
            }

            override fun onDrawerOpened(drawerView: View) {
                mainPageBottomTabStatus(View.GONE)
                if (requireActivity() is MainActivity) {
                    binding.bottomTabFl.visibility  = View.VISIBLE
                }
                userVisible = false
                sidebarStatus = SidebarStatus.OPEN
                SensorsDataAutoTrackHelper.trackDrawerOpened(drawerView)
            }

            // The drawer position is saved before the state flags and tabs are reset.
            override fun onDrawerClosed(drawerView: View) {
                // 关闭侧边栏时保存侧边栏位置
                drawerFragment?.savePosition()

                mainPageBottomTabStatus(View.VISIBLE)
                userVisible = true
                sidebarStatus = SidebarStatus.CLOSE

                if (requireActivity() is MainActivity) {
                    binding.bottomTabFl.visibility  = View.GONE
                }
                SensorsDataAutoTrackHelper.trackDrawerClosed(drawerView)
            }

            override fun onDrawerStateChanged(newState: Int) {

            }
        })

        // The drawer child closes itself through closeDrawerIn, so the keyboard is also hidden and
        // the host's tab is restored.
        drawerFragment?.setDrawerCallback(object : DrawerCallBack {
            override fun closeDrawer() {
                closeDrawerIn()
            }
        })
    }

    /**
     * 内部刷新逻辑，避免重复代码
     */
    private fun internalRefreshData(web: OpenNewWeb) {
        // Closes an open drawer first so the new content is not covered, then refreshes. The
        // debounce URL and time are recorded only if refreshData did not throw. Any exception is
        // logged and swallowed, so neither the event handler nor onResume fails.
        try {
            if (drawerIsOpen())
                closeDrawerIn()

            refreshData(web)
            lastLoadedUrl = web.url
            lastLoadTime = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.e("TitleAndSidebarFragment", "internalRefreshData error: ", e)
        }
    }

    /**
     * Sets the callback for updating the bottom navigation bar visibility status.
     * @param _mainPageBottomTabStatus Callback function receiving visibility status (View.GONE/VISIBLE).
     */
    fun setBottomTabCallback(_mainPageBottomTabStatus: (status: Int) -> Unit = {}) {
        // Replaces the visibility callback used by the drawer listener, the overlays and
        // closeDrawerIn.
        this.mainPageBottomTabStatus = _mainPageBottomTabStatus;
    }

    fun fragmentOnResume() {
        // Forwards the host's resume signal to the web child only.
        webFragment?.fragmentOnResume()
    }

    // Checks the barType passed at construction, not one given later to refreshData; for every
    // other barType the gesture helper sees each event before dispatch.
    fun fragmentDispatchTouchEvent(event: MotionEvent) {
        // barType 为 3 时不接管触摸事件，交由 WebView 自行处理
        if (openNewWeb?.barType == "3") return
        drawerGestureHelper.onDispatchTouchEvent(event)
    }

    fun drawerIsOpen(): Boolean {
        // Only the left drawer is checked, which matches the Gravity.LEFT used by open and close.
        return binding.drawerLayoutFragment.isDrawerOpen(Gravity.LEFT)
    }

    fun closeDrawerIn() {
        // The host's tab is shown right away instead of waiting for onDrawerClosed, which also
        // shows it when the animation ends.
        binding.drawerLayoutFragment.closeDrawer(Gravity.LEFT)
        webFragment?.hideInput()

        // 关闭后确保触发底栏显示
        mainPageBottomTabStatus(View.VISIBLE)
    }

    fun setBottomHeight(bottomHeight: Int) {
        // The height is changed on the existing params, and the params are assigned back so that
        // the view requests a new layout.
        val params = binding.bottomTabLayoutInclude.bottomTabLayout.layoutParams
        params.height = bottomHeight
        binding.bottomTabLayoutInclude.bottomTabLayout.layoutParams = params
    }

    fun refreshData(openNewWeb: OpenNewWeb) {
        // The helper is updated only when the barType permission actually changes, combined with
        // the overlay and youth-mode flags; the web and title children get the new data
        // afterwards.
        val newAllow = evalBarTypeAllowSlider(openNewWeb.barType)
        if (newAllow != isBarTypeAllowSlider) {
            isBarTypeAllowSlider = newAllow
            drawerGestureHelper.setCanSwipe(isCanSlider && isBarTypeAllowSlider && !isYouthModeEnabled)
        }
        webFragment?.refreshData(openNewWeb)

        // 同步标题数据
        titleFragment?.setOpenNewWeb(openNewWeb)
    }

    @SuppressLint("SuspiciousIndentation")
    override fun initView() {

        // Looks up the children by tag first, so instances the fragment manager restored are
        // reused instead of added twice. Only the missing ones are built from the constructor
        // arguments.
        webFragment = childFragmentManager.findFragmentByTag("web_fragment") as? WebFragment
        titleFragment = childFragmentManager.findFragmentByTag("title_fragment") as? TitleFragment
        drawerFragment = childFragmentManager.findFragmentByTag("drawer_fragment") as? DrawerFragment

        if (webFragment == null) {
            webFragment = WebFragment(openNewWeb, fragmentType)
        }

        if (titleFragment == null) {
            titleFragment = TitleFragment(openNewWeb);
        }

        if (drawerFragment == null) {
            drawerFragment = DrawerFragment()
        }

        // One transaction adds only the children that are not yet added. commitAllowingStateLoss
        // lets it run even after state has been saved, accepting that the commit may not survive a
        // restore.
        val transaction = childFragmentManager.beginTransaction()
        titleFragment?.let { if (!it.isAdded) transaction.add(R.id.titleAndSidebarLayoutFl, it, "title_fragment") }
        webFragment?.let { if (!it.isAdded) transaction.add(R.id.titleAndSidebarFl, it, "web_fragment") }
        drawerFragment?.let { if (!it.isAdded) transaction.add(R.id.drawerFragmentContainer, it, "drawer_fragment") }
        transaction.commitAllowingStateLoss()

        // Runs right after the commit call, using the references held here; the title callback and
        // drawer callback are set on the child objects directly.
        initFragmentCallbacks()

        // Must be created before applyYouthModeSlider below and before any later setCanSlider or
        // refreshData call.
        drawerGestureHelper = DrawerGestureHelper(binding.drawerLayoutFragment)

        binding.bottomTabLayoutInclude.tabChat.isSelected = true

        // 每个 Fragment 实例独立持有 runnable，通过 Handler 延迟设置分享与删除回调
        val shareDeleteRunnable = Runnable {
            // Runs on the main looper 500 ms after initView. The guard skips the setup if the
            // fragment has been detached or its view is already gone by then.
            if (isAdded && view != null) {
                setShareCallback()
                setDeleteCallback()
            }
        }
        _initShareDeleteRunnable = shareDeleteRunnable
        _initHandler.postDelayed(shareDeleteRunnable, 500L)

        binding.apply {
            // These listeners only record the click for analytics.
            shareView.setOnClickListener { SensorsDataAutoTrackHelper.trackViewOnClick(it) }
            deleteView.setOnClickListener { SensorsDataAutoTrackHelper.trackViewOnClick(it) }
        }

        shareOption()

        // 按 barType 同步侧边栏滑动权限
        isBarTypeAllowSlider = evalBarTypeAllowSlider(openNewWeb?.barType)
        applyYouthModeSlider()
    }

    override fun initData() {
        // Starts the stay timer when the data setup runs.
        currentTime = System.currentTimeMillis()
    }

    private fun setShareCallback() {
        // The web child drives the share overlay through this callback.
        webFragment?.setShareCallback(object : ShareCallback {

            override fun startShareSession(url: String?, shareData: SharePlatforms?) {
                // Waits until the keyboard is gone, then shows the overlay, locks the drawer and
                // hides the host's tab. The placeholder height is read in a post so that the
                // overlay has been laid out and its bottom height is measured.
                showOverlayAfterKeyboardHidden {
                    binding.shareView.showOverlay(shareData)
                    setCanSlider(false)
                    binding.shareView.post { if (isAdded) webFragment?.isShowHodlerView(true, binding.shareView.getBottomViewHeight()) }
                    mainPageBottomTabStatus(View.GONE)
                }
            }

            override fun updateShareItemStatus(isCanShare: Boolean, canDownloadVideo: Boolean) {
                // Kept here because the overlay click handlers below check it before forwarding
                // any platform.
                this@TitleAndSidebarFragment.isCanShare = isCanShare;
                binding.shareView.setIsCanShare(isCanShare, canDownloadVideo);
            }

            override fun closeSharePosterModel() {
                showStatus()
            }

            // On a WeChat failure a toast is shown and the method returns early, so the overlay
            // stays open. Douyin closes the overlay only when the share call returns true. Copy
            // runs only if BusinessRateLimit permits the "copy" key. POSTER and null reach the
            // else branch, which only prints.
            override fun shareSessionWithUrl(url: ShareConversation, sharePlatform: SharePlatform?) {
                when (sharePlatform) {
                    SharePlatform.WX_FRIEND -> {
                        val success = WeChatShareManager.getInstance().shareWebPage(
                            url.url,
                            url.title,
                            "点击查看对话内容",
                            BitmapFactory.decodeResource(resources, R.mipmap.logo),
                            SendMessageToWX.Req.WXSceneSession
                        )
                        if (!success) {
                            HcToast.showCenter(requireActivity(), "未检测到微信客户端，请安装后重试")
                            return
                        }
                        showStatus()
                    }
                    SharePlatform.WX_TIMELINE -> {
                        val success = WeChatShareManager.getInstance().shareWebPage(
                            url.url,
                            url.title,
                            "点击查看对话内容",
                            BitmapFactory.decodeResource(resources, R.mipmap.logo),
                            SendMessageToWX.Req.WXSceneTimeline
                        )
                        if (!success) {
                            HcToast.showCenter(requireActivity(), "未检测到微信客户端，请安装后重试")
                            return
                        }
                        showStatus()
                    }
                    SharePlatform.DY_FRIEND -> {
                        if (DouYinShareManager.shareWebToContact(url.title, "点击查看对话内容", requireActivity(), url.url)) {
                            showStatus()
                        }
                    }
                    SharePlatform.COPY -> {
                        BusinessRateLimit.runIfPermit("copy") {
                            requireActivity().copyToClipboard(url.url)
                            HcToast.showCenter(requireActivity(), "复制成功")
                            showStatus()
                        }
                    }
                    else -> {
                        println("未知分享平台")
                    }
                }
            }

        })

        // 监听分享浮层的点击事件
        binding.shareView.setClickListener(object : com.hc.intelli_easy.webview.widget.ShareOverlayView.OnShareClickListener {
            override fun onShareWxClick() {
                if (isCanShare) {
                    webFragment?.setItemClick(SharePlatform.WX_FRIEND)
                }
            }

            override fun onShareCircleClick() {
                if (isCanShare) {
                    webFragment?.setItemClick(SharePlatform.WX_TIMELINE)
                }
            }

            override fun onShareDouyinFriendClick() {
                if (isCanShare) {
                    webFragment?.setItemClick(SharePlatform.DY_FRIEND)
                }
            }

            override fun onShareLinkClick() {
                if (isCanShare) {
                    webFragment?.setItemClick(SharePlatform.COPY)
                }
            }

            override fun onGeneralImg() {
                if (isCanShare) {
                    webFragment?.setItemClick(SharePlatform.POSTER)
                }
            }

            override fun onCancelShare() {
                showStatus()
            }

            override fun onSelectedAll(payload: String) {
                webFragment?.selectAllShareItems(payload)
            }
        })
    }


    // Registers a contact-share listener with ShareCallbackDispatcher each time initView runs;
    // none of its callbacks act on the result.
    private fun shareOption(){
        ShareCallbackDispatcher.registerContactListener(object : ShareCallbackDispatcher.ContactShareListener {

            /**
             * 分享成功的回调
             */
            override fun onSuccess(state: String) {
            }

            /**
             * 分享取消的回调
             */
            override fun onCancel(state: String) {
            }

            /**
             * 分享失败的回调
             */
            override fun onFail(state: String, errCode: Int, errMsg: String) {
            }

        })
    }

    /**
     * Callback for handling user interactions within the delete UI.
     */
    private fun setDeleteCallback() {
        // The web child drives the delete overlay through this callback.
        webFragment?.setDeleteCallback(object : DeleteCallback {

            // An open share overlay gives up its placeholder first and is dismissed 300 ms later,
            // so the two overlays do not stack. After that the delete overlay is shown with the
            // same drawer lock and placeholder steps used for sharing.
            override fun startDeleteSession(url: String?) {
                showOverlayAfterKeyboardHidden {
                    if (binding.shareView.overlayViewIsShow()) {
                        webFragment?.isShowHodlerView(false, binding.shareView.getBottomViewHeight())
                        binding.shareView.postDelayed({ binding.shareView.dismissAll() }, 300)
                    }
                    binding.deleteView.showOverlay()
                    setCanSlider(false)
                    binding.deleteView.post { if (isAdded) webFragment?.isShowHodlerView(true, binding.deleteView.getBottomViewHeight()) }
                    mainPageBottomTabStatus(View.GONE)
                }
            }

            // The flag is stored for onConfirmDelete and also passed on to the overlay.
            override fun updateDeleteStatus(flag: Boolean) {
                this@TitleAndSidebarFragment.isCanDelete = flag;
                binding.deleteView.setIsCanDelete(flag)
            }
        })

        // 监听删除浮层的点击事件
        binding.deleteView.setOnDeleteClickListener(object : DeleteOverlayView.OnDeleteClickListener {
            override fun onCancelDelete() {
                showDeleteStatus()
            }

            // Passes false so the web child does not also receive onCancelDelete right after a
            // confirmed delete.
            override fun onConfirmDelete() {
                if (isCanDelete) {
                    webFragment?.onConfirmDelete()
                    showDeleteStatus(false)
                }
            }
        })
    }

    // Pure pass-through to the web child.
    fun startOfflineSyncThenAds(requestHomeAd: () -> Unit = {}) {
        webFragment?.startOfflineSyncThenAds(requestHomeAd)
    }


    /**
     * 键盘弹出时先收起键盘，延时后再显示浮层
     */
    private fun showOverlayAfterKeyboardHidden(onReady: () -> Unit) {
        // Does nothing if the view is gone. Example: heightPixels 2400 with the visible frame's
        // bottom at 1500 gives 900 > 360 (0.15 × 2400), so the keyboard counts as shown: it is
        // hidden and onReady runs 200 ms later. With a bottom of 2300 the gap is 100, so onReady
        // runs at once.
        val root = view ?: return
        val rect = Rect()
        root.getWindowVisibleDisplayFrame(rect)
        val screenHeight = root.resources.displayMetrics.heightPixels
        val keyboardVisible = screenHeight - rect.bottom > screenHeight * KEYBOARD_VISIBLE_THRESHOLD
        if (!keyboardVisible) {
            onReady()
            return
        }
        webFragment?.hideInput()
        root.postDelayed({ if (isAdded && view != null) onReady() }, KEYBOARD_HIDE_DELAY_MS)
    }

    // Resets both overlays. The share overlay gives up its placeholder at once, but it is
    // dismissed and the host's tab returns only after 300 ms. A shown delete overlay is dismissed
    // immediately. The web child is told to cancel sharing, and the drawer is unlocked.
    fun showStatus() {
        webFragment?.isShowHodlerView(false, binding.shareView.getBottomViewHeight())
        binding.shareView.postDelayed({
            binding.shareView.dismissAll()
            mainPageBottomTabStatus(View.VISIBLE)
        }, 300)

        if (binding.deleteView.overlayViewIsShow()) {
            binding.deleteView.dismissAll()
        }

        webFragment?.onCancelShare()
        setCanSlider(true)
    }

    // Mirrors showStatus, but here the delete overlay closes immediately and the share overlay
    // after 300 ms. isCall decides whether the web child gets onCancelDelete, and it is false
    // after a confirmed delete.
    private fun showDeleteStatus(isCall: Boolean = true) {
        webFragment?.isShowHodlerView(false, binding.deleteView.getBottomViewHeight())
        binding.deleteView.dismissAll()

        if (binding.shareView.overlayViewIsShow()) {
            binding.shareView.postDelayed({
                binding.shareView.dismissAll()
                mainPageBottomTabStatus(View.VISIBLE)
            }, 300)
        }

        if (isCall) {
            webFragment?.onCancelDelete()
        }
        setCanSlider(true)
    }

    // Every change recomputes the swipe flag from all three conditions, so unlocking after an
    // overlay still honours barType and youth mode.
    fun setCanSlider(canSlider: Boolean) {
        isCanSlider = canSlider
        drawerGestureHelper.setCanSwipe(isCanSlider && isBarTypeAllowSlider && !isYouthModeEnabled)
    }

    /**
     * 青少年模式同步侧边栏滑动开关
     */
    fun applyYouthModeSlider() {
        // The key "youth_mode_enabled" defaults to false when it has never been stored.
        isYouthModeEnabled = SpUtil.getBoolean("youth_mode_enabled", false)
        drawerGestureHelper.setCanSwipe(
            isCanSlider && isBarTypeAllowSlider && !isYouthModeEnabled
        )
    }

    // A false isCanSlider is taken to mean an overlay is up: both overlays are reset and false is
    // returned so the caller does not finish.
    fun isNoShowShareCanFinish(): Boolean {
        if (!isCanSlider) {
            showStatus()
            return false
        }
        return true
    }

    // Only the delete overlay's own visibility is checked here; if it is shown, it is closed, the
    // web child is told to cancel, and false is returned.
    fun isNoShowDeleteCanFinish(): Boolean {
        if (binding.deleteView.overlayViewIsShow()) {
            showDeleteStatus()
            return false
        }
        return true
    }

    // Debounced per URL, and held in pendingOpenNewWeb while the children are not ready.
    @Subscribe(threadMode  = ThreadMode.MAIN)
    fun onEventOpenNewWeb(openNewWeb: OpenNewWeb) {
        // 仅 HOME_PAGE 处理该事件
        if (fragmentType != FragmentType.HOME_PAGE) {
            return
        }

        // url 为空时，只提示"新建会话事件，交由WebFragment处理"，不做任何UI刷新
        if (openNewWeb.url.isNullOrEmpty()) {
            Log.e("TitleAndSidebarFragment", "onEventOpenNewWeb: 新建会话事件，交由 WebFragment 处理，跳过 refreshData")
            return
        }

        // 防抖动逻辑
        val now = System.currentTimeMillis()
        // Only the same URL repeated within 800 ms is dropped; a different URL always passes.
        if (openNewWeb.url == lastLoadedUrl && now - lastLoadTime < DEBOUNCE_INTERVAL) {
            Log.e("TitleAndSidebarFragment", "onEventOpenNewWeb: 防抖拦截 url=${openNewWeb.url}")
            return
        }

        Log.e("TitleAndSidebarFragment", "onEventOpenNewWeb: HOME_PAGE接收事件 url=${openNewWeb.url}")
        // Recorded before the readiness check, so a repeat of a held URL within 800 ms is dropped
        // too. pendingOpenNewWeb keeps only the latest request.
        lastLoadedUrl = openNewWeb.url
        lastLoadTime = now

        // 确保 fragment 已经初始化并已附加到 activity
        if (webFragment == null || !isAdded || activity == null) {
            // Fragment 还没初始化完成，保存数据等待初始化完成后再处理
            pendingOpenNewWeb = openNewWeb
            return
        }

        internalRefreshData(openNewWeb)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventTokenOutOf(eventTokenOutOf: EventTokenOutOf) {
        // Read before showStatus, because showStatus dismisses the delete overlay without telling
        // the web child. The following showDeleteStatus call sends that onCancelDelete.
        val deleteShown = binding.deleteView.overlayViewIsShow()
        showStatus()
        if (deleteShown) {
            showDeleteStatus()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onYouthModeChanged(event: EventYouthModeChanged) {
        // The swipe flag is re-read from storage first, and the web child is then asked to
        // refresh.
        applyYouthModeSlider()
        webFragment?.updateNewRefresh()
    }

    // Reports only the share overlay; the delete overlay has its own check in
    // isNoShowDeleteCanFinish.
    fun overlayViewIsShow(): Boolean = binding.shareView.overlayViewIsShow()
    fun openDrawer() {
        // Checks the overlay lock and youth mode but not isBarTypeAllowSlider, so the title button
        // can still open the drawer on a barType where swiping is off.
        if (isCanSlider && !isYouthModeEnabled) {
            binding.drawerLayoutFragment.openDrawer(Gravity.LEFT)
            drawerFragment?.openDrawer()
            webFragment?.hideInput()
            mainPageBottomTabStatus(View.GONE)
            if (requireActivity() is MainActivity) {
                binding.bottomTabFl.visibility  = View.VISIBLE
            }
        }
    }


    /** barType 为 3 时由 WebFragment 决定是否可关闭 */
    fun isWebviewCanFinish(): Boolean {
        // A null openNewWeb or a barType other than "3" allows finishing. For "3" the web child
        // decides, and a missing web child counts as false.
        openNewWeb ?: return true
        if (openNewWeb.barType != "3") return true
        return webFragment?.isWebviewCanFinish() == true
    }

    /** 释放延迟初始化 Handler，防止 Fragment 销毁后仍尝试调用回调 */
    override fun onDestroyView() {
        // Removes the pending setup runnable before the view is torn down, so it cannot run
        // against a destroyed view.
        _initShareDeleteRunnable?.let { _initHandler.removeCallbacks(it) }
        _initShareDeleteRunnable = null
        super.onDestroyView()
    }



    // Example: shown at t=10000 and hidden at t=25000, so 15000 ms is reported, but only inside
    // MainActivity; showing again restarts the timer.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        myHidden = hidden

        if (myHidden) {
            // Fragment 被隐藏，计算停留时间并上报
            val stayDuration = System.currentTimeMillis() - currentTime

            // 只有在 MainActivity 中才上报神策埋点
            if (requireActivity() is MainActivity) {
                TrackManager.trackPageView(TrackPageName.CHAT_DIALOG, stayDuration)
            }
        } else {
            // Fragment 显示时重置开始时间
            currentTime = System.currentTimeMillis()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the timer, then replays any request held by onEventOpenNewWeb and clears it
        // after the call.
        currentTime = System.currentTimeMillis()

        pendingOpenNewWeb?.let {
            Log.e("TitleAndSidebarFragment", "onResume: 处理pendingOpenNewWeb url=${it.url}")
            internalRefreshData(it)
            pendingOpenNewWeb = null
        }
    }

    // The time since the last resume or show is reported only inside MainActivity and only while
    // the fragment is not hidden.
    override fun onPause() {
        super.onPause()
        // Fragment 暂停时计算停留时间并上报
        val stayDuration = System.currentTimeMillis() - currentTime

        // 只有在 MainActivity 中且当前可见时才上报神策埋点
        if (requireActivity() is MainActivity && !myHidden) {
            TrackManager.trackPageView(TrackPageName.CHAT_DIALOG, stayDuration)
        }
    }


    // Opts into EventBus, which the three @Subscribe handlers above rely on.
    override fun needEventBus(): Boolean = true

    // Both values are used only by showOverlayAfterKeyboardHidden.
    companion object {
        /** 关闭键盘后等待 UI 稳定的延时（毫秒） */
        private const val KEYBOARD_HIDE_DELAY_MS = 200L
        /** 判断键盘是否弹出的高度占比阈值 */
        private const val KEYBOARD_VISIBLE_THRESHOLD = 0.15
    }

}
