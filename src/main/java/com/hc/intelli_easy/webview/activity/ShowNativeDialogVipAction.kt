package com.hc.intelli_easy.webview.activity

import com.hc.intelli_easy.utils.JumpFlutterUtils
import kotlin.jvm.internal.Ref

internal class ShowNativeDialogVipAction(
    // Shared flag, read when the action runs rather than when it is created
    private val isVip: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        if (isVip.element) {
            JumpFlutterUtils.jumpFlutterPage("/points")
        } else {
            JumpFlutterUtils.jumpFlutterPage("/vip_upgrade")
        }
    }
}
