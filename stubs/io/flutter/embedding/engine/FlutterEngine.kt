// Stand-in for the Flutter engine: runs no Dart code, only carries the channels' messages.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * context is ignored here. Flutter's engine uses it to start.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
