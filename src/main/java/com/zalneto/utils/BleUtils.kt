/*
 * Stores and reads two strings, the ssn and the token, through SPUtil under fixed keys; reads fall
 * back to an empty string, and an empty ssn counts as absent.
 */
package com.zalneto.utils

import com.zalneto.qhsdr.device.util.SPUtil

object BleUtils {

    private const val SSN_KEY = "ssn_device112"

    private const val TOKEN_KEY = "token"

    fun getSsn() :String{
        SPUtil.getString(SSN_KEY, "")?.let { return it }
        return ""
    }

    fun hasSsn():Boolean{
        return SPUtil.getString(SSN_KEY, "") != ""
    }

    fun getToken() :String{
        SPUtil.getString(TOKEN_KEY, "")?.let { return it }
        return ""
    }

    fun setSsn(ssn: String){
        SPUtil.putString(SSN_KEY, ssn)
    }

    fun setToken(token: String){
        SPUtil.putString(TOKEN_KEY, token)
    }

    fun clearSsn(){
        // Writing an empty string rather than removing the key makes hasSsn report false
        // afterwards.
        SPUtil.putString(SSN_KEY, "")
    }

}
