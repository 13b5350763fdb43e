package com.zalneto.qhsdr.constant

/**
 * BLE 命令类型枚举
 * 基于 APP 与设备之间的通讯协议
 */
enum class CommandType(val value: Int) {
    // 握手与认证
    HANDSHAKE(0x01),
    SSN(0x02),
    STATUS(0x03),
    TIME(0x04),
    UNBIND(0x05),

    // 系统管理
    SYSTEM_SPACE(0x06),
    RESET_PASSWORD(0x07),
    GENERAL_SETTINGS(0x08),
    BATTERY(0x09),
    WIFI_OPEN(0x0A),
    SCENE_CHANGE_NOTICE(0x0B),
    ENABLE_USB(0x0C), // 启用/禁用 USB 连接
    READ_INFORMATION(0x0D), //读取设备信息
    WIFI_ROUTER_CONFIG(0x0E), // WIFI 连接配置
    WIFI_ROUTER_QUERY(0x0F), // WIFI 链接路由器查询

    // 录音控制
    RECORDING_START_FROM_APP(0x14),//从 APP 开始录音
    /**
     * This is declared out of numeric order. Lookup goes by value, so declaration order does not
     * matter.
     */
    RECORDING_START_FROM_DEVICE(0x18),//设备按钮开始录音
    RECORDING_PAUSE(0x15),
    RECORDING_RESUME(0x16),
    RECORDING_END(0x17),
    SESSION_LIST(0x1A),//会话列表获取

    //文件传输
    FILE_HEADER(0x1C),
    SEND_STOP_TRANSFORM_FILE(0x1D), //停止传输文件
    SEND_FILE_DELETE_OR_RECEIVE_STOP_REC(0x1E),//文件删除或接收停止录音
    RECEIVE_FILE_DELETE(0x1F),//接收文件删除

    // LED 灯与指令
    RECORDING_LIGHT_1(0x21),
    RECORDING_LIGHT_2(0x22),
    RECORDING_MARK(0x23),

    // OTA 升级
    OTA_NOTIFICATION(0x32),
    OTA_COMPLETE(0x33),
    OTA_REQUEST(0x34),

    // 隐私与数据
    TRACKING_DATA(0x3D),

    // 用户设置
    FACTORY_RESET(0x66), // 恢复出厂设置
    PRIVACY_SETTINGS(0x67), // 隐私权限设置
    FILE_CLEAR(0x68), // 清理录音文件

    //心跳
    HEARTBEAT(110);// 连接保持

    companion object {
        /**
         * Returns null for any code that no constant carries. Codes must stay unique, because if
         * two shared one, the constant declared first would always win.
         */
        fun fromValue(value: Int): CommandType? {
            // values() builds a new array on each call, so every lookup scans every constant.
            return values().find { it.value == value }
        }
    }
}
