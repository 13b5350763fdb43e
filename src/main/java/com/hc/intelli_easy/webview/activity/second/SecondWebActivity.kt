/*
 * Shows a second web page inside a title-and-sidebar fragment, built from an OpenNewWeb parcel
 * passed under one intent key. Items with barType "1" are not shown here: they are posted on the
 * EventBus together with a change to tab 0, and the activity closes without animation. A later
 * intent delivered to this instance is held back and applied to the fragment on the next onResume.
 */
package com.hc.intelli_easy.webview.activity.second

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseActivity
import com.hc.intelli_easy.databinding.ActivitySecondBinding
import com.hc.intelli_easy.webview.bean.FragmentType
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.bean.TabChangeEvent
import com.hc.intelli_easy.webview.fragment.title_sidebar.TitleAndSidebarFragment
import org.greenrobot.eventbus.EventBus

class SecondWebActivity :
    BaseActivity<ActivitySecondBinding, SecondContract.View, SecondPresenter>(),
    SecondContract.View {
    private var titleAndSidebarFragment: TitleAndSidebarFragment? = null

    // 记录当前Activity对应的OpenNewWeb信息
    private var openNewWeb: OpenNewWeb? = null

    // 用于保存新的OpenNewWeb数据，等待onResume时处理刷新Fragment
    private var pendingOpenNewWeb: OpenNewWeb? = null

    override val presenter: SecondPresenter by lazy { SecondPresenter() }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every touch goes to the fragment first; its result is ignored, so normal dispatch always
        // runs as well.
        titleAndSidebarFragment?.fragmentDispatchTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    override fun initView() {
        openNewWeb = intent.getParcelableExtra(WEBVIEW_URL)
        Log.e(
            "AAAAAAAAAAAAAA",
            "initView: openNewWeb=${openNewWeb} barType=${openNewWeb?.barType}"
        )

        // With no parcel no fragment is added, so back presses fall through to the default finish.
        val safeOpenNewWeb = openNewWeb ?: return

        if (!TextUtils.isEmpty(safeOpenNewWeb.url)) {
            // For barType "1" the URL is handed off before any fragment exists, so this page never
            // shows content.
            if (safeOpenNewWeb.barType == "1") {
                handleBarTypeOne(safeOpenNewWeb)
                return
            }
            titleAndSidebarFragment =
                TitleAndSidebarFragment(safeOpenNewWeb, FragmentType.SECOND_PAGE)
            // commitAllowingStateLoss lets the replace go through even after state has been saved,
            // though the change can then be lost on restore.
            supportFragmentManager.beginTransaction()
                .replace(R.id.secondActivityFl, titleAndSidebarFragment!!)
                .commitAllowingStateLoss()
            Log.e("AAAAAAAAAAAAAA", "initView: 新的Activity创建了")
        }
    }

    /**
     * Without a fragment back finishes normally. With one, back only finishes when the fragment
     * reports that the web view, delete and share states all allow it; otherwise the press is consumed.
     */
    override fun onBackPressed() {
        titleAndSidebarFragment?.let { fragment ->
            if (fragment.isWebviewCanFinish() && fragment.isNoShowDeleteCanFinish() && fragment.isNoShowShareCanFinish()) {
                // 正常退出界面
                super.onBackPressed()
            }
        } ?: super.onBackPressed()
    }

    override fun initData() {
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val newOpenNewWeb: OpenNewWeb? = intent.getParcelableExtra(WEBVIEW_URL)
        // barType "1" is forwarded at once. Anything else, a null parcel included, is stored and
        // overwrites any earlier pending value.
        if (newOpenNewWeb != null && newOpenNewWeb.barType == "1") {
            handleBarTypeOne(newOpenNewWeb)
        } else {
            pendingOpenNewWeb = newOpenNewWeb
        }
    }

    override fun onResume() {
        super.onResume()
        // 在Activity可见时，优先处理pendingOpenNewWeb的数据
        pendingOpenNewWeb?.let {
            // If initView created no fragment, the data is still recorded as current but nothing
            // is refreshed.
            titleAndSidebarFragment?.refreshData(it)
            // 更新当前Activity的openNewWeb为最新数据
            openNewWeb = it
            pendingOpenNewWeb = null
        }
    }

    // barType为1时，交给首页打开该链接并关闭当前页面
    private fun handleBarTypeOne(data: OpenNewWeb) {
        try {
            if (TextUtils.isEmpty(data.url)) return

            Log.e("AAAAAAAAAAAAAA", "handleBarTypeOne: url=${data.url} 即将通过首页打开并关闭SecondWebActivity")
            // The OpenNewWeb is posted unchanged for whichever subscriber opens it, followed by a
            // switch to tab index 0.
            EventBus.getDefault().post(data)
            EventBus.getDefault().post(TabChangeEvent(0))

            finish()
            // Passing 0 for both animations suppresses the closing transition.
            overridePendingTransition(0, 0)
        } catch (e: Exception) {
            // If posting fails, the page is still closed the same way.
            Log.e("SecondWebActivity", "handleBarTypeOne error: ", e)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        private const val WEBVIEW_URL = "WEBVIEW_URL"

        @JvmStatic
        fun navigateToSecondActivity(context: Context, url: OpenNewWeb) {
            val intent = Intent(context, SecondWebActivity::class.java)
            // The parcel goes under WEBVIEW_URL, the key that initView and onNewIntent read back.
            intent.putExtra(WEBVIEW_URL, url)
            context.startActivity(intent)
        }
    }
}
