package com.zalneto.qhsdr.device

/**
 * 录音状态
 */
enum class RecordState {
    /**
     * The RCORDING spelling is part of name() and valueOf(), so renaming it changes those strings.
     */
    RCORDING,   //录音中
    STOPPED,    //录音结束或停止
    PAUSED,     //暂停
    RESUME,     //恢复
    DEFAULT     //默认（闲置）
}
