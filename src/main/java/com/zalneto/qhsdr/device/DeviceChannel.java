/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.zalneto.qhsdr.device;

public abstract class DeviceChannel {
}
