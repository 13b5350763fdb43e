/*
 * Forwards activity results and permission request results, with their request codes, to an
 * implementer.
 */
package com.hc.intelli_easy.webview.inter

import android.content.Intent

interface CallbackFromActivityRequest {
    fun onActivityResultFragment(requestCode: Int, resultCode: Int, data: Intent?)
    fun onRequestPermissionsResultFragment(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
