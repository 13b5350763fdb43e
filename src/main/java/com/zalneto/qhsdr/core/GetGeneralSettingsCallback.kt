/*
 * Hands a GeneralSettingsResponse to its handler through an is-check smart cast and ignores other
 * types; SetGeneralSettingsCallback filters on the same type.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.GeneralSettingsResponse

class GetGeneralSettingsCallback(private val callback: (GeneralSettingsResponse) -> Unit) :
    ((Any) -> Unit) {
    override fun invoke(response: Any) {
        if (response is GeneralSettingsResponse) {
            callback(response)
        }
    }
}
