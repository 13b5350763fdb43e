package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.GeneralSettingsResponse

class GetGeneralSettingsCallback(private val callback: (GeneralSettingsResponse) -> Unit) :
    ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Callback runs only for GeneralSettingsResponse; anything else is ignored.
        if (p1 is GeneralSettingsResponse) {
            callback(p1)
        }
    }
}
