/*
 * Lifecycle states of an OTA upgrade; NONE is the initial state.
 */
package com.zalneto.qhsdr.device

enum class OTAState {
    UPDATING,
    COMPLETE,
    FAILURE,
    CANCEL,
    NONE
}
