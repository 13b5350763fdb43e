// Stand-in for Flutter Boost's ListenerRemover (com.idlefish.flutterboost): takes back a listener that addEventListener added.
package com.idlefish.flutterboost;

public interface ListenerRemover {
    void remove();
}
