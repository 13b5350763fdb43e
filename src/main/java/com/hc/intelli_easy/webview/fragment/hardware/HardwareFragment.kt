/*
 * Shows the hardware device list supplied by the presenter, and switches to the empty view when
 * the list is empty or loading fails. Tapping a device asks the presenter for an authorization
 * code, then opens the recording web page built from it. It also measures how long the page is
 * visible. The start time resets on resume and whenever the fragment is shown. The elapsed time is
 * reported on pause, only while not hidden, and again when the fragment becomes hidden.
 */
package com.hc.intelli_easy.webview.fragment.hardware

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.hc.intelli_easy.base.BaseFragment
import com.hc.intelli_easy.databinding.FragmentHardwareBinding
import com.hc.intelli_easy.utils.sensors.TrackManager
import com.hc.intelli_easy.utils.sensors.TrackPageName
import com.hc.intelli_easy.webview.activity.MyWebActivity
import com.hc.intelli_easy.webview.adapter.HardwareDeviceAdapter
import com.hc.intelli_easy.webview.bean.HardwareDevice
import com.hc.intelli_easy.webview.bean.OpenNewWeb

/**
 * description ：硬件连接
 */
class HardwareFragment : BaseFragment<FragmentHardwareBinding, HardwareContract.View, HardwarePresenter>(),
    HardwareContract.View {
    /**
     * Remembers the last hidden state so onPause skips a visible period already reported when the
     * fragment was hidden.
     */
    private var myHidden: Boolean = false
    private val presenterInstance by lazy { HardwarePresenter() }
    override val presenter: HardwarePresenter get() = presenterInstance

    /**
     * Start of the current visible period in milliseconds; for example, set at 10000 and paused at
     * 25000, the reported time is 15000.
     */
    private var currentTime = 0L

    override fun initData() {
        // 加载设备列表
        presenter.loadDevices()
        currentTime = System.currentTimeMillis()
    }

    override fun initView() {
        // 设置设备列表
        binding.deviceRecyclerView.layoutManager = LinearLayoutManager(context)
    }

    // 显示设备列表
    override fun onDevicesLoaded(devices: List<HardwareDevice>) {
        if (devices.isEmpty()) {
            // 设备列表为空，显示空状态视图
            showEmptyState()
        } else {
            // 设备列表不为空，展示设备列表
            showDeviceList(devices)
        }
    }


    // 显示设备列表
    private fun showDeviceList(devices: List<HardwareDevice>) {
        binding.emptyState.visibility = View.GONE
        binding.deviceRecyclerView.visibility = View.VISIBLE

        // A new adapter is built for every delivered list, replacing any previous one.
        val adapter = HardwareDeviceAdapter(devices) { device ->
            onDeviceClick(device)
        }
        binding.deviceRecyclerView.adapter = adapter
    }

    // 显示空状态
    private fun showEmptyState() {
        binding.emptyState.visibility = View.VISIBLE
        binding.deviceRecyclerView.visibility = View.GONE
    }

    // 处理设备点击事件
    private fun onDeviceClick(device: HardwareDevice) {
        // The block runs only after a successful code request; with no stored token or a failed
        // request, no page opens.
        presenter.getAuthorizeCode(){
            val options = OpenNewWeb(presenter.getRecordUrl(it))
            MyWebActivity.navigateToWebViewActivity(requireActivity(), options)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        myHidden = hidden
        if (hidden) {
            val time = System.currentTimeMillis() - currentTime
            TrackManager.trackPageView(
                TrackPageName.AI_HARDWARE,
                time
            )
        } else {
            currentTime = System.currentTimeMillis()
        }
    }


    override fun onLoadError(message: String) {
        showEmptyState()
    }

    override fun onPause() {
        super.onPause()
        val time = System.currentTimeMillis() - currentTime
        if (!myHidden) {
            TrackManager.trackPageView(
                TrackPageName.AI_HARDWARE,
                time
            )
        }
    }

    override fun onResume() {
        super.onResume()

        currentTime = System.currentTimeMillis()
    }
}
