/*
 * Connects the Flutter UI to the VPN service. Once the engine is configured, every call on CHANNEL
 * goes to a VpnPlugin built around this activity. When the VPN permission is granted, VPNetwork
 * gets its start command.
 */
package com.ahaspeed.app

import android.content.Intent
import app.vpn.VpnPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The app's start: registers VpnPlugin as the handler of the Dart side's method channel. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // A channel name holds one handler at a time. Setting it here means this activity's
        // VpnPlugin answers every call sent on CHANNEL.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler(VpnPlugin(this))
    }

    // Public, since VpnController calls it when the VPN permission is already granted.
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 0 granted: the tunnel (re)starts with the settings VPNetwork holds.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            startService(Intent(this, VPNetwork::class.java).setAction("action.start"))
        }
    }

    companion object {
        /**
         * The Dart side must use this same name. AppTest and StartApp also send on it to reach the
         * handler.
         */
        const val CHANNEL = "app.vpn"
    }
}
