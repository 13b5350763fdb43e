/*
 * Describes an update package by tag, version range, size, crc and download URL, and converts it
 * to and from a JSON string. Both directions use the same seven keys, so a string from toJson
 * parses back with fromJson.
 */
package com.zalneto.qhsdr.device.model

import androidx.annotation.Keep
import java.io.Serializable
import org.json.JSONObject

@Keep
data class OTAInfo(
  val tag: String, val fromVersion: String, val toVersion: String, val fileSize: Long,
  val crc: String, val url: String, val msg: String = ""
) : Serializable {

  companion object {

    /**
     * Returns null when json is null or malformed, or when any key is missing, since the getters
     * throw and the exception is swallowed. A payload without "msg" therefore yields null despite
     * the constructor default.
     */
    fun fromJson(json: String?): OTAInfo? {
      var otaInfo: OTAInfo? = null
      try {
        if (json != null) {
          val jsonObject = JSONObject(json)
          val tag = jsonObject.getString("tag")
          val fromVersion = jsonObject.getString("fromVersion")
          val toVersion = jsonObject.getString("toVersion")
          val fileSize = jsonObject.getLong("fileSize")
          val crc = jsonObject.getString("crc")
          val url = jsonObject.getString("url")
          val msg = jsonObject.getString("msg")
          otaInfo = OTAInfo(tag, fromVersion, toVersion, fileSize, crc, url, msg)
        }
      } catch (_: Exception) {
      }
      return otaInfo
    }
  }

  /**
   * Yields null only if building the JSON throws.
   */
  fun toJson(): String? {
    try {
      val jsonObject = JSONObject()
      jsonObject.put("tag", tag)
      jsonObject.put("fromVersion", fromVersion)
      jsonObject.put("toVersion", toVersion)
      jsonObject.put("fileSize", fileSize)
      jsonObject.put("crc", crc)
      jsonObject.put("url", url)
      jsonObject.put("msg", msg)
      return jsonObject.toString()
    } catch (_: Exception) {
    }
    return null
  }
}
