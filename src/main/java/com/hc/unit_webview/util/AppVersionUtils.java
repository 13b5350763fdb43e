/*
 * Empty utility class with no fields or methods.
 */
package com.hc.unit_webview.util;

public class AppVersionUtils {
}
