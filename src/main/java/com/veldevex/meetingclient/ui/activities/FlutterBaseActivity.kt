package com.veldevex.meetingclient.ui.activities

import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Hosts the Flutter engine: creates it with the activity and destroys it with the activity.
 */
abstract class FlutterBaseActivity : AppActivity<FlutterBaseActivity>() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        flutterEngine?.let {
            cleanUpFlutterEngine(it)
            it.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }

    protected abstract fun configureFlutterEngine(flutterEngine: FlutterEngine)

    protected abstract fun cleanUpFlutterEngine(flutterEngine: FlutterEngine)
}
