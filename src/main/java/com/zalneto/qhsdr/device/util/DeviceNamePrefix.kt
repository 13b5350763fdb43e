/*
 * Accepts a device name only when it contains one of several known marker strings.
 */
package com.zalneto.qhsdr.device.util

object DeviceNamePrefix {
    fun isValidDeviceName(name: String?): Boolean {
        if (name.isNullOrEmpty()) {
            return false
        }
        // Matching is case-sensitive, and a marker may appear anywhere in the name, not only at
        // its start.
        return name.contains("REC-NOTE") ||
                name.contains("Nami AI Note") ||
                name.contains("录音笔") ||
                name.contains("360-AINOTE") ||
                name.contains("Haibot AI") ||
                name.contains("Haieasy") ||
                name.contains("BOTSLAB-AINOTE")

    }
}
