/*
 * An exception callback that ignores whatever error it is given, taking no action.
 */
package com.zalneto.qhsdr.device

internal object StartSyncServiceError : (Exception) -> Unit {
    override fun invoke(e: Exception) {}
}
