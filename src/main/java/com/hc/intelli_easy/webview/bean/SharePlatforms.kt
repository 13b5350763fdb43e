/*
 * Parcelable holder for a mutable list of platform strings plus one more string setting.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SharePlatforms(
    var platforms: List<String>,
    var supportSelectAllAndPoster: String
) : Parcelable
