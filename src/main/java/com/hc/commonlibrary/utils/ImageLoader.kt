/*
 * Declares a singleton object with no members, state or behavior.
 */
package com.hc.commonlibrary.utils

object ImageLoader
