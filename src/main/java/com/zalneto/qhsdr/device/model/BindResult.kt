/*
 * Immutable outcome of a bind: success flag, token and message text.
 */
package com.zalneto.qhsdr.device.model

data class BindResult(
    val success: Boolean,
    val token: String,
    val msg: String
)
