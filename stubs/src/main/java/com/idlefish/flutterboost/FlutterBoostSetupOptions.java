// Stand-in for Flutter Boost's FlutterBoostSetupOptions (com.idlefish.flutterboost). No Dart VM runs, so the Dart
// entrypoint and shell arguments are taken and not used; debug logging logs the stand-in's routes and events.
package com.idlefish.flutterboost;

import java.util.List;

public class FlutterBoostSetupOptions {
    private final boolean debugLoggingEnabled;

    private FlutterBoostSetupOptions(boolean debugLoggingEnabled) {
        this.debugLoggingEnabled = debugLoggingEnabled;
    }

    public boolean isDebugLoggingEnabled() {
        return debugLoggingEnabled;
    }

    public static class Builder {
        private boolean debugLoggingEnabled;

        public Builder dartEntrypointArgs(List<String> args) {
            return this;
        }

        public Builder isDebugLoggingEnabled(boolean enabled) {
            debugLoggingEnabled = enabled;
            return this;
        }

        public Builder shellArgs(String[] shellArgs) {
            return this;
        }

        public FlutterBoostSetupOptions build() {
            return new FlutterBoostSetupOptions(debugLoggingEnabled);
        }
    }
}
