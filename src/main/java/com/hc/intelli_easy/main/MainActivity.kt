/*
 * Hosts the app's four bottom tabs as fragments in one container and runs the home page's popup
 * queue. After startup, the version check either starts the home fragment's offline sync directly
 * or after an update dialog, and then calls requestHomePopups. requestHomePopups may start a
 * HOME_AD request, gated by a debounce window, an in-flight flag and a terminated flag, and it
 * starts a MID_AUTUMN request on every call that passes its first two guards. Results go through
 * enqueuePopup into popupQueue, and tryShowNextPopup shows them one at a time. The chain flags are
 * reset when the app returns from the background, on login changes, when youth mode changes and
 * when switching to the home tab.
 */
package com.hc.intelli_easy.main

import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseActivity
import com.hc.intelli_easy.databinding.ActivityMainBinding
import com.hc.intelli_easy.databinding.BottomTabBinding
import com.hc.intelli_easy.event.EventLoginStatusChanged
import com.hc.intelli_easy.event.EventYouthModeChanged
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.network.MidAutumnPopupResponse
import com.hc.intelli_easy.network.VersionCheckResponse
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.utils.GlideConfig
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.KeyboardListener
import com.hc.intelli_easy.utils.NavigationBarUtil
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.UpdateDialog
import com.hc.intelli_easy.utils.sensors.TrackManager
import com.hc.intelli_easy.utils.sensors.TrackPageName
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.bean.TabChangeEvent
import com.hc.intelli_easy.webview.fragment.agent.AgentFragment
import com.hc.intelli_easy.webview.fragment.hardware.HardwareFragment
import com.hc.intelli_easy.webview.fragment.me.MeFragment
import com.hc.intelli_easy.webview.fragment.title_sidebar.TitleAndSidebarFragment

class MainActivity : BaseActivity<ActivityMainBinding, MainContract.View, MainPresenter>(), MainContract.View {
    /**
     * Created lazily on first access, so the first use of presenter builds it.
     */
    override val presenter: MainPresenter by lazy { MainPresenter() }
    
    /**
     * Bound in initView; because it is lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottomTab: BottomTabBinding
    /**
     * Tab index 0..3 in tabList order: chat, agent, hardware, me. Popup requests, touch forwarding
     * and bottom-bar visibility all check whether it is 0.
     */
    private var currentPos: Int = 0
    private val tabList: MutableList<View> = mutableListOf()
    /**
     * Reset on every onResume, so the duration reported in onDestroy counts from the last resume,
     * not from creation.
     */
    private var launchTime: Long = 0L
    
    /**
     * The home fragment is created in initView; the others are created on first selection and
     * afterwards are only hidden and shown.
     */
    private var homeFragment: TitleAndSidebarFragment? = null
    private var agentFragment: AgentFragment? = null
    private var hardwareFragment: HardwareFragment? = null
    private var meFragment: MeFragment? = null
    /**
     * The fragment that the next switchTab hides before showing the new one.
     */
    private var currentFragment: Fragment? = null
    
    private var keyboardListener: KeyboardListener? = null
    
    // 等待弹窗显示的任务
    enum class PopupEntry {
        HOME_AD, MID_AUTUMN
    }
    /**
     * data must be a HomeAdGeneralItem for HOME_AD and a MidAutumnPopupResponse for MID_AUTUMN,
     * because tryShowNextPopup casts by entry.
     */
    data class PendingPopup(val entry: PopupEntry, val data: Any)

    /**
     * FIFO queue: enqueuePopup appends, tryShowNextPopup takes index 0, and entering youth mode
     * removes HOME_AD entries.
     */
    private val popupQueue: MutableList<PendingPopup> = mutableListOf()
    /**
     * Set to true when a popup dialog is shown and back to false in that dialog's onDismiss. While
     * it is true, both requestHomePopups and tryShowNextPopup do nothing.
     */
    private var isShowingPopup = false
    
    // 标记中秋活动弹窗点击后是否需要跳转
    private var pendingMidAutumnJump = false
    
    // 标记是否从后台/锁屏返回，需要在 onResume 中重置广告链路
    private var cameFromBackground = false
    
    // HOME_AD 链路总状态机（首页 + 直接启动共用）
    private var homeAdRequestInFlight = false   // 是否有HOME_AD请求在飞
    private var homeAdChainTerminated = false   // 链路是否已终止（无更多弹窗/网络错误等）
    private var homePopupRequestId = 0L         // 请求序列号，防旧回调
    /**
     * Updated only when a HOME_AD request really starts, so skipped calls do not extend the 500 ms
     * window.
     */
    private var lastHomeAdRequestTime = 0L      // 上次触发时间，防抖
    private var midAutumnRequestId = 0L         // 中秋活动独立请求序列号，避免与HOME_AD互踩

    override fun initData() {
        // 清除通知图标角标
        cn.jpush.android.api.JPushInterface.setBadgeNumber(com.hc.intelli_easy.init.GlobalContext.getContext(), 0)
        // The callback chains the offline sync of the home fragment and then the first popup
        // request. If homeFragment is null, none of the callback body runs.
        presenter.checkVersion {
            // 触发离线同步 + 广告链路
            homeFragment?.startOfflineSyncThenAds {
                // 置 isOnCreated 为 true，使 onResume 可以触发 requestHomePopups()
                isOnCreated = true
                // It returns at once unless the home tab is current and no popup is showing.
                requestHomePopups()
            }
        }
    }

    override fun initView() {
        GlideConfig.initGlide(this)
        // 注册 EventBus
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
        
        bottomTab = BottomTabBinding.bind(binding.bottomTabLayoutInclude.root)
        // Must run after bottomTab is bound, because it reads the tab views.
        initTabs()
        
        homeFragment = TitleAndSidebarFragment()
        currentFragment = homeFragment
        
        supportFragmentManager.beginTransaction()
            .add(R.id.mainActivityFl, homeFragment!!)
            .commitAllowingStateLoss()
        
        // The home fragment may hide the bar only while tab 0 is current; on any other tab the
        // callback forces the bar visible.
        homeFragment?.setBottomTabCallback { tabVisibility ->
            if (currentPos == 0) {
                bottomTab.bottomTabLayout.visibility = tabVisibility
            } else {
                bottomTab.bottomTabLayout.visibility = View.VISIBLE
            }
        }
        
        initKeyboardListener()
    }
    
    private fun initKeyboardListener() {
        // An open keyboard hides the bar and a closed one shows it. Both cases are skipped while
        // the home drawer is open, so the drawer's bar state is left alone.
        keyboardListener = KeyboardListener.attach(this).setCallback { isOpen, _ ->
            if (homeFragment?.drawerIsOpen() == true) return@setCallback
            if (isOpen) {
                bottomTab.bottomTabLayout.visibility = View.GONE
            } else {
                bottomTab.bottomTabLayout.visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateDialog?.onResume()
        
        // 从后台/锁屏返回时重置广告链路，允许下一轮触发
        if (cameFromBackground) {
            cameFromBackground = false
            // Clearing the flag here lets the requestHomePopups call below start a new HOME_AD
            // request after the app comes back.
            homeAdChainTerminated = false
            Log.i("MainActivity", "onResume: returned from background/lockscreen, reset homeAdChainTerminated")
        }
        
        // Skipped while the update dialog is showing and until isOnCreated is set by the
        // version-check path, so a resume before that check finishes requests nothing.
        if (updateDialog?.isShowing() != true && isOnCreated) {
            requestHomePopups()
        }
        
        // 中秋活动弹窗点击时未登录，登录成功返回后在此执行跳转
        if (pendingMidAutumnJump) {
            // If the user came back still without a token, the flag stays set and is checked again
            // on the next resume.
            val token = SpUtil.getToken()
            if (!token.isNullOrEmpty()) {
                pendingMidAutumnJump = false
                handleMidAutumnPostLoginJump()
            }
        }
        
        // If homeFragment is null, the comparison is false and the else branch hides the bar.
        if (homeFragment?.overlayViewIsShow() == false) {
            // Posting defers the resize until the decor view's queue runs it, after the current
            // resume work.
            window.decorView.post {
                val rate = resources.displayMetrics.density
                // Height in dp converted to px, for example density 3.0 gives 86 × 3 = 258 px with
                // three-key navigation and 64 × 3 = 192 px otherwise.
                val bottomHeight = (if (NavigationBarUtil.isShowThreeKeyNav(this)) 86 else 64) * rate
                val layoutParams = binding.bottomTabLayoutInclude.bottomTabLayout.layoutParams
                layoutParams.height = bottomHeight.toInt()
                binding.bottomTabLayoutInclude.bottomTabLayout.layoutParams = layoutParams
                
                // The home fragment gets the same pixel height as the bar.
                homeFragment?.setBottomHeight(bottomHeight.toInt())
            }
        } else {
            bottomTab.bottomTabLayout.visibility = View.GONE
        }
        
        // 应用青少年模式UI
        applyYouthModeUI()
        launchTime = System.currentTimeMillis()
    }
    
    override fun onDestroy() {
        // The keyboard listener is detached before super.onDestroy; EventBus is unregistered after
        // it, to pair with the register call in initView.
        keyboardListener?.detach()
        super.onDestroy()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        val duration = System.currentTimeMillis() - launchTime
        TrackManager.trackAppClose(duration)
    }

    
    private fun initTabs() {
        tabList.add(bottomTab.tabChat)
        tabList.add(bottomTab.tabAgent)
        tabList.add(bottomTab.tabHardware)
        tabList.add(bottomTab.tabMe)
        // Only highlights tab 0; no switchTab is needed because initView already added the home
        // fragment as current.
        selectTab(0)
        bottomTab.tabChat.setOnClickListener { switchTab(0) }
        bottomTab.tabAgent.setOnClickListener { switchTab(1) }
        bottomTab.tabHardware.setOnClickListener { switchTab(2) }
        bottomTab.tabMe.setOnClickListener { switchTab(3) }
    }
    
    private fun selectTab(position: Int) {
        for (i in tabList.indices) {
            tabList[i].isSelected = i == position
        }
    }
    
    /**
     * Guards run in order: in youth mode, taps on tab 2 are ignored; any tab other than 0 needs a
     * token, otherwise the login page opens and no state changes.
     */
    private fun switchTab(position: Int) {
        // 青少年模式下，屏蔽硬件Tab点击
        if (SpUtil.getBoolean("youth_mode_enabled", false) && position == 2) {
            return
        }

        // 检查登录状态（首页不检查，其他tab需要登录）
        val token = SpUtil.getToken()
        if (token.isNullOrEmpty() && position != 0) {
            // 未登录时跳转到登录页面
            JumpFlutterUtils.openOneLogin()
            return
        }
        
        // Set before the branch below so that requestHomePopups in case 0 sees the home tab as
        // current.
        currentPos = position
        var fragment: Fragment? = null
        
        if (currentFragment != null) {
            // The current fragment is hidden even when the same tab is chosen again; it is shown
            // again a few lines down.
            supportFragmentManager.beginTransaction().hide(currentFragment!!).commitAllowingStateLoss()
        }
        
        when (position) {
            0 -> {
                TrackManager.trackBottomNavClick(TrackPageName.CHAT_DIALOG)
                // Reselecting home clears the terminated flag, so the next request can start a new
                // HOME_AD chain unless the debounce or in-flight flag blocks it.
                homeAdChainTerminated = false  // 回到首页时重置链路状态，允许重新触发广告校验
                requestHomePopups()
                
                if (homeFragment == null) {
                    homeFragment = TitleAndSidebarFragment()
                    supportFragmentManager.beginTransaction().add(R.id.mainActivityFl, homeFragment!!).commitAllowingStateLoss()
                }
                fragment = homeFragment
            }
            1 -> {
                TrackManager.trackBottomNavClick(TrackPageName.AGENT)
                if (agentFragment == null) {
                    agentFragment = AgentFragment()
                    supportFragmentManager.beginTransaction().add(R.id.mainActivityFl, agentFragment!!).commitAllowingStateLoss()
                }
                fragment = agentFragment
            }
            2 -> {
                TrackManager.trackBottomNavClick(TrackPageName.AI_HARDWARE)
                if (hardwareFragment == null) {
                    hardwareFragment = HardwareFragment()
                    supportFragmentManager.beginTransaction().add(R.id.mainActivityFl, hardwareFragment!!).commitAllowingStateLoss()
                }
                fragment = hardwareFragment
            }
            3 -> {
                TrackManager.trackBottomNavClick(TrackPageName.MINE)
                if (meFragment == null) {
                    // Created once with the path argument; later selections reuse this instance.
                    meFragment = MeFragment.newInstance("/personal_info")
                    supportFragmentManager.beginTransaction().add(R.id.mainActivityFl, meFragment!!).commitAllowingStateLoss()
                }
                fragment = meFragment
            }
            else -> fragment = homeFragment
        }
        
        // Positions outside 0..3 fall back to the home fragment.
        supportFragmentManager.beginTransaction().show(fragment!!).commitAllowingStateLoss()
        currentFragment = fragment
        selectTab(position)
        
        // Home gets its own resume hook; every other tab closes the home drawer.
        if (position == 0) {
            homeFragment?.fragmentOnResume()
        } else {
            homeFragment?.closeDrawerIn()
        }
    }

    
    /**
     * Gates requestHomePopups in onResume. It is set in checkVersionResponse and in the initData
     * callback.
     */
    private var isOnCreated = false
    /**
     * Kept so onResume can forward to it and skip popup requests while it is showing.
     */
    private var updateDialog: UpdateDialog? = null
    
    // 更新（用于版本检查）
    override fun checkVersionResponse(data: VersionCheckResponse) {
        // Set before branching, so every version-check outcome lets later resumes request popups.
        isOnCreated = true
        when {
            // updateType 3 shows no dialog and goes straight to offline sync and then popups.
            data.updateType == 3 -> {
                // 无版本更新：直接启动离线同步队列，完成后触发广告链路
                homeFragment?.startOfflineSyncThenAds { requestHomePopups() }
                return
            }
            data.updateType == 1 -> {
                // updateType 1 builds the dialog without a dismiss callback, so this path starts
                // no sync or popup request.
                updateDialog = UpdateDialog(this, data)
            }
            else -> {
                // Any other updateType starts sync and popups from the dialog's close callback.
                updateDialog = UpdateDialog(this, data, {
                    // 弹窗关闭后触发离线同步队列
                    homeFragment?.startOfflineSyncThenAds { requestHomePopups() }
                })
            }
        }
        updateDialog?.show(data)
    }
    
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches reach the home fragment only while tab 0 is current; normal dispatch always
        // follows.
        if (currentPos == 0) {
            homeFragment?.fragmentDispatchTouchEvent(ev)
        }
        return super.dispatchTouchEvent(ev)
    }
    
    override fun onBackPressed() {
        // Back finishes only when both home checks return true. If homeFragment is null, both are
        // false and back is ignored.
        if (homeFragment?.isNoShowDeleteCanFinish() == true && homeFragment?.isNoShowShareCanFinish() == true) {
            super.onBackPressed()
        }
    }
    
    // 事件监听
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun changeTab(event: TabChangeEvent) {
        // 与当前 Tab 相同时跳过
        if (currentPos == event.position) return
        // Switches after 200 ms. The equality check above uses currentPos at the moment the event
        // arrives.
        bottomTab.bottomTabLayout.postDelayed({ switchTab(event.position) }, 200)
    }
    
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onLoginStatusChanged(event: EventLoginStatusChanged) {
        val token = SpUtil.getToken()
        if (token.isNullOrEmpty()) {
            // 登出：清空待跳转标志，重置链路，回到首页Tab
            pendingMidAutumnJump = false
            homeAdChainTerminated = false
            // switchTab(0) also clears the chain flag and requests home popups.
            switchTab(0)
        } else {
            // 登录：允许广告再次触发
            homeAdChainTerminated = false
        }
    }
    
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onYouthModeChanged(event: EventYouthModeChanged) {
        applyYouthModeUI()
        if (SpUtil.getBoolean("youth_mode_enabled", false)) {
            // 进入青少年模式：只清首页弹窗队列里的HOME_AD，保留MID_AUTUMN
            popupQueue.removeAll { it.entry == PopupEntry.HOME_AD }
            homeAdChainTerminated = true
            Log.i("MainActivity", "onYouthModeChanged: youth mode on, cleared HOME_AD only")
        } else {
            // 退出青少年模式：重置链路，允许下一轮触发
            homeAdChainTerminated = false
            Log.i("MainActivity", "onYouthModeChanged: youth mode off, reset chain for next trigger")
        }
    }
    
    /**
     * 应用青少年模式UI
     */
    private fun applyYouthModeUI() {
        val youthOn = SpUtil.getBoolean("youth_mode_enabled", false)
        // The hardware tab is hidden rather than removed, so the indices in tabList stay the same.
        bottomTab.tabHardware.visibility = if (youthOn) View.GONE else View.VISIBLE
        // Leaves the hardware tab if youth mode turns on while it is selected.
        if (youthOn && currentPos == 2) {
            switchTab(0)
        }
    }
    
    /**
     * 请求首页弹窗（首页可见时调用）
     * 包括：首页广告弹窗接口 + 中秋活动弹窗接口
     */
    private fun requestHomePopups() {
        // 必须在主页Tab才触发
        if (currentPos != 0) return
        // 自身弹窗显示中，跳过整轮
        if (isShowingPopup) return
        
        // 青少年模式下：停止HOME_AD广告链路（中秋活动不受限制）
        if (!SpUtil.getBoolean("youth_mode_enabled", false)) {
            // HOME_AD is skipped entirely in youth mode; the MID_AUTUMN request below still runs.
            val now = System.currentTimeMillis()
            
            // --- HOME_AD 链路 ---
            // 防抖：短时间重复触发仅合并
            if (now - lastHomeAdRequestTime < 500) {
                // Example: with the last start at 10,000 ms and now at 10,300 ms, delta is 300 <
                // 500, so HOME_AD is skipped while MID_AUTUMN still runs.
                Log.d("MainActivity", "requestHomePopups: debounced, skip (delta=${now - lastHomeAdRequestTime}ms)")
            } else if (homeAdRequestInFlight || homeAdChainTerminated) {
                // HOME_AD 已在飞或链路已终止，不重复请求
            } else {
                // 队列里若已有 HOME_AD，避免重复入队
                val hasHomeAdInQueue = popupQueue.any { it.entry == PopupEntry.HOME_AD }
                if (!hasHomeAdInQueue) {
                    // Each callback captures its id; a later request raises homePopupRequestId, so
                    // earlier callbacks are treated as stale.
                    val requestId = ++homePopupRequestId
                    homeAdRequestInFlight = true
                    lastHomeAdRequestTime = now
                    
                    Log.i("MainActivity", "requestHomePopups: HOME_AD request started (id=$requestId)")
                    
                    presenter.getHomeAd(
                        onSuccess = { item ->
                            if (requestId != homePopupRequestId || isFinishing || isDestroyed) {
                                // A stale callback, or one arriving after the activity ends, only
                                // clears the in-flight flag and drops the item.
                                homeAdRequestInFlight = false
                                Log.d("MainActivity", "requestHomePopups: stale callback (id=$requestId, current=$homePopupRequestId), ignored")
                                return@getHomeAd
                            }
                            if (item.imageUrlForApp.isEmpty()) {
                                // 图片为空视为无可用弹窗，终止链路
                                homeAdRequestInFlight = false
                                // The chain stays ended until a reset: a return from the
                                // background, selecting home, a login change or leaving youth
                                // mode.
                                homeAdChainTerminated = true
                                Log.w("MainActivity", "requestHomePopups: imageUrlForApp empty, chain terminated")
                                return@getHomeAd
                            }
                            homeAdRequestInFlight = false
                            Log.i("MainActivity", "requestHomePopups: HOME_AD success, popupId=${item.popupId}, title=${item.popupTitle}")
                            enqueuePopup(PopupEntry.HOME_AD, item)
                        },
                        onEnd = { reason ->
                            if (requestId != homePopupRequestId) {
                                // onEnd checks only the id, not whether the activity is finishing.
                                Log.d("MainActivity", "requestHomePopups: stale onEnd (id=$requestId, current=$homePopupRequestId), ignored")
                                return@getHomeAd
                            }
                            homeAdRequestInFlight = false
                            homeAdChainTerminated = true
                            
                            when (reason) {
                                // Both named reasons have already ended the chain above; these
                                // branches only log.
                                HomeAdEndReason.NETWORK_ERROR -> {
                                    Log.w("MainActivity", "requestHomePopups: network error, chain terminated")
                                    if (!isFinishing && !isDestroyed) {
                                    }
                                }
                                HomeAdEndReason.NONE_MORE_POPUPS -> {
                                    Log.i("MainActivity", "requestHomePopups: no more popups (server), chain terminated")
                                }
                                else -> {
                                }
                            }
                        }
                    )
                }
            }
        }
        
        // --- MID_AUTUMN 链路 ---
        // 独立 requestId，避免与 HOME_AD 互踩
        val midRequestId = ++midAutumnRequestId
        // Each call raises midAutumnRequestId, so only the latest response is enqueued. There is
        // no check for a MID_AUTUMN entry already in the queue.
        presenter.getMidAutumnPopup { data ->
            if (midRequestId != midAutumnRequestId || isFinishing || isDestroyed) return@getMidAutumnPopup
            enqueuePopup(PopupEntry.MID_AUTUMN, data)
        }
    }
    
    /**
     * 入队队尾并尝试显示
     */
    private fun enqueuePopup(entry: PopupEntry, data: Any) {
        val pending = PendingPopup(entry, data)
        popupQueue.add(pending)
        // If a popup is already showing, the new entry waits until that dialog's onDismiss calls
        // tryShowNextPopup.
        tryShowNextPopup()
    }
    
    /**
     * 从队列头取出并显示
     */
    private fun tryShowNextPopup() {
        // Only one popup at a time; nothing happens on an empty queue or after the activity ends.
        if (isShowingPopup || popupQueue.isEmpty() || isFinishing || isDestroyed) return
        
        // Removed before display, so a dismissed popup is never shown again from the queue.
        val pending = popupQueue.removeAt(0)
        isShowingPopup = true
        
        when (pending.entry) {
            PopupEntry.HOME_AD -> {
                val item = pending.data as HomeAdGeneralItem
                DialogUtils.showHomeAdtDialog(
                    context = this,
                    item = item,
                    onDismiss = { clicked ->
                        isShowingPopup = false
                        if (clicked) {
                            // A clicked ad asks for the next ad instead of showing what is queued.
                            // The new ad's enqueue calls tryShowNextPopup, but on a tab other than
                            // 0, or inside the debounce window, no HOME_AD request starts.
                            requestHomePopups()
                        } else {
                            // A popup closed without a click moves straight on to the next queued
                            // entry.
                            tryShowNextPopup()
                        }
                    }
                )
            }
            PopupEntry.MID_AUTUMN -> {
                val resp = pending.data as MidAutumnPopupResponse
                // A null imageUrl is passed on as an empty string.
                DialogUtils.showMidAutumnPopupDialog(
                    context = this,
                    imageUrl = resp.imageUrl ?: "",
                    onConfirm = { handleMidAutumnPopupClick() },
                    onDismiss = {
                        isShowingPopup = false
                        // 弹窗一关闭，立即检查队列中是否还有弹窗需要展示
                        tryShowNextPopup()
                    }
                )
            }
        }
    }
    
    /**
     * 处理中秋弹窗点击
     */
    private fun handleMidAutumnPopupClick() {
        // Without a token the jump is deferred: the flag makes onResume do it once a token exists.
        val token = SpUtil.getToken()
        if (token.isNullOrEmpty()) {
            // token为空，记录待跳转标志，拉起 Flutter 一键登录
            pendingMidAutumnJump = true
            JumpFlutterUtils.openOneLoginByDialog()
        } else {
            // token不为空，直接跳转
            handleMidAutumnPostLoginJump()
        }
    }

    private fun handleMidAutumnPostLoginJump() {
        // Does nothing if the activity is finishing or destroyed, because it would start a new
        // screen and show toasts.
        if (isFinishing || isDestroyed) return

        // 校验跳转链接
        val jumpUrl = SpUtil.getString("kMidAutumnJumpUrl")
        // A missing link shows a toast and keeps pendingMidAutumnJump cleared, so there is no
        // retry.
        if (jumpUrl.isNullOrEmpty()) {
            HcToast.showCenter(this, "活动链接获取失败")
            return
        }
        
        // 清理本地缓存的跳转链接，避免再次打开误触发跳转
        SpUtil.putString("kMidAutumnJumpUrl", "")
        
        // 跳转到活动页面
        try {
            // Any exception while opening the page is caught and shown as a toast.
            SecondWebActivity.navigateToSecondActivity(
                this,
                OpenNewWeb(
                    url = jumpUrl,
                    barType = "6"
                )
            )
        } catch (e: Exception) {
            HcToast.showCenter(this, "活动页面打开失败")
        }
    }
    
    /**
     * App切后台/锁屏时调用，标记需要在返回时重置广告链路
     */
    override fun onStop() {
        super.onStop()
        // Marks every stop, including screen lock, so the next onResume resets
        // homeAdChainTerminated.
        cameFromBackground = true
    }
}
