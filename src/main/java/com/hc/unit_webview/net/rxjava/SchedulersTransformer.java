/*
 * Applies the standard threading to an Observable chain through compose: work subscribes on the IO
 * pool and results arrive on the Android main thread.
 */
package com.hc.unit_webview.net.rxjava;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 线程切换的操作转换器：把Observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())封装起来复用
 */
public class SchedulersTransformer<T> implements ObservableTransformer<T, T> {

    @Override
    public ObservableSource apply(Observable upstream) {
        // An earlier subscribeOn further upstream still takes precedence over this one.
        return upstream.subscribeOn(Schedulers.io())//在后台执行网络请求
                .observeOn(AndroidSchedulers.mainThread())//在主线程执行最终UI操作
                .unsubscribeOn(Schedulers.io())//当取消订阅时，确保在后台释放网络请求
                .onTerminateDetach();//终止时解除上下游引用，避免内存泄漏
    }

}
