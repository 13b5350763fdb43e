/*
 * Takes an id, asks the activity's presenter for the matching record URL and opens that URL in a
 * new web activity, wrapped in OpenNewWeb.
 */
package com.hc.intelli_easy.webview.activity

import com.hc.intelli_easy.webview.bean.OpenNewWeb

internal class OpenNewWebAction(
    private val activity: MyWebActivity
) : (String) -> Unit {

    override fun invoke(id: String) {
        MyWebActivity.navigateToWebViewActivity(
            activity,
            OpenNewWeb(activity.presenter.getRecordUrl(id))
        )
    }
}
