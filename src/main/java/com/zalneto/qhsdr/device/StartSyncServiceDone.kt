/*
 * A no-argument callback whose body is empty; invoking it does nothing.
 */
package com.zalneto.qhsdr.device

internal object StartSyncServiceDone : () -> Unit {
    override fun invoke() {}
}
