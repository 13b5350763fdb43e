/*
 * Runs coroutines in viewModelScope and reports their state through two LiveData fields. When
 * showLoading is true, request sets _loading before launching and clears it in finally, so it
 * resets on success, failure or cancellation. Anything escaping the block reaches errorHandler,
 * which clears loading and calls the overridable handleError.
 */
package com.hc.intelli_easy.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {
    val _loading = MutableLiveData<Boolean>()

    val _error = MutableLiveData<String>()
    
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        _loading.value = false
        handleError(throwable)
    }
    
    open fun handleError(throwable: Throwable) {
        _error.value = "网络请求失败: ${throwable.message}"
    }
    
    fun launchOnUI(block: suspend CoroutineScope.() -> Unit): Job {
        return viewModelScope.launch(errorHandler) {
            block()
        }
    }
    
    fun <T> request(
        showLoading: Boolean = true,
        block: suspend () -> T,
        onSuccess: (T) -> Unit,
        onError: (String) -> Unit = { _error.value = it }
    ): Job {
        // The value is set synchronously before launching, so request must be called on the main
        // thread.
        if (showLoading) {
            _loading.value = true
        }
        
        return launchOnUI {
            try {
                val result = block()
                onSuccess(result)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cleared ViewModel reports no error, while finally
                // still resets loading.
                throw e
            } catch (e: Exception) {
                onError("网络请求失败: ${e.message}")
            } finally {
                if (showLoading) {
                    _loading.value = false
                }
            }
        }
    }
}
