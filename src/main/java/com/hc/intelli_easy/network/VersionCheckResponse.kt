/*
 * Holds nine version-check fields, all non-nullable, as one parcelable value.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The parcelize plugin generates writeToParcel and CREATOR, writing fields in declaration order.
 */
@Parcelize

data class VersionCheckResponse(
    val appType: Int,
    val content: String,
    val isEnable: Int,
    val noticeTitle: String,
    val publicationTime: String,
    val toastTitle: String,
    val updateType: Int,
    val updateUrl: String,
    val verNo: String
) : Parcelable
