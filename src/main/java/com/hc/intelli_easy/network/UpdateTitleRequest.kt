/*
 * Holds a single title string as a parcelable value for Android components.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UpdateTitleRequest(val title: String) : Parcelable
