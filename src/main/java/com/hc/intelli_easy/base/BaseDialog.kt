/*
 * Base for dialogs whose subclass supplies the view binding and may override size, gravity,
 * margin, animation and cancel behavior through open getters. onCreate removes the title and
 * inflates the binding. It then gives the window a transparent background and 0.8 dim, and
 * converts the dp sizes into window layout params. Only after that does it call initView and then
 * initData. Bottom-gravity dialogs are forced to full width and laid out edge to edge under the
 * system bars.
 */
package com.hc.intelli_easy.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.viewbinding.ViewBinding
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.hc.intelli_easy.utils.SpUtil

abstract class BaseDialog<VB : ViewBinding>(context: Context) : Dialog(context) {

    /**
     * 数据绑定
     */
    lateinit var binding: VB

    /**
     * 初始化视图
     */
    abstract fun initView()

    /**
     * 初始化数据
     */
    abstract fun initData()

    /**
     * 关联ViewBinding
     */
    abstract fun inflateViewBinding(inflater: LayoutInflater): VB

    /**
     * 用于自定义弹窗的宽度（单位dp）
     */
    open fun getWidth(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * 用于自定义弹窗的高度（单位dp）
     */
    open fun getHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * 获取重力方向
     */
    open fun getGravity(): Int = Gravity.CENTER

    /**
     * 是否可以被取消
     */
    open fun isCancelable(): Boolean = true

    /**
     * 点击外部是否取消
     */
    open fun isCanceledOnTouchOutside(): Boolean = true

    /**
     * This margin is in dp and is subtracted from each side. It is used only when getWidth returns
     * WRAP_CONTENT and the gravity is not BOTTOM.
     */
    open fun getMargin(): Int {return 0}

    /**
     * -1 keeps the default window animation. Any other value goes to setWindowAnimations as a
     * style resource.
     */
    open fun getAnimation(): Int = -1

    /**
     * The window is read once, on first access in onCreate. When the dialog has no window, every
     * window setup step below is skipped.
     */
    val dialogWindow: Window? by lazy { this.window }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = inflateViewBinding(layoutInflater)
        setContentView(binding.root)
        dialogWindow?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogWindow?.apply {
            setDimAmount(0.8f)
            val params = attributes
            val dialogContext = this@BaseDialog.context

            // WRAP_CONTENT is the only sentinel; any other width is taken as dp. Example with no
            // width set, a 20dp margin, density 3 and a 1080px screen: 1080 - 2 * 60 = 960px. The
            // agreement flag only decides whether ScreenUtils or the context's display metrics
            // supplies the screen width.
            params.width = if (getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // 未指定宽度时，使用屏幕宽度减去两侧边距
                if (SpUtil.getBoolean("user_agreement_agreed", false)) {
                    ScreenUtils.getScreenWidth() - 2 * ConvertUtils.dp2px(getMargin().toFloat())
                } else {
                    dialogContext.resources.displayMetrics.widthPixels - 2 * dialogContext.dip2px(getMargin().toFloat())
                }
            } else {
                dialogContext.dip2px(getWidth().toFloat())
            }

            // Height follows the same rule as width but has no margin: WRAP_CONTENT stays as is,
            // and any other value is converted from dp.
            params.height = if (getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                dialogContext.dip2px(getHeight().toFloat())
            }

            params.gravity = getGravity()

            if (getAnimation() != -1) {
                setWindowAnimations(getAnimation())
            }

            // Bottom gravity discards the width and height computed above. It uses full width,
            // wrapped height and no decor padding, and draws under cutouts and system bars.
            if (getGravity() == Gravity.BOTTOM) {
                // 底部弹窗横向铺满，不留边距
                decorView.setPadding(0, 0, 0, 0)  // 消除容器的内部边距
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                attributes = params

                // 允许内容延伸到刘海区域
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                attributes = params

                // 沉浸式：内容延伸到状态栏和导航栏之下
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
                navigationBarColor = Color.TRANSPARENT
            }

            attributes = params
        }

        // Cancel behavior is set after the window setup and before initView, so subclasses can
        // still change it there.
        setCancelable(isCancelable())
        setCanceledOnTouchOutside(isCanceledOnTouchOutside())
        initView()
        initData()
    }

    /**
     * 将dp转换为px，用于在代码中设置尺寸
     *
     * @param dpValue 要转换的dp值
     * @return 转换后的px值
     */
    private fun Context.dip2px(dpValue: Float): Int {
        // Adding 0.5 before truncating rounds the result. For example, 10dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, which becomes 26px.
        val scale = this.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

}
