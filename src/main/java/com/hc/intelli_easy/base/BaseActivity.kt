/*
 * Base for MVP activities: it inflates the view binding from the subclass's class, attaches an
 * optional presenter as a lifecycle observer and as its view, then runs initView and initData in
 * that order. During onCreate it locks the screen to portrait and makes the status and navigation
 * bars transparent, all before the content view is set. Activity results and permission results
 * first go through the superclass and then to every added fragment, nested ones included, that
 * implements CallbackFromActivityRequest. On destroy it detaches the presenter and calls the
 * cleanup hooks in LoadingUtils and JumpFlutterUtils. The status bar helpers pick system UI flags
 * by API level and choose dark or light status icons from the color's luminance.
 */
package com.hc.intelli_easy.base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.blankj.utilcode.util.ScreenUtils
import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.LoadingUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.ViewBindingUtils
import com.hc.intelli_easy.webview.inter.CallbackFromActivityRequest
import java.util.ArrayDeque

/**
 * V is not checked at runtime. onCreate casts the activity to V with an unchecked cast, so an
 * activity that doesn't implement V fails only when the presenter uses it as that type.
 */
abstract class BaseActivity<VB : ViewBinding, V : IView, P : BasePresenter<V>> :
    AppCompatActivity(), IView {

    /**
     * 数据绑定
     */
    lateinit var binding: VB

    /**
     * Presenter, 由子类定义
     */
    abstract val presenter: P?

    /**
     * 初始化视图
     */
    abstract fun initView()

    /**
     * 初始化数据
     */
    abstract fun initData()

    /**
     * 重写finish取消activity跳转动画
     */
    override fun finish() {
        // The transition override comes right after finish so that it replaces the exit animation
        // for this close.
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The activity's own handling runs first. After that, every added fragment at any depth
        // sees the same result.
        dispatchActivityResultToFragments(requestCode, resultCode, data)
    }

    /**
     * 分发 Activity 的结果回调到所有已添加的 Fragment（包括嵌套子 Fragment）
     */
    private fun dispatchActivityResultToFragments(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The ArrayDeque works as a stack. removeLast gives a depth-first walk in which a parent
        // comes before its children and later fragments come before earlier ones. For example,
        // top-level [A, B] where B holds child C is visited as B, C, A.
        val fragmentQueue = ArrayDeque<Fragment>()
        fragmentQueue.addAll(supportFragmentManager.fragments)

        while (fragmentQueue.isNotEmpty()) {
            val fragment = fragmentQueue.removeLast()

            // This check comes before the enqueue below, so the children of a skipped fragment are
            // never visited.
            if (!fragment.isAdded || fragment.isDetached || fragment.isRemoving) continue

            if (fragment is CallbackFromActivityRequest) {
                fragment.onActivityResultFragment(requestCode, resultCode, data)
            }

            // 递归子 FragmentManager
            fragment.childFragmentManager.fragments.forEach {
                fragmentQueue.add(it)
            }
        }
    }

    /**
     * 分发权限结果到所有已添加的 Fragment（包括嵌套子 Fragment）
     */
    private fun dispatchPermissionsResultToFragments(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // This uses the same stack walk and skip rules as the activity-result dispatcher, so both
        // callbacks reach fragments in the same order.
        val fragmentQueue = ArrayDeque<Fragment>()
        fragmentQueue.addAll(supportFragmentManager.fragments)

        while (fragmentQueue.isNotEmpty()) {
            val fragment = fragmentQueue.removeLast()

            if (!fragment.isAdded || fragment.isDetached || fragment.isRemoving) continue

            if (fragment is CallbackFromActivityRequest) {
                fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults)
            }

            // 递归子 FragmentManager
            fragment.childFragmentManager.fragments.forEach {
                fragmentQueue.add(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both branches of the agreement check end in portrait. Only the mechanism differs:
        // ScreenUtils once the user_agreement_agreed preference is true, and the orientation field
        // otherwise.
        super.onCreate(savedInstanceState)

        // 根据用户协议同意状态设置屏幕方向
        if (SpUtil.getBoolean("user_agreement_agreed", false)) {
            // 已同意用户协议，通过工具类设置为竖屏
            ScreenUtils.setPortrait(this)
        } else {
            // 未同意用户协议，强制竖屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        //设置状态栏
        setStatusBar()

        // The binding must be assigned before initView, because subclasses read it there.
        binding = ViewBindingUtils.inflateBinding(layoutInflater, javaClass)
        setContentView(binding.root)

        // A null presenter skips both steps. Otherwise the presenter observes the activity
        // lifecycle and receives this activity as its view before initView and initData run.
        presenter?.let {
            lifecycle.addObserver(it)
            it.attachView(this as V)
        }

        initView()
        initData()
    }

    /**
     * 检查并设置安全边距。
     *
     * @param view 要设置边距的根View。
     * @param onDataBack 回调函数，返回底部边距。
     */
    open fun setSafety(view: View, onDataBack: (String) -> Unit = {}) {
        // On Android 10 and later, the callback fires whenever insets are dispatched to the view.
        // It can therefore run several times, and only after the view is attached. Earlier
        // versions call it once, synchronously, with the navigation bar dimension. In both cases
        // the value is a pixel count passed as a string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 使用 OnApplyWindowInsetsListener 来确保在布局完成后立即获取到边距信息
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                // 获取系统栏（状态栏和导航栏）的 WindowInsets
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // 回调导航栏的底部边距
                onDataBack(systemBars.bottom.toString())
                // 返回原始的 insets，不修改插图
                insets
            }
        } else {
            onDataBack(getNavigationBarHeight().toString())
        }
    }

    /**
     * 获取导航栏高度 (使用旧的方式)
     */
    private fun getNavigationBarHeight(): Int {
        // getIdentifier returns 0 when the platform lacks the dimension, so the height falls back
        // to 0 instead of throwing.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup runs after super.onDestroy. LoadingUtils.onDestroy receives no activity, so it
        // cannot tell which activity is being destroyed.
        presenter?.detachView()
        // 当 Activity 销毁时，也调用 LoadingUtils 的 onDestroy 方法
        LoadingUtils.onDestroy()
        // Flutter's login events stop using this activity, if they did.
        JumpFlutterUtils.unregisterFlutterEventListeners(this)
    }
    
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Superclass handling comes first. Then the same results go to every
        // CallbackFromActivityRequest fragment in the tree.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 分发权限结果到所有已添加的 Fragment
        dispatchPermissionsResultToFragments(requestCode, permissions, grantResults)
    }

    // 全面屏，沉浸式状态栏
    fun setStatusBar(){
        // This is called from onCreate before setContentView, so every subclass starts with
        // transparent bars and dark status icons. Calling setStatusBarColor later replaces that
        // setup.
        setTransparentStatusBar()
    }
    

    //==============================指定状态栏颜色==============================//

    /**
     * 设置状态栏颜色（传入颜色资源 ID）
     * 兼容 Android 5+ 版本
     */
    fun setStatusBarColor(colorResId: Int) {
        val colorInt = ContextCompat.getColor(this, colorResId)
        setStatusBarColorInt(colorInt)
    }

    /**
     * 设置状态栏颜色（传入 int 颜色值）
     * 动态适配状态栏图标颜色，兼容 Android 5+ 版本
     */
    fun setStatusBarColorInt(@ColorInt color: Int) {
        // On Android 11 and later, the nested version checks always pass. The light-navigation
        // flag is assigned outright, which wipes earlier visibility flags, and the light-status
        // bit is then added or cleared on top of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  // Android 11+
            window.setDecorFitsSystemWindows(false)
            window.statusBarColor = color
            window.navigationBarColor = Color.TRANSPARENT

            // 设置导航栏浅色模式（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.isNavigationBarContrastEnforced = false
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }

            // 设置状态栏图标颜色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Android 6+
                // White gives luminance 1.0, so it gets dark icons. Mid-gray 0xFF808080 gives
                // about 0.22 and counts as dark, so its icons stay light.
                if (isLightColor(color)) {
                    // 浅色背景，深色图标
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // 深色背景，浅色图标
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        } else {  // Android 5-10
            // On Android 10 and earlier, all flags are collected in one variable and written once
            // at the end. That write replaces whatever visibility flags the decor view had,
            // including those set by setTransparentStatusBar.
            window.statusBarColor = color
            window.navigationBarColor = Color.TRANSPARENT

            // 设置基础标志位
            var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            // 添加导航栏浅色图标标志（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }

            // 设置状态栏图标颜色（Android 6+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isLightColor(color)) {
                    // 浅色背景，深色图标
                    flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // 深色背景，浅色图标
                    flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }

            window.decorView.systemUiVisibility = flags
        }
    }

    /**
     * 判断颜色是否为浅色
     */
    private fun isLightColor(@ColorInt color: Int): Boolean {
        // calculateLuminance returns relative luminance from 0 for black to 1 for white. A value
        // of 0.5 or above counts as light.
        return ColorUtils.calculateLuminance(color) >= 0.5
    }



    //==============================透明状态栏&透明导航栏==============================//


    /**
     * 设置透明状态栏（沉浸式）
     * 兼容 Android 5+ 版本
     */
    fun setTransparentStatusBar() {
        // This mirrors setStatusBarColorInt with a transparent color, except that the light-status
        // flag is always set. Status icons are therefore dark whatever is drawn behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  // Android 11+
            window.setDecorFitsSystemWindows(false)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT

            // 设置导航栏浅色模式（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.isNavigationBarContrastEnforced = false
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Android 6+
                // 设置状态栏图标为深色（适用于浅色背景）
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {  // Android 5-10
            // This uses the same single-write flag build as the colored variant. The layout flags
            // let content draw under both bars.
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT

            // 设置基础标志位
            var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            // 添加导航栏浅色图标标志（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Android 6+
                // 设置状态栏图标为深色（适用于浅色背景）
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }

            window.decorView.systemUiVisibility = flags
        }
    }
    
}
