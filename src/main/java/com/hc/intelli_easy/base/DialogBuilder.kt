/*
 * Collects dialog settings through chained setters that each store one value and return the same
 * builder, and create() then builds an anonymous BaseDialog subclass whose overrides read those
 * values back. The overrides read the builder's fields at the moment they are called, not when
 * create() runs. So every dialog made by one builder shares its settings, and a setter called
 * after create() still reaches dialogs that were already built. setInflateViewBinding is required.
 * initView and initData are optional and are skipped when they are unset.
 */
package com.hc.intelli_easy.base

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

class DialogBuilder<VB : ViewBinding>(private val context: Context) {
    private var margin:Int=0
    private var width:Int=-2
    private var height:Int=-2
    private var gravity:Int=Gravity.CENTER
    private var animation:Int=-1
    private var cancelable:Boolean=true
    private var canceledOnTouchOutside:Boolean=true
    private var initView:((VB, BaseDialog<VB>) -> Unit)?=null
    private var initData:((VB, BaseDialog<VB>) -> Unit)?=null
    private var inflateViewBinding: ((LayoutInflater) -> VB)?=null
    companion object{
        /**
         * Entry point for the chain. VB usually has to be written out, as in
         * DialogBuilder.with<MyBinding>(context), because the context argument does not fix the
         * type unless the expected type does.
         */
        fun <VB: ViewBinding> with(context: Context): DialogBuilder<VB> {
            return DialogBuilder(context)
        }
    }
    fun setAnimation(animation:Int): DialogBuilder<VB> {
        this.animation=animation
        return this
    }
    fun setCancelable(cancelable:Boolean): DialogBuilder<VB> {
        this.cancelable=cancelable
        return this
    }

    fun setCanceledOnTouchOutside(canceledOnTouchOutside:Boolean): DialogBuilder<VB> {
        this.canceledOnTouchOutside=canceledOnTouchOutside
        return this
    }
    fun setInitView(initView:(VB, BaseDialog<VB>)->Unit): DialogBuilder<VB> {
        this.initView=initView
        return this
    }
    fun setHeight(height:Int): DialogBuilder<VB> {
        this.height=height
        return this
    }
    fun setWidth(width:Int): DialogBuilder<VB> {
        this.width=width
        return this
    }
    fun setGravity(gravity:Int): DialogBuilder<VB> {
        this.gravity=gravity
        return this
    }
    fun setMargin(margin:Int): DialogBuilder<VB> {
        this.margin=margin
        return this
    }
    fun setInitData(initData:(binding:VB, dialog:BaseDialog<VB>)->Unit): DialogBuilder<VB> {
        this.initData=initData
        return this
    }
    fun setInflateViewBinding(inflateViewBinding:(inflate:LayoutInflater)->VB): DialogBuilder<VB> {
        this.inflateViewBinding=inflateViewBinding
        return this
    }

    /**
     * Each call returns a new dialog object, but there are no copies: every dialog built here
     * reads from this same builder.
     */
    fun create(): BaseDialog<VB> {
        return object : BaseDialog<VB>(context) {
            override fun getAnimation(): Int {
                return this@DialogBuilder.animation
            }

            override fun isCancelable(): Boolean {
                return this@DialogBuilder.cancelable
            }

            override fun isCanceledOnTouchOutside(): Boolean {
                return this@DialogBuilder.canceledOnTouchOutside
            }

            override fun initData() {
                // Passes the dialog's own binding together with the dialog instance. If no
                // callback was set, this step does nothing.
                this@DialogBuilder.initData?.invoke(binding, this)
            }

            override fun initView() {
                // Same pattern as initData, and it is also a no-op when no callback was set.
                this@DialogBuilder.initView?.invoke(binding, this)
            }

            override fun getHeight(): Int {
                return this@DialogBuilder.height
            }
            override fun getWidth(): Int {
                return this@DialogBuilder.width
            }
            override fun getGravity(): Int {
                return this@DialogBuilder.gravity
            }
            override fun getMargin(): Int {
                return this@DialogBuilder.margin
            }
            override fun inflateViewBinding(inflater: LayoutInflater): VB {
                val viewBinding = this@DialogBuilder.inflateViewBinding?.invoke(inflater)
                // Throws IllegalArgumentException when setInflateViewBinding was never called, so
                // the dialog fails as soon as it tries to inflate its binding.
                return viewBinding ?: throw IllegalArgumentException("inflateViewBinding must be set")
            }
        }
    }
}
