// Stand-in for Flutter's Dart executor: no registry serves Flutter's engine. It only gives the
// engine's binary messenger.
package io.flutter.embedding.engine.dart;

import plugin.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();

    /** The binary messenger. */
    public BinaryMessenger i() {
        return messenger;
    }
}
