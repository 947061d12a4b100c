// Stand-in for the Flutter embedding, which can't be had here: an Activity that makes its engine in
// onCreate and hands it to configureFlutterEngine. No Dart code runs; the Dart side is whoever calls
// the engine's messenger (the example, the tests).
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

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
