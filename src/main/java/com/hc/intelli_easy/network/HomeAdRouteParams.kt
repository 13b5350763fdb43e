package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 首页广告卡片统一路由参数。
 *
 * @property url 跳转链接 URL。
 * @property clientId 客户 ID，可空。
 * @property agentCode 业务员编码，可空。
 * @property businessType 业务类型，与常量 [BT_EXTERNAL_LINK]/[BT_INTERNAL_AGENT]/[BT_EXTERNAL_AGENT] 搭配使用。
 * @property agentName 业务员名称，可空。
 */
@Parcelize
data class HomeAdRouteParams(
    val url: String = "",
    val clientId: String? = null,
    val agentCode: String? = null,
    val businessType: Int = BT_EXTERNAL_LINK,
    val agentName: String? = null,
) : Parcelable {

    /**
     * Codes are not in numeric order. 2 (external link) is the constructor default, 1 is the
     * internal agent page, and 3 is the external agent page.
     */
    companion object {
        /** 外链。 */
        const val BT_EXTERNAL_LINK = 2
        /** 内链：业务员页。 */
        const val BT_INTERNAL_AGENT = 1
        /** 外链：业务员页。 */
        const val BT_EXTERNAL_AGENT = 3
    }
}
