// Stand-in for the Flutter engine: an Activity that makes the engine in onCreate and hands it to
// configureFlutterEngine. flutterEngine is public here so that the Dart side's stand-in reaches it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    /**
     * This is empty here. Flutter's FlutterActivity registers the app's generated plugins in it.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
