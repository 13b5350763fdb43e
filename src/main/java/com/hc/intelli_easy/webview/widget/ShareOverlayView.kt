/*
 * A full-screen share overlay that builds its title bar and bottom share panel from two ViewStubs
 * the first time showOverlay runs, and only toggles their visibility on later calls. showOverlay
 * stores the SharePlatforms before showing anything, because the bottom stub's inflate listener
 * and each later reshow read it to decide which share buttons and the select-all control appear.
 * Clicks on the title bar and the share buttons go to an OnShareClickListener. The share button
 * views are looked up from the inflated panel on every access, so they are null until it exists.
 * Touches in the gap between the two bars are not consumed.
 */
package com.hc.intelli_easy.webview.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.hc.intelli_easy.R
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.webview.bean.SharePlatforms
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class ShareOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set by showOverlay and dismissAll and read by overlayViewIsShow; the visibility calls
     * elsewhere do not update it.
     */
    private var isShow = false
    private val topStub: ViewStub
    private val bottomStub: ViewStub
    private var topTitleLayout: RelativeLayout? = null
    private var bottomShareLayout: CardView? = null
    private var tvCancel: TextView? = null
    private var ivSelectedAll: ImageView? = null
    private var llSelectedAll: LinearLayout? = null
    /**
     * These flags are set inside the inflate listeners so the show methods call inflate() at most
     * once; a ViewStub cannot be inflated a second time.
     */
    private var isTopInflated = false
    private var isBottomInflated = false
    private var currentPlatforms: SharePlatforms? = null
    var onShareClickListener: OnShareClickListener? = null

    /**
     * The overlay starts GONE, and both listeners are registered here so the views are captured
     * the moment each stub is inflated.
     */
    init {
        visibility = GONE
        LayoutInflater.from(context).inflate(R.layout.viewb_container, this, true)
        topStub = findViewById(R.id.stub_top_title)
        bottomStub = findViewById(R.id.stub_bottom_share)

        topStub.setOnInflateListener { _, inflated ->
            topTitleLayout = inflated as RelativeLayout
            tvCancel = inflated.findViewById(R.id.shareTitleTv)
            ivSelectedAll = inflated.findViewById(R.id.selectAllIcon)
            llSelectedAll = inflated.findViewById(R.id.selectAllLl)
            // Cancel also clears the select-all icon, so the next open starts unselected unless
            // setIsCanShare sets it again.
            tvCancel?.setOnClickListener {
                onShareClickListener?.onCancelShare()
                ivSelectedAll?.isSelected = false
            }
            llSelectedAll?.setOnClickListener {
                ivSelectedAll?.apply { isSelected = !isSelected }
                // The icon is toggled first, so the listener receives the new state: "1" when now
                // selected, "0" otherwise.
                onShareClickListener?.onSelectedAll(if (ivSelectedAll?.isSelected == true) "1" else "0")
            }
            isTopInflated = true
        }

        bottomStub.setOnInflateListener { _, inflated ->
            bottomShareLayout = inflated as CardView
            isBottomInflated = true
            // bottomShareLayout must be assigned before these calls, because the share view
            // getters read it.
            setupShareClickListeners()
            updatePlatformVisibility()

        }
    }

    private fun hideBottomShare() {
        bottomShareLayout?.visibility = GONE
    }

    private fun hideTopTitle() {
        topTitleLayout?.visibility = GONE
    }

    private fun setupShareClickListeners() {
        shareLinkView?.setOnClickListener { view ->
            onShareClickListener?.onShareLinkClick() ?: HcToast.showCenter(context as Activity, "复制链接")
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        shareWxView?.setOnClickListener { view ->
            onShareClickListener?.onShareWxClick() ?: HcToast.showCenter(context as Activity, "微信好友")
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        shareCircleView?.setOnClickListener { view ->
            onShareClickListener?.onShareCircleClick() ?: HcToast.showCenter(context as Activity, "朋友圈")
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        generalImg?.setOnClickListener { view ->
            onShareClickListener?.onGeneralImg() ?: HcToast.showCenter(context as Activity, "生成图片")
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    /**
     * On first show the inflate listener runs updatePlatformVisibility itself, so only the reshow
     * branch calls it here.
     */
    private fun showBottomShare() {
        if (!isBottomInflated) {
            bottomStub.inflate()
        } else {
            bottomShareLayout?.visibility = VISIBLE
            updatePlatformVisibility()
        }
    }

    private fun showTopTitle() {
        if (!isTopInflated) {
            topStub.inflate()
        } else {
            topTitleLayout?.visibility = VISIBLE
        }
    }

    /**
     * Before the panels are inflated, the getters and ivSelectedAll are null and this call has no
     * effect. For example, canShare false gives alpha 0.4 and makes every button neither clickable
     * nor enabled.
     */
    fun setIsCanShare(canShare: Boolean, canSelectedAll: Boolean) {
        val alpha = if (canShare) 1.0f else 0.4f

        fun View?.setupUI() {
            this?.apply {
                setAlpha(alpha)
                isClickable = canShare
                isEnabled = canShare
            }
        }

        // 更新选中状态
        ivSelectedAll?.isSelected = canSelectedAll

        // 更新分享按钮状态（所有平台）
        shareLinkView.setupUI()
        shareWxView.setupUI()
        shareCircleView.setupUI()
        generalImg.setupUI()
    }

    fun showOverlay(currentPlatforms: SharePlatforms?) {
        this.currentPlatforms = currentPlatforms
        visibility = VISIBLE
        showTopTitle()
        showBottomShare()
        isShow = true
    }

    /**
     * A null or empty list shows link, WeChat friend and moments. Otherwise each button is shown
     * only if its key is in the list. The poster button also needs supportSelectAllAndPoster "1",
     * while select-all depends only on that flag. For example, ["copy","poster"] with flag "1"
     * shows link, poster and select-all and hides the other two.
     */
    private fun updatePlatformVisibility() {
        val platforms = currentPlatforms?.platforms ?: emptyList()
        val shouldHideAll = platforms.isEmpty()

        if (shouldHideAll) {
            shareLinkView?.visibility = VISIBLE
            shareWxView?.visibility = VISIBLE
            shareCircleView?.visibility = VISIBLE
            if (currentPlatforms?.supportSelectAllAndPoster == "1") {
                generalImg?.visibility = VISIBLE
                llSelectedAll?.visibility = VISIBLE
            } else {
                generalImg?.visibility = GONE
                llSelectedAll?.visibility = GONE
            }
        } else {
            shareLinkView?.visibility = if (platforms.contains("copy")) VISIBLE else GONE
            shareWxView?.visibility = if (platforms.contains("wx_friend")) VISIBLE else GONE
            shareCircleView?.visibility = if (platforms.contains("wx_timeline")) VISIBLE else GONE
            if (currentPlatforms?.supportSelectAllAndPoster == "1") {
                generalImg?.visibility = if (platforms.contains("poster")) VISIBLE else GONE
                llSelectedAll?.visibility = VISIBLE

            } else {
                generalImg?.visibility = GONE
                llSelectedAll?.visibility = GONE
            }
        }

        updateHolderViews(platforms) // 更新持有的 View
    }

    private fun updateHolderViews(platforms: List<String>) {
        val holderViews = mutableListOf<Pair<String, View?>>()
        if (platforms.contains("copy")) holderViews.add("copy" to shareLinkView)
        if (platforms.contains("wx_friend")) holderViews.add("wx_friend" to shareWxView)
        if (platforms.contains("wx_timeline")) holderViews.add("wx_timeline" to shareCircleView)
        if (platforms.contains("poster")) holderViews.add("poster" to generalImg)
    }

    /**
     * Only the root is hidden; the children keep their visibility, so the next showOverlay just
     * reshows them and refreshes the platforms.
     */
    fun dismissAll() {
        visibility = GONE
        isShow = false
    }

    /**
     * Each access runs findViewById on the panel, so the result is null until the bottom stub is
     * inflated.
     */
    val shareLinkView: View? get() = bottomShareLayout?.findViewById(R.id.share_link)
    val shareWxView: View? get() = bottomShareLayout?.findViewById(R.id.share_wx)
    val shareCircleView: View? get() = bottomShareLayout?.findViewById(R.id.share_circle)
    val generalImg: View? get() = bottomShareLayout?.findViewById(R.id.general_img)


    /**
     * The result is 0 before inflation, and the panel's height minus 20 after it; the height
     * itself stays 0 until the panel has been laid out.
     */
    fun getBottomViewHeight(): Int
        = bottomShareLayout?.height?.minus(20) ?: 0


    // Only touches over the title bar or the share panel are handled; the area between passes through
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val touchY = ev.y
        val topBoundary = topTitleLayout?.takeIf { it.visibility == VISIBLE }?.bottom ?: 0
        val bottomBoundary =
            bottomShareLayout?.takeIf { it.visibility == VISIBLE }?.top ?: height

        // Returning false leaves the event unconsumed. For example, with the title bottom at 120
        // and the panel top at 900, y=50 is dispatched while y=500 is not. A hidden or uninflated
        // bar widens the handled range to 0 or to the overlay's height.
        return if (touchY < topBoundary || touchY > bottomBoundary) {
            super.dispatchTouchEvent(ev)
        } else {
            false
        }
    }

    /**
     * onSelectedAll receives "1" or "0" from the select-all toggle.
     */
    interface OnShareClickListener {
        fun onShareLinkClick()
        fun onShareCircleClick()
        fun onShareWxClick()
        fun onShareDouyinFriendClick()
        fun onGeneralImg()
        fun onCancelShare()
        fun onSelectedAll(s: String)
    }

    fun overlayViewIsShow(): Boolean {
        return isShow
    }

    /**
     * This has the same effect as assigning onShareClickListener directly.
     */
    fun setClickListener(onShareClickListener: OnShareClickListener) {
        this.onShareClickListener = onShareClickListener
    }
}
