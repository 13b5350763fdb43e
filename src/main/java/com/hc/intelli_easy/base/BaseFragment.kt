/*
 * Base for MVP fragments: it inflates the binding from the subclass's class in onCreateView, then
 * attaches an optional presenter in onViewCreated before running initView and initData. EventBus
 * registration is opt-in through needEventBus and follows the view lifecycle: register in
 * onViewCreated, unregister in onDestroyView. Failures there are logged, not thrown. The binding
 * is only valid between onCreateView and onDestroyView, when the presenter is also detached.
 */
package com.hc.intelli_easy.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.utils.ViewBindingUtils
import org.greenrobot.eventbus.EventBus

abstract class BaseFragment<VB : ViewBinding, V : IView, P : BasePresenter<V>> : Fragment(), IView {

    private var _binding: VB? = null
    /**
     * Reading this before onCreateView or after onDestroyView throws NullPointerException.
     */
    val binding: VB get() = _binding!!
    /**
     * The log tag defaults to the runtime subclass name.
     */
    open val TAG: String = javaClass.simpleName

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
     * 是否需要使用 EventBus
     * 默认返回 false，可重写此方法返回 true 来启用注册
     */
    open fun needEventBus(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = ViewBindingUtils.inflateBinding(inflater, container, javaClass)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 安全的 EventBus 反注册
        if (needEventBus()) {
            try {
                // The isRegistered guard keeps a fragment that never registered, for example after
                // a failed register, from reaching unregister.
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this)
                    android.util.Log.d(TAG, "EventBus unregistered for ${javaClass.simpleName}")
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "EventBus unregistration failed for ${javaClass.simpleName}: ${e.message}")
            }
        }

        // 清理资源
        _binding = null
        // The binding is cleared before the presenter is detached. A recreated view attaches the
        // presenter again in onViewCreated.
        presenter?.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter observes the fragment's lifecycle, not viewLifecycleOwner. When the view
        // is recreated, adding the same presenter again is ignored by LifecycleRegistry. The cast
        // to V is unchecked.
        presenter?.let {
            lifecycle.addObserver(it)
            it.attachView(this as V)
        }

        // 安全的 EventBus 注册
        if (needEventBus()) {
            try {
                // The guard avoids a double registration, which EventBus rejects with an
                // exception. Registration also throws when the class has no @Subscribe methods,
                // and that exception is logged and swallowed.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                    android.util.Log.d(TAG, "EventBus registered for ${javaClass.simpleName}")
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "EventBus registration failed for ${javaClass.simpleName}: ${e.message}")
            }
        }

        // 在View完全创建后再初始化数据
        initView()
        // initView and initData run after the presenter is attached and EventBus registration is
        // done, so both can already use the presenter.
        initData()
    }

}
