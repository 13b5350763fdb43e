package com.hc.intelli_easy.utils

import android.content.Intent

/**
 * Receives the activity and permission results of the Flutter container that a bridge call is
 * waiting for.
 */
interface BridgeActivityResultCallback {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
