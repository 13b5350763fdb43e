/*
 * A no-argument callback with an empty body, so calling it does nothing.
 */
package com.zalneto.qhsdr.device

internal object RecordFileListDone : () -> Unit {
    override fun invoke() {}
}
