/*
 * Checks each method channel end to end. start builds MainActivity under Robolectric, and can
 * first declare NFC and set the adapter on or off. send delivers calls through the engine's
 * DartExecutor and returns a Reply whose kind and value are asserted. Some device state is changed
 * after the activity is up, which shows the plugins read it on each call. Settings screens must be
 * registered with addSettingsScreen before a call that starts one, and each nextStartedActivity
 * read takes the next queued start.
 */
package app.otg

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null nfc leaves FEATURE_NFC undeclared; true or false declares it and switches the default
     * adapter on or off.
     */
    private fun start(nfc: Boolean? = null): MainActivity {
        if (nfc != null) {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfc)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Runs every status query in nfcStatusMethods order and turns each reply into text, so the
     * expected lists below follow that order.
     */
    private fun MainActivity.nfcStatus() = nfcStatusMethods.map { send("nfc_check", it).toString() }

    @Test
    fun manifestIsRead() {
        // The package name comes from the app's manifest, so this shows Robolectric loaded it.
        assertEquals("app.otg", app.packageName)
    }

    @Test
    fun platformVersionOnBitmapChannel() {
        val activity = start()
        assertEquals("Android 15", activity.send("bitmap", "getPlatformVersion").value)
        assertEquals("notImplemented", activity.send("bitmap", "other").kind)
        // Even an unregistered channel gives notImplemented, so kind cannot tell a missing channel
        // from a missing method.
        assertEquals("notImplemented", activity.send("no-such-channel", "getPlatformVersion").kind)
    }

    @Test
    fun preventScreenshotSetsAndClearsFlagSecure() {
        val activity = start()
        // Reads only the FLAG_SECURE bit, so it equals FLAG_SECURE when set and 0 when cleared.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        assertEquals("success", activity.send("screenshot", "preventScreenshot", true).kind)
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags())
        activity.send("screenshot", "preventScreenshot", false)
        assertEquals(0, flags())
        // A non-boolean argument is refused with code error, which Reply's toString shows after
        // the kind.
        assertEquals("error error", activity.send("screenshot", "preventScreenshot", "yes").toString())
        assertEquals("notImplemented", activity.send("screenshot", "other").kind)
    }

    @Test
    fun nfcStatusFollowsTheDevice() {
        // Without the NFC feature: not supported, not enabled, state unsupported, every capability
        // false and no techs.
        assertEquals(
            listOf("false", "false", "unsupported", "false", "false", "false", "false", "false", "false", "[]"),
            start().nfcStatus()
        )
    }

    @Test
    fun nfcStatusWithAdapterOffAndOn() {
        // HCE is declared and NFC granted, so the permission and card-emulation queries answer
        // true below.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(app).grantPermissions(android.Manifest.permission.NFC)
        val activity = start(nfc = false)
        val techs = "[NfcA, NfcB, IsoDep, NfcF, NfcV, Ndef, MifareClassic, MifareUltralight]"
        // With the adapter off, the expected state is supported but disabled, every capability
        // true, and the eight tag technologies listed.
        assertEquals(
            listOf("true", "false", "disabled", "true", "true", "true", "true", "true", "true", techs),
            activity.nfcStatus()
        )
        // Switching the adapter on after start shows in the next calls, so the state is not cached
        // at setup.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        assertEquals("true", activity.send("nfc_check", "isNfcEnabled").toString())
        assertEquals("enabled", activity.send("nfc_check", "getNfcState").value)
        assertEquals("notImplemented", activity.send("nfc_check", "other").kind)
    }

    @Test
    fun openNfcSettingsStartsTheNfcScreen() {
        // Registered before start; with fallbackToWireless false, exactly this screen is started.
        addSettingsScreen(Settings.ACTION_NFC_SETTINGS)
        val activity = start(nfc = true)
        assertEquals("success", activity.send("nfc_check", "openNfcSettings", mapOf("fallbackToWireless" to false)).kind)
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun openNfcSettingsFallsBack() {
        // Only the wireless screen resolves here. A call with no arguments falls back to it, while
        // fallbackToWireless false answers NFC_NOT_SUPPORTED.
        addSettingsScreen(Settings.ACTION_WIRELESS_SETTINGS)
        val activity = start(nfc = true)
        activity.send("nfc_check", "openNfcSettings")
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals("error NFC_NOT_SUPPORTED",
            activity.send("nfc_check", "openNfcSettings", mapOf("fallbackToWireless" to false)).toString())

        // The wireless screen is still registered from above. On a device without NFC, fallback
        // off fails and starts nothing, while fallback on still starts the wireless screen.
        addSettingsScreen(Settings.ACTION_SETTINGS)
        val withoutNfc = start()
        assertEquals("error NFC_NOT_SUPPORTED",
            withoutNfc.send("nfc_check", "openNfcSettings", mapOf("fallbackToWireless" to false)).toString())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("success", withoutNfc.send("nfc_check", "openNfcSettings", mapOf("fallbackToWireless" to true)).kind)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun openNfcSettingsFallsBackToTheSettingsScreen() {
        // With only the general settings screen resolvable, the fallback goes one step further, to
        // that screen.
        addSettingsScreen(Settings.ACTION_SETTINGS)
        start(nfc = true).send("nfc_check", "openNfcSettings")
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun nfcStateEvents() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine.dartExecutor
        val events = Events()
        // Two broadcasts give three events, the first coming at once from listening, so TURNING_ON
        // counts as enabled and a broadcast without the state extra as disabled.
        messenger.listen("nfc_check/nfc_state", null, events)
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_TURNING_ON))
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
        // Broadcasts reach the receiver only when the main looper runs.
        shadowOf(app.mainLooper).idle()
        assertEquals(listOf("disabled", "enabled", "disabled"), events.received)

        // Counted while listening, so cancel can be shown to remove exactly one receiver.
        val receivers = shadowOf(app).registeredReceivers.size
        messenger.cancel("nfc_check/nfc_state", null)
        assertEquals(receivers - 1, shadowOf(app).registeredReceivers.size)
        // After cancel, a broadcast adds no event.
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
        shadowOf(app.mainLooper).idle()
        assertEquals(3, events.received.size)
        // Destroying the activity leaves the count at one less, since cancel already removed the
        // receiver.
        controller.destroy()
        assertEquals(receivers - 1, shadowOf(app).registeredReceivers.size)
    }

    @Test
    fun installPermissionAndHarmonyOs() {
        val activity = start()
        // Read on each call: false by default, true once the shadow allows package installs.
        assertEquals(false, activity.send("u-push-helper", "checkInstallPermission").value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, activity.send("u-push-helper", "checkInstallPermission").value)

        assertEquals("success", activity.send("u-push-helper", "openInstallPermissionSetting").kind)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        // The screen is opened for this app through a package: URI.
        assertEquals("package:app.otg", started.dataString)
        // With activity checking on, starting an unresolvable intent throws, and the plugin
        // answers with an error.
        shadowOf(app).checkActivities(true)
        assertEquals("error", activity.send("u-push-helper", "openInstallPermissionSetting").kind)

        assertEquals(false, activity.send("u-push-helper", "isHarmonyOS").value)
        assertEquals("notImplemented", activity.send("u-push-helper", "other").kind)
    }
}
