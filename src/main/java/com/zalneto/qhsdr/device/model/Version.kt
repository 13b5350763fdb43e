/*
 * Mutable holder that pairs raw version bytes with a type and a readable name.
 */
package com.zalneto.qhsdr.device.model

data class Version(
    var version : ByteArray,
    var type : String,
    var versionName : String,

)
