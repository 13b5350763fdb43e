/*
 * Formats a project code as the first byte's character followed by the second byte as an unsigned
 * number, for example 0x41, 0x0C gives "A12".
 */
package com.zalneto.qhsdr.device.model

import com.zalneto.qhsdr.device.util.toHexString

internal fun parseProjectCode(bs: ByteArray): String {
    // 2 byte => char => ascii code
    return if (bs.size >= 2) {
        "" + Char(bs[0].toInt()) + bs[1].toUByte()
    } else {
        // Fewer than two bytes fall back to hex.
        bs.toHexString()
    }
}
