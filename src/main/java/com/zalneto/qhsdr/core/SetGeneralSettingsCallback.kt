package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.GeneralSettingsResponse

class SetGeneralSettingsCallback(
    private val callback: (GeneralSettingsResponse) -> Unit
) :
    ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Callback fires only for GeneralSettingsResponse; other payloads are ignored.
        if (p1 is GeneralSettingsResponse) {
            callback(p1)
        }
    }
}
