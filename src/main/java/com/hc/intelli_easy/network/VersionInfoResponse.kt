/*
 * Declares the same nine fields, with matching names and types, as VersionCheckResponse, in a
 * separate parcelable class.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Being distinct classes, the two cannot stand in for each other where one type is expected.
 */
@Parcelize
data class VersionInfoResponse(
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
