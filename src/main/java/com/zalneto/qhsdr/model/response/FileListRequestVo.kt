package com.zalneto.qhsdr.model.response

import androidx.annotation.Keep

@Keep
data class FileListRequestVo(
    var uid: Long = 0L,     //  사용자 인식자
    var single: Int = 0,    //   요청한 sessionID값만을 1개만 돌려줌
    var startSession: Long = 0L //   query해야할 파일이 있는 첫 sessionID값
)
