/*
 * Helpers that resolve string resources and show short toasts through the application context.
 */
package com.zalneto.qhsdr.device.util

import android.widget.Toast
import com.zalneto.qhsdr.device.SmartVox

fun getString(id: Int): String = SmartVox.appContext.getString(id)

fun toast(msg: String?) =
    Toast.makeText(SmartVox.appContext, msg, Toast.LENGTH_SHORT).show()
