// Stand-in for the Flutter engine: the Dart executor holds the messenger of the app's channels.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
