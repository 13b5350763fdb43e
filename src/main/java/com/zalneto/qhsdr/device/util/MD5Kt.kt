/*
 * Adds a String extension that returns its MD5 hex digest via MD5Utils.
 */
@file:JvmName("MD5Kt")

package com.zalneto.qhsdr.device.util

fun String.md5() = MD5Utils.md5(this)
