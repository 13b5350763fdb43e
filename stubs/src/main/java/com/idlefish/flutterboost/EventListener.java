// Stand-in for Flutter Boost's EventListener (com.idlefish.flutterboost).
package com.idlefish.flutterboost;

import java.util.Map;

public interface EventListener {
    void onEvent(String key, Map<String, Object> args);
}
