/*
 * Holds the encrypted password returned by a password reset.
 */
package com.zalneto.qhsdr.model.response

data class ResetPasswordResponse(
    /**
     * 加密后的密码
     */
    var password : String = ""
)
