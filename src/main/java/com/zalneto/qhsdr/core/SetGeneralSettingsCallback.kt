/*
 * Passes GeneralSettingsResponse values to its handler and ignores others, using the same response
 * type that GetGeneralSettingsCallback filters on.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.GeneralSettingsResponse

class SetGeneralSettingsCallback(
    private val callback: (GeneralSettingsResponse) -> Unit
) :
    ((Any) -> Unit) {
    override fun invoke(response: Any) {
        if (response is GeneralSettingsResponse) {
            callback(response)
        }
    }
}
