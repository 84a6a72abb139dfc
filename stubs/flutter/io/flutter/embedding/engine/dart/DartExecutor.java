/* Stand-in of the Flutter embedding (the host that runs the Dart UI; not served by any registry here). No Dart runs. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    /** There is no Dart to run: the messenger is ready as it is. */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public static final class DartEntrypoint {
        /**
         * Carries no bundle path or function name; Flutter's default names main.
         */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
