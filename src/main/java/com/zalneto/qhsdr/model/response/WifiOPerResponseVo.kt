/*
 * Holds message, code and path; @Keep stops code shrinking from removing or renaming it.
 */
package com.zalneto.qhsdr.model.response

import androidx.annotation.Keep

@Keep
data class WifiOPerResponseVo(
    var message: String = "",
    var code: Int = 0,
    var path: String = "",
)
