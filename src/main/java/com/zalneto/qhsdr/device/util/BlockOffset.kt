/*
 * Holds a start..end span and cuts a contained span out of it, returning whatever remains.
 */
package com.zalneto.qhsdr.device.util

internal data class BlockOffset(
    var start: Long,
    var end: Long
) {
    /**
     * For 0..100 minus 20..50 the result is 0..20 and 50..100; equal spans and spans not lying
     * inside this one both give null.
     */
    fun remove(offset: BlockOffset): List<BlockOffset>? {
        return if (offset.start == start && offset.end == end) {
            null
        } else if (offset.start > start && offset.end < end) {
            listOf(BlockOffset(start, offset.start), BlockOffset(offset.end, end))
        } else if (offset.start > start && offset.end == end) {
            listOf(BlockOffset(start, offset.start))
        } else if (offset.start == start && offset.end < end) {
            listOf(BlockOffset(offset.end, end))
        } else {
            null
        }
    }
}
