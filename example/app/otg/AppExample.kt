/*
 * Walks MainActivity under Robolectric through every channel and prints each reply, asserting
 * nothing. Device state is set through shadows first. Calls then go through send, which hands a
 * MethodCall to the engine's DartExecutor and returns the Reply it fills. Starts are read off the
 * shadow queue right after each call that launches one. The folder picker's Reply is only filled
 * once receiveResult feeds the picked tree back to the activity.
 */
package app.otg

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.WindowManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.nio.file.Files

/**
 * Starts the app: MainActivity under Robolectric (the host), a device state set through its shadows,
 * and the Dart side's part playing each channel; prints every reply.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    /**
     * The Robolectric application that the shadow calls below act on; each nextStartedActivity
     * read takes the next queued start off it.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The host's part: an NFC adapter that is switched on, an NFC settings screen, all-files access.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.NFC)
        // Makes the NFC settings action resolvable, so openNfcSettings can start that screen
        // instead of falling back.
        addSettingsScreen(Settings.ACTION_NFC_SETTINGS)
        // Gives getExternalFilesDir(null) a folder, which the non-null assertion in the copy
        // listing below relies on.
        ShadowEnvironment.addExternalDir("storage")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns the Reply as well as printing it, because the picker's answer arrives later and
        // is printed from the same object.
        fun call(channel: String, method: String, arguments: Any? = null) =
            activity.send(channel, method, arguments).also { println("$channel $method ${arguments ?: ""} -> $it") }

        call("bitmap", "getPlatformVersion")
        call("screenshot", "preventScreenshot", true)
        // Masks out only the FLAG_SECURE bit, to show what preventScreenshot true and then false
        // did to the window.
        println("  FLAG_SECURE set: ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
        call("screenshot", "preventScreenshot", false)
        println("  FLAG_SECURE set: ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
        // Runs each status query in nfcStatusMethods order, with no arguments.
        nfcStatusMethods.forEach { call("nfc_check", it) }
        call("nfc_check", "openNfcSettings", mapOf("fallbackToWireless" to false))
        // Null-safe because a call that fails queues no start, and nothing is printed as started
        // then.
        println("  started: ${shadowOf(app).nextStartedActivity?.action}")
        call("nfc_check", "openNfcSettings", mapOf("fallbackToWireless" to true))
        println("  started: ${shadowOf(app).nextStartedActivity?.action}")

        val events = Events()
        // Listening makes the plugin register its adapter-state receiver; cancel on the same name
        // removes it again, as the channel test shows by counting receivers.
        activity.flutterEngine.dartExecutor.listen("nfc_check/nfc_state", null, events)
        // A STATE_OFF broadcast is delivered only when the main looper is idled on the next line,
        // so events is read after that.
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF))
        shadowOf(app.mainLooper).idle()
        activity.flutterEngine.dartExecutor.cancel("nfc_check/nfc_state", null)
        println("nfc_check/nfc_state events -> ${events.received}")

        // Prints false, since canRequestPackageInstalls is never set on the shadow package manager
        // in this run.
        call("u-push-helper", "checkInstallPermission")
        call("u-push-helper", "openInstallPermissionSetting")
        println("  started: ${shadowOf(app).nextStartedActivity?.action}")
        call("u-push-helper", "isHarmonyOS")
        // An unknown method answers notImplemented.
        call("u-push-helper", "unknownMethod")

        // The USB drive: a folder with DATA/ and info.txt, served by the stand-in documents provider.
        val drive = Files.createTempDirectory("usb-drive").toFile()
        // The temp folder is served as volume 1A2B-3C4D, and tree is the root tree of that volume.
        val tree = plugFilledUsbDrive(drive, "1A2B-3C4D")
        // Starts the document-tree chooser; picker stays "no reply" until a result is fed back.
        val picker = call("u-push-helper", "openFileManagerForOTGFolder", mapOf("onlyOTG" to true))
        val started = shadowOf(activity).nextStartedActivityForResult
        println("  picker started: ${started.intent.action}, request ${started.requestCode}; the user picks $tree")
        // Returns the root tree as the user's pick with RESULT_OK, which completes picker.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(tree))
        println("  picker reply -> $picker")
        // Persists the tree's grant, so it is listed among the resolver's persisted URI
        // permissions.
        call("u-push-helper", "saveOtgPermission", mapOf("treeUri" to tree.toString()))
        val copy = mapOf("treeUri" to tree.toString(), "targetFolders" to listOf("DATA"), "appFolderName" to "",
            "infoFileName" to "info.txt")
        // The first MAC is not in info.txt, so that copy answers errorCode -2 and moves nothing;
        // the second matches AA:BB:CC and moves DATA's two files.
        call("u-push-helper", "copyOtgFolderFromTreeUri", copy + ("expectedMacs" to listOf("00:00:00")))
        call("u-push-helper", "copyOtgFolderFromTreeUri", copy + ("expectedMacs" to listOf("AA:BB:CC")))
        // Lists what the matching copy left under the app's external files dir, with each file's
        // text.
        app.getExternalFilesDir(null)!!.walk().filter { it.isFile }.forEach { println("  copied: $it (${it.readText()})") }
        // Deleting info.txt succeeds; the second path does not exist, so it answers error
        // FILE_NOT_FOUND.
        call("u-push-helper", "deleteFileFromOtg", mapOf("treeUri" to tree.toString(), "relativePath" to "info.txt"))
        call("u-push-helper", "deleteFileFromOtg", mapOf("treeUri" to tree.toString(), "relativePath" to "DATA/missing.txt"))
        // Prints an empty list: the copy moved DATA's files off the drive and info.txt was
        // deleted, leaving only folders.
        println("  left on the drive: ${drive.walk().filter { it.isFile }.toList()}")
        // The temp directory is not removed on its own, so it is deleted here.
        drive.deleteRecursively()
    }
}
