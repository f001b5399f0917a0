/*
 * Turns screenshot blocking on or off for the given activity's window by setting or clearing
 * FLAG_SECURE when "preventScreenshot" is called. It is not a FlutterPlugin, so the host must
 * attach it to a channel itself.
 */
package plugin.screenshot

import android.app.Activity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** ScreenshotPlugin */
class ScreenshotPlugin(val activity: Activity) : MethodChannel.MethodCallHandler {

    fun setSecure(secure: Boolean) {
        if (secure) {
            // Passing FLAG_SECURE as both value and mask changes only that bit and leaves the
            // other window flags as they are.
            activity.window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "preventScreenshot") {
            // The argument must be a bare Boolean; a null or non-Boolean value throws here, before
            // any flag changes.
            val secure = call.arguments as Boolean
            setSecure(secure)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
