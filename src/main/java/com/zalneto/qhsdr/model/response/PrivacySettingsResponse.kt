/*
 * Mutable holder for a status and two privacy integers, each zero by default.
 */
package com.zalneto.qhsdr.model.response

data class PrivacySettingsResponse(
    var status: Int = 0x00,
    var privacy: Int = 0x00,
    var privacy1: Int = 0x00
)
