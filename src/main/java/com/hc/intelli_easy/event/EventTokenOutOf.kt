/*
 * Holds only a constant action string, so the event can be named without creating an instance.
 */
package com.hc.intelli_easy.event

class EventTokenOutOf {
    companion object{
        const val ACTION = "token_out_of"
    }
}
