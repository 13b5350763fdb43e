/*
 * Declares an empty interface with no methods.
 */
package com.hc.unit_webview.net.view;

public interface IBaseView {
}
