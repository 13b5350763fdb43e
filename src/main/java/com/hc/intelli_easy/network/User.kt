/*
 * Carries a user's id, name and email as one parcelable value.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class User(val id: Int, val name: String, val email: String) : Parcelable
