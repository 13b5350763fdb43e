/*
 * Holds one page of a user's session list: the total count, the start offset and the file items.
 */
package com.zalneto.qhsdr.model.response

data class SessionListResponse(
    var uid: Int = 0,
    /**
     * 用户数据量
     */
    var totals: Int = 0,
    /**
     * 本次数据量起始位置
     */
    var start: Int = 0,
    /**
     * session id 数据
     */
    var item : List<FileInfo> = emptyList()
)
