/*
 * Parcelable data record for a post with ids, title and body.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Post(
    val id: Int,
    val title: String,
    val body: String,
    val userId: Int
) : Parcelable
