package com.zalneto.qhsdr.device

//录音模式
enum class RecordMode(val value: Int) {
    /**
     * Each mode's integer comes from value, not ordinal, so NORMAL is 1.
     */
    NORMAL(1),      //单独录音
    SIMULTANEOUS(2) //同时录音
}
