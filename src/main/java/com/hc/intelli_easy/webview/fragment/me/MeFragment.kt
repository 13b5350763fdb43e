/*
 * Embeds a FlutterBoost Flutter page as a fragment. The page renders as a transparent texture on a
 * fixed cached engine that outlives the fragment. newInstance packs the page url, its params
 * tagged with embeddedInMainTab, and a random unique id into the arguments. Every resume forces
 * dark status bar icons, and closing the container finishes the host activity.
 */
package com.hc.intelli_easy.webview.fragment.me

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import com.idlefish.flutterboost.containers.FlutterBoostFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.android.TransparencyMode
import java.util.UUID

/**
 * 我的Fragment
 */
class MeFragment : FlutterBoostFragment() {

    companion object {
        private const val TAG = "MeFragmentStatusBar"
        private const val ARG_UNIQUE_ID = "unique_id"
        private const val ARG_URL = "url"
        private const val ARG_URL_PARAMS = "url_param"

        /**
         * 创建MeFragment实例
         * @param url 要打开的Flutter页面URL
         * @param urlParams URL参数
         */
        fun newInstance(url: String, urlParams: Map<String, Any>? = null): MeFragment {
            val fragment = MeFragment()
            val args = Bundle()
            args.putString(ARG_URL, url)

            // 添加标记表示这是嵌入在主Tab中的页面
            val modifiedParams = HashMap(urlParams ?: emptyMap<String, Any>())
            // The copy leaves the caller's map unchanged, and a null map yields just
            // {embeddedInMainTab=true}.
            modifiedParams["embeddedInMainTab"] = true
            // Bundle.putSerializable needs a Serializable value, which HashMap is.
            args.putSerializable(ARG_URL_PARAMS, HashMap(modifiedParams))

            // A fresh random UUID on each call gives every instance a distinct id, even for the
            // same url.
            args.putString(ARG_UNIQUE_ID, UUID.randomUUID().toString())
            fragment.arguments = args
            return fragment
        }
    }

    override fun getRenderMode() = RenderMode.texture

    override fun getTransparencyMode() = TransparencyMode.transparent

    override fun getContextActivity(): Activity? {
        return activity
    }

    /**
     * The result map is ignored, and the activity hosting this fragment is finished.
     */
    override fun finishContainer(result: Map<String, Any>?) {
        activity?.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        bundle: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, bundle)
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "MeFragment onResume - setting status bar to dark text")
        // Reapplied on each resume, so dark icons return whenever this fragment comes back to the
        // foreground.
        setStatusBarDarkText()
    }

    /**
     * 强制设置状态栏为黑色文字（用于浅色背景）
     */
    private fun setStatusBarDarkText() {
        val activity = this.activity ?: return
        // On API 30+, passing the flag as both value and mask changes only the light-status-bar
        // bit. Below API 23 nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            Log.d(TAG, "Android 11+ status bar dark text set")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The OR keeps existing visibility flags and adds only the light-status-bar flag.
            activity.window.decorView.systemUiVisibility =
                activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            Log.d(TAG, "Android 5.0-10 status bar dark text set")
        }
    }

    override fun getCachedEngineId(): String? {
        return "flutter_boost_default_engine"
    }

    /**
     * Keeps the cached engine alive when this fragment is destroyed.
     */
    override fun shouldDestroyEngineWithHost(): Boolean {
        return false
    }
}
