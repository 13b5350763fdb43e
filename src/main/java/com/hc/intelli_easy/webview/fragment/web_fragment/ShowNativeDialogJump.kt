/*
 * Opens a Flutter page chosen at each invocation, "/points" when the shared flag is true and
 * "/vip_upgrade" otherwise. Because the flag is a Ref.BooleanRef, changes its holder makes after
 * construction decide the route.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import com.hc.intelli_easy.utils.JumpFlutterUtils
import kotlin.jvm.internal.Ref

internal class ShowNativeDialogJump(
    private val isVip: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // 是VIP:跳转到赚点消耗页，否为非VIP:跳转升级VIP页面
        if (isVip.element) {
            JumpFlutterUtils.jumpFlutterPage("/points")
        } else {
            JumpFlutterUtils.jumpFlutterPage("/vip_upgrade")
        }
    }
}
