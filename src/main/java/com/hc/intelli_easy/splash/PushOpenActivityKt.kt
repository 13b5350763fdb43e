@file:JvmName("PushOpenActivityKt")

package com.hc.intelli_easy.splash

import org.json.JSONObject

/**
 * Turns every \" into ", then re-indents with 2 spaces. Throws JSONException when the result is
 * not a JSON object, for example {\"a\":1} becomes {"a": 1} spread over lines.
 */
fun String.formatJson():String{
  val formattedJsonStr= this.replace("\\\"","\"")
    //将普通 JSON 字符串转成格式化后的 JSON 字符串
    return JSONObject(formattedJsonStr).toString(2)
}
