/*
 * A single stateless action whose invoke does nothing when called.
 */
package com.hc.intelli_easy.webview.activity

internal object StartRecordNoOpAction : () -> Unit {

    override fun invoke() {}
}
