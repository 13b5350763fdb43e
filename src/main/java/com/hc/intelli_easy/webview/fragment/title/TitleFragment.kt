/*
 * Drives the title bar of a web page fragment from an OpenNewWeb value. initView wires the clicks
 * and calls showBar, and setOpenNewWeb can come later to reapply the bar once the view exists. The
 * drawer, points and messages buttons first check for a saved token and open one-click login
 * instead when there is none. New chat posts an OpenNewWeb event through EventBus without that
 * check.
 */
package com.hc.intelli_easy.webview.fragment.title

import androidx.core.view.isVisible
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseFragment
import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.databinding.FragmentTitleBinding
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.inter.TitleCallBack
import org.greenrobot.eventbus.EventBus

/**
 * Top bar of TitleAndSidebarFragment. The home page (no OpenNewWeb) and barType "1"/"2" show the
 * bar with drawer, new chat, points and messages; barType "3" shows the back bar; other types
 * show none, as in MyWebActivity.
 */
class TitleFragment(private var openNewWeb: OpenNewWeb? = null) :
    BaseFragment<FragmentTitleBinding, TitleContract.View, BasePresenter<TitleContract.View>>(),
    TitleContract.View {

    override val presenter: BasePresenter<TitleContract.View>? = null
    private var titleCallBack: TitleCallBack? = null

    fun setTitleCallback(callBack: TitleCallBack) {
        titleCallBack = callBack
    }

    fun setOpenNewWeb(openNewWeb: OpenNewWeb?) {
        this.openNewWeb = openNewWeb
        // While there is no view yet, the stored value waits until initView calls showBar.
        if (view != null) showBar()
    }

    /** 未登录时拉起一键登录 */
    private fun isCanJumpPage(): Boolean = if (SpUtil.getToken().isNullOrEmpty()) {
        JumpFlutterUtils.openOneLogin()
        false
    } else true

    override fun initView() {
        val bar = binding.titleLayout
        bar.leftRl.setOnClickListener { if (isCanJumpPage()) titleCallBack?.leftClick() }
        bar.newChatRl.setOnClickListener { EventBus.getDefault().post(OpenNewWeb("")) }
        bar.jifenRl.setOnClickListener { if (isCanJumpPage()) JumpFlutterUtils.jumpFlutterPage("/points") }
        bar.msgIconRl.setOnClickListener { if (isCanJumpPage()) JumpFlutterUtils.jumpFlutterPage("/notification") }
        binding.titleLayout3.webviewRlBack.setOnClickListener { titleCallBack?.finishBack() }
        showBar()
    }

    override fun initData() = Unit

    private fun showBar() {
        // A missing OpenNewWeb counts as type "1", and a type such as "4" hides both bars.
        val barType = if (openNewWeb == null) "1" else openNewWeb?.barType
        binding.titleLayout.root.isVisible = barType == "1" || barType == "2"
        binding.titleLayout3.root.isVisible = barType == "3"
        binding.titleLayout.newTitleTvLayoutS.isVisible = barType == "2"
        if (barType == "2") {
            binding.titleLayout.bigTitleTv.text = openNewWeb?.title
            // Falls back to the ai_generated_content string when the subtitle is null.
            binding.titleLayout.subTitleTv.text = openNewWeb?.subtitle ?: getString(R.string.ai_generated_content)
        }
        // Set for every bar type, even when the back bar stays hidden.
        binding.titleLayout3.webViewTitle.text = openNewWeb?.title
    }
}
