/*
 * Contract for bridge actions: start() runs one decoded page request.
 */
package com.hc.unit_webview.webview.handleMessage.controller;

public interface BaseController {
    void start();
}
