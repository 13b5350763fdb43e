/*
 * Mutable device identity of product key, device name and secret, annotated @Keep; equality and
 * hash both use all three fields.
 */
package com.zalneto.qhsdr.device.model

import androidx.annotation.Keep

@Keep
data class DeviceId(
    var productKey: String,
    var deviceName: String,
    var deviceSecret: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Exact class match, so null and subclass instances return false.
        if (other?.javaClass != DeviceId::class.java) {
            return false
        }

        other as DeviceId
        if (productKey != other.productKey) {
            return false
        }
        if (deviceName != other.deviceName) {
            return false
        }
        if (deviceSecret != other.deviceSecret) {
            return false
        }
        return true
    }

    /**
     * Combines the three field hashes with multiplier 31, matching the fields equals compares.
     */
    override fun hashCode(): Int {
        var result = productKey.hashCode()
        result = 31 * result + deviceName.hashCode()
        result = 31 * result + deviceSecret.hashCode()
        return result
    }
}
