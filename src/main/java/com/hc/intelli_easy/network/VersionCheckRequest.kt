/*
 * Holds one integer type, parcelable for passing between Android components.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Omitting type at construction yields 2.
 */
@Parcelize
data class VersionCheckRequest(
    val type: Int = 2
) : Parcelable
