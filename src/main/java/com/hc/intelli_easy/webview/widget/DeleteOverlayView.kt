/*
 * Overlay for a delete mode: a top title bar with a cancel button and a bottom card with a delete
 * button, each inflated from a ViewStub on the first showOverlay call and only made visible on
 * later calls. The stubs' inflate listeners capture the views, wire their clicks and set the
 * inflated flags that the show methods check. setIsCanDelete drives the delete button's look and
 * whether a tap opens the confirmation dialog, whose confirm path reaches the registered
 * OnDeleteClickListener. While the overlay is shown, touches that land between the two bars are
 * not dispatched to children.
 */
package com.hc.intelli_easy.webview.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.hc.intelli_easy.R
import com.hc.intelli_easy.utils.DialogUtils

/**
 * 顶部标题栏和底部确认删除栏封装类
 */
class DeleteOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var topTitleLayout: RelativeLayout? = null

    private var bottomDeleteLayout: CardView? = null

    private var deleteBtn: TextView? = null

    private var tvCancel: TextView? = null

    // 按钮状态：true=可删除（正常样式），false=禁用（灰色）
    private var isCanDelete: Boolean = false

    // 顶部标题和底部的悬浮层是否已经显示
    private var isShow: Boolean = false

    // 底部确认删除布局是否已经加载
    private var isBottomInflated: Boolean = false

    // 顶部确认删除布局是否已经加载
    private var isTopInflated: Boolean = false

    // 引用ViewStub
    private val topStub: ViewStub
    private val bottomStub: ViewStub

    // 定义回调接口
    interface OnDeleteClickListener {
        fun onConfirmDelete() // 点击删除按钮后的回调

        fun onCancelDelete() // 点击取消按钮后的回调
    }

    // 回调实例
    private var onDeleteClickListener: OnDeleteClickListener? = null

    /**
     * 显示顶部标题和底部删除栏的onInflateListener
     */
    init {
        // 1. 初始化隐藏遮罩层
        this.setVisibility(GONE)
        // Inflates the container that holds both stubs into this view, so the stubs can only be
        // looked up after this line; the whole view stays GONE until showOverlay.
        LayoutInflater.from(context).inflate(R.layout.delete_container, this, true)

        // 2. 查找布局中的ViewStub
        topStub = findViewById<ViewStub>(R.id.delete_stub_top_title)
        bottomStub = findViewById<ViewStub>(R.id.delete_stub_bottom)

        // onViewInflated用于在ViewStub完成加载时回调
        topStub.setOnInflateListener { stub: ViewStub?, inflated: View? ->
            // inflated是已经加载的布局的根View，强转为RelativeLayout
            topTitleLayout = inflated as RelativeLayout
            tvCancel = topTitleLayout!!.findViewById<TextView?>(R.id.shareTitleTv)

            // 标题栏取消按钮的点击事件，由于是点击退出，这里会隐藏全部，同时执行取消的逻辑
            tvCancel?.setOnClickListener(View.OnClickListener {
                dismissAll() // 隐藏所有
                // The overlay is hidden first and the listener notified afterwards, so the
                // listener sees it already dismissed.
                onDeleteClickListener?.onCancelDelete() // 调用取消回调
            })
            // ViewStub.inflate() calls this listener, so the flag is already set when inflate
            // returns and the next showTopTitle takes the visibility branch.
            isTopInflated = true
        }
        bottomStub.setOnInflateListener { stub: ViewStub?, inflated: View? ->
            bottomDeleteLayout = inflated as CardView
            isBottomInflated = true
            deleteBtn = bottomDeleteLayout!!.findViewById<TextView?>(R.id.deleteBtn)

            deleteBtn?.setOnClickListener(View.OnClickListener {
                if (isCanDelete) showConfirmDialog() // 不可删除时，不显示删除提示框
            })
        }
    }

    /**
     * 显示确认删除Dialog
     */
    private fun showConfirmDialog() {
        // Needs an Activity context to show the dialog; with any other context the tap does
        // nothing.
        val activity = context as? Activity ?: return
        DialogUtils.showConfirmDeleteDialog(activity, true, {
            // Only the dialog's confirm callback reaches the listener; cancelling the dialog
            // leaves the overlay and its state unchanged.
            onDeleteClickListener?.onConfirmDelete()
        }, {
            // 点击取消，不做处理
        })
    }

    /**
     * 隐藏底部删除布局（而非移除）
     */
    private fun hideBottomDelete() {
        if (bottomDeleteLayout != null) {
            bottomDeleteLayout!!.setVisibility(GONE) // 隐藏视图
        }
    }

    /**
     * 隐藏顶部标题栏布局（而非移除）
     */
    private fun hideTopTitle() {
        if (topTitleLayout != null) {
            topTitleLayout!!.setVisibility(GONE) // 隐藏视图
        }
    }

    /**
     * 显示底部删除按钮（首次显示时加载布局）
     */
    private fun showBottomDelete() {
        if (!isBottomInflated) {
            bottomStub.inflate()

            // Before inflation deleteBtn is null, so an earlier setIsCanDelete only stored the
            // flag; this call applies that stored state to the newly found button.
            updateDeleteButtonState()
        } else {
            // 已加载过，直接显示
            bottomDeleteLayout?.setVisibility(VISIBLE)

            updateDeleteButtonState()
        }
    }

    /**
     * 重要，提供控制按钮是否可点击
     */
    fun setIsCanDelete(isCanDelete: Boolean) {
        this.isCanDelete = isCanDelete
        updateDeleteButtonState() // 同步更新样式
    }

    /**
     * 显示顶部标题栏布局（首次显示时加载布局）
     */
    private fun showTopTitle() {
        if (!isTopInflated) {
            topStub.inflate()
        } else {
            // 已加载过，直接显示
            topTitleLayout?.setVisibility(VISIBLE)
        }
    }

    /**
     * 更新按钮样式
     */
    private fun updateDeleteButtonState() {
        // Returns early until the bottom stub has been inflated; showBottomDelete runs this again
        // afterwards.
        if (deleteBtn == null) return

        if (isCanDelete) {
            deleteBtn!!.setBackgroundResource(R.drawable.shape_delete_btn_enabled)
            deleteBtn!!.setTextColor(Color.WHITE)

            deleteBtn!!.setEnabled(true)
        } else {
            deleteBtn!!.setBackgroundResource(R.drawable.shape_delete_btn_disabled)
            deleteBtn!!.setTextColor(Color.WHITE)
            deleteBtn!!.setEnabled(false)
        }
    }

    fun setOnDeleteClickListener(onDeleteClickListener: OnDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener
    }

    /**
     * 显示浮窗
     */
    fun showOverlay() {
        // 显示自身（根布局）
        this.setVisibility(VISIBLE)

        // 显示各子布局
        showTopTitle()
        showBottomDelete()

        // overlayViewIsShow reports this flag; dismissAll resets it, including when the title
        // bar's cancel is tapped.
        isShow = true
    }

    /**
     * 隐藏全部
     */
    fun dismissAll() {
        // Only the root is hidden; the bars keep their own visibility, so the next showOverlay
        // just sets them VISIBLE again without inflating.
        this.setVisibility(GONE)

        isShow = false
    }

    fun overlayViewIsShow(): Boolean {
        return isShow
    }

    fun getDeleteBtn(): View? =
        if (bottomDeleteLayout != null) bottomDeleteLayout!!.findViewById<View?>(R.id.deleteBtn) else null

    /**
     * Before the bottom stub is inflated this returns 0; for a 300-pixel card it returns 280.
     */
    fun getBottomViewHeight(): Int
        // 底部卡片高度减去20像素
        = if (bottomDeleteLayout != null) bottomDeleteLayout!!.getHeight() - 20 else 0

    /**
     * 重写父容器的分发是为了在底部删除框和顶部标题栏展示时，如果触摸这两个控件之间，事件不进行向下分发
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The event's y and the children's getBottom/getTop are all in this view's coordinates, so
        // they compare directly.
        val y = event.getY()

        // 1. 计算顶部标题布局的底部位置（顶部拦截区域的下界）
        var topIntercept = 0
        if (topTitleLayout != null && topTitleLayout!!.getVisibility() == VISIBLE) {
            topIntercept = topTitleLayout!!.getBottom() // 获取其在layout中的底部坐标
        }

        // 2. 计算底部布局的顶部位置（底部拦截区域的上界）
        var bottomIntercept = this.getHeight()
        // Example: title bar bottom 120 and card top 1800 mean y=60 and y=1850 are dispatched,
        // while y=500 and y=1800 return false. With neither bar visible the bounds are 0 and this
        // view's height, so every touch inside the view is held back.
        if (bottomDeleteLayout != null && bottomDeleteLayout!!.getVisibility() == VISIBLE) {
            bottomIntercept = bottomDeleteLayout!!.getTop()
        }

        // 3. 触摸点在顶部标题栏或底部删除栏范围内: y < topIntercept || y > bottomIntercept
        if (y < topIntercept || y > bottomIntercept) {
            // 交由子控件正常处理
            return super.dispatchTouchEvent(event)
        }

        // 4. 在两者之间，拦截事件，不向下传递（不处理）
        return false
    }
}
