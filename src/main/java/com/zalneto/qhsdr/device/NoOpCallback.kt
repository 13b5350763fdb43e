package com.zalneto.qhsdr.device

/**
 * 空回调 — 替代 {} 内联 lambda
 */
internal object NoOpCallback : () -> Unit {
    /**
     * Shared instance for places that need a callback but no action.
     */
    override fun invoke() {}
}
