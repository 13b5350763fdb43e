/*
 * Holds charging, volume and voltage integers, zero by default; @Keep keeps code shrinking from
 * removing or renaming it.
 */
package com.zalneto.qhsdr.model.response

import androidx.annotation.Keep

@Keep
data class HeartBeatResponseVo(
    var charging: Int = 0,
    var volume: Int = 0,
    var voltage: Int = 0,
)
