/*
 * A generic response envelope. Gson fills message from either "message" or "msg", and data may be
 * null.
 */
package com.hc.intelli_easy.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ApiResponse<T>(
    val code: Int,
    @SerializedName(value = "message", alternate = ["msg"])
    val message: String,
    val data: T?
) : Serializable
