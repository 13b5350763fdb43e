/*
 * Lists mouth check outcomes, each with its user prompt; only MOUTH_OPEN carries the success
 * message.
 */
package com.hc.intelli_easy.utils.mouthcamera

// 口腔检测结果枚举
enum class MouthCheckResult(val message: String) {
    NO_FACE("未检测到人脸，请正对屏幕"),
    NO_MOUTH_CONTOUR("无法识别嘴部轮廓"),
    NO_MOUTH_IN_CENTER("请将嘴部置于画面中央"),
    MOUTH_CLOSED("未检测到张嘴动作，请张开嘴巴"),
    MOUTH_OPEN_INSUFFICIENT("张嘴幅度不足，请充分张嘴"),
    MOUTH_OPEN("检测成功")
}
