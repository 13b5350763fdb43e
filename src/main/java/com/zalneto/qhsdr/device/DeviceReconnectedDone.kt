/*
 * A no-argument callback whose body is empty, so invoking it has no effect.
 */
package com.zalneto.qhsdr.device

internal object DeviceReconnectedDone : () -> Unit {
    override fun invoke() {}
}
