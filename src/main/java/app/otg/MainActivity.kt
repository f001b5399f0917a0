/*
 * Hosts the Flutter engine and attaches the app's handlers: three are added as engine plugins, and
 * one is bound by hand on the screenshot channel.
 */
package app.otg

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import plugin.nfc.NfcCheckPlugin
import plugin.platform.PlatformVersionPlugin
import plugin.screenshot.ScreenshotPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(OtgFilePickerPlugin())
        flutterEngine.plugins.add(NfcCheckPlugin())
        flutterEngine.plugins.add(PlatformVersionPlugin())
        // Bound directly rather than as a plugin, and given this activity so it can change the
        // window's FLAG_SECURE.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "screenshot")
            .setMethodCallHandler(ScreenshotPlugin(this))
    }
}
