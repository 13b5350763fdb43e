/*
 * Integer-coded binding states, from ERROR at -1 to BOUND at 3.
 */
package com.zalneto.qhsdr.device

/**
 * 绑定状态值
 */
enum class BindState(val value: Int) {
    ERROR(-1), UNBIND(0),CHECKING(1),BINDING(2), BOUND(3)
}
