package com.hc.intelli_easy.flutter_boot;

import com.idlefish.flutterboost.containers.FlutterBoostActivity;

/**
 * Container of the Flutter routes that are not opaque; the manifest gives it a transparent theme.
 */
public class TransparencyPageActivity extends FlutterBoostActivity {
}
