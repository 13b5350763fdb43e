/*
 * Ties a view and a main-thread coroutine scope to a lifecycle. attachView stores the view and
 * creates a fresh scope. request launches work in that scope and registers the resulting job.
 * detachView, which onDestroy also calls, cancels the tracked jobs and the scope and drops the
 * view. Until attachView runs, and again after detachView, presenterScope is null, so request
 * returns null without running anything.
 */
package com.hc.intelli_easy.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.hc.commonlibrary.base.IView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BasePresenter<V : IView> : DefaultLifecycleObserver {
    var view: V? = null
    private val jobs = mutableListOf<Job>()
    
    var presenterScope: CoroutineScope? = null

    fun attachView(view: V) {
        this.view = view
        this.presenterScope = CoroutineScope(Dispatchers.Main + Job())
    }

    fun addJob(job: Job) {
        jobs.add(job)
        // The job removes itself once it completes, so jobs only holds work that is still running.
        job.invokeOnCompletion {
            jobs.remove(job)
        }
    }

    fun detachView() {
        view = null
        jobs.forEach { it.cancel() }
        jobs.clear()
        // Cancelling the scope also stops any coroutine launched in it without passing through
        // addJob.
        presenterScope?.cancel()
        presenterScope = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        detachView()
        owner.lifecycle.removeObserver(this)
    }

    /**
     * Each alias parameter defaults to the one before it, so whichever name a caller passes wins.
     * For example, passing only call makes request equal call.
     */
    fun <T> request(
        showLoading: Boolean = true,
        block: (suspend () -> T)? = null,
        onSuccess: ((T) -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
        // The presenters also name these four loading/toast/isShowCommonLoading, call/request,
        // onResult and onFailure.
        loading: Boolean = showLoading,
        toast: Boolean = loading,
        isShowCommonLoading: Boolean = toast,
        call: (suspend () -> T)? = block,
        request: (suspend () -> T)? = call,
        onResult: ((T) -> Unit)? = onSuccess,
        onFailure: ((String) -> Unit)? = onError
    ): Job? {
        // This handler only sees throwables that escape the try below, such as non-Exception
        // errors or an exception thrown by onFailure itself.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            onFailure?.invoke("网络请求失败: ${throwable.message}")
        }
        
        return presenterScope?.launch(exceptionHandler) {
            try {
                val result = request!!()
                onResult?.invoke(result)
            } catch (e: Exception) {
                // Cancellation is rethrown so that detachView stops work quietly instead of
                // reporting it as a failure.
                if (e is CancellationException) throw e
                onFailure?.invoke("网络请求失败: ${e.message}")
            }
        }?.also {
            addJob(it)
        }
    }
}
