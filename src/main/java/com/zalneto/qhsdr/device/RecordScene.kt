/*
 * Recording scene kinds, each tied to a fixed integer from 0 to 7.
 */
package com.zalneto.qhsdr.device

enum class RecordScene(val value: Int) {
    UNKNOWN(0),
    NORMAL(1),
    PHONE(2),
    INTERVIEW(3),
    SPEECH(4),
    MEMORY(5),
    MUSIC(6),
    HIRES(7)
}
