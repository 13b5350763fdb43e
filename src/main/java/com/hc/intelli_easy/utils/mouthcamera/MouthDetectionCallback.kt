package com.hc.intelli_easy.utils.mouthcamera

/**
 * 嘴巴检测回调接口
 */
interface MouthDetectionCallback {
    /**
     * 检测成功回调
     * @param imagePath 图片路径
     */
    fun onSuccess(imagePath: String)

    /**
     * 检测失败或出错回调
     * @param errorMsg 错误信息
     */
    fun onError(errorMsg: String)

    /**
     * 用户取消回调
     */
    fun onCancel()
}
