/*
 * Immutable record of a user's id, name and avatar, with value equality.
 */
package com.zalneto.qhsdr.device.model

data class UserInfo(val userId: String, val userName: String, val userAvatar: String)
