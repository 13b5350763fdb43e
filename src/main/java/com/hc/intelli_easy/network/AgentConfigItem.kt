/*
 * A Parcelable code and name pair, returned as a list by getAgentConfigList.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AgentConfigItem(
    val code: String,
    val name: String
) : Parcelable
