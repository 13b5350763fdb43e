/*
 * One status field, zero by default; @Keep protects it from shrinking.
 */
package com.zalneto.qhsdr.model.response

import androidx.annotation.Keep

@Keep
data class HandShakeResponseVo(
    var status: Int = 0 // 처리 status
)
