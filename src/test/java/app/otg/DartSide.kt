/*
 * Plays the Dart side for the app tests. send wraps a MethodCall for the engine's DartExecutor
 * with a fresh Reply as its result, and Events collects what an event channel emits. The other
 * helpers register settings screens and serve a folder as a USB drive through UsbDriveProvider. A
 * Reply is filled in during send only when the handler answers at once; a picker's Reply stays "no
 * reply" until its activity result arrives.
 */
package app.otg

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.DocumentsContract
import device.UsbDriveProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Dart side's part of one method call: what the plug-in answered. */
class Reply : MethodChannel.Result {
    /**
     * A later answer overwrites both fields.
     */
    var kind = "no reply"
    var value: Any? = null

    override fun success(result: Any?) {
        kind = "success"
        value = result
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        kind = "error"
        // Only the code is kept, so tests compare codes and never messages.
        value = errorCode
    }

    override fun notImplemented() {
        // value keeps what it held, null for a fresh Reply.
        kind = "notImplemented"
    }

    /**
     * Success shows the bare value, such as true or [NfcA, ...]; otherwise kind and code, as
     * "error INVALID_URI", trimmed to the kind alone when there is no code.
     */
    override fun toString() = if (kind == "success") "$value" else "$kind ${value ?: ""}".trim()
}

/** The Dart side's listener on an event channel. */
class Events : EventChannel.EventSink {
    /**
     * Events in the order the plugin emitted them.
     */
    val received = mutableListOf<Any?>()

    override fun success(event: Any?) {
        received.add(event)
    }
}

/**
 * The NFC status queries in a fixed order, which the expected lists in the tests follow.
 */
val nfcStatusMethods = listOf(
    "isNfcSupported", "isNfcEnabled", "getNfcState", "hasNfcPermission", "requestNfcPermission",
    "supportsNfcReaderMode", "supportsNfcP2p", "supportsCardEmulation", "isHceSupported", "getSupportedTechs"
)

/** The host's part: a settings screen that answers action. */
fun addSettingsScreen(action: String) {
    // A bare entry is enough for the shadow package manager to resolve Intent(action), so starting
    // that action succeeds.
    val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = action } }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(action), info)
}

/**
 * The call is answered through the Reply passed as result, so the Reply is returned whether or not
 * an answer has come yet.
 */
fun FlutterActivity.send(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { flutterEngine.dartExecutor.send(channel, MethodCall(method, arguments), it) }

/** Plugs the stand-in USB drive in, serving folder as volume volumeId; gives the tree of its root. */
fun plugUsbDrive(folder: File, volumeId: String): Uri {
    // Exported with URI grants, so a tree from this provider can be persisted; MANAGE_DOCUMENTS
    // guards reads and writes.
    val info = ProviderInfo().apply {
        authority = UsbDriveProvider.AUTHORITY
        exported = true
        grantUriPermissions = true
        readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
        writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
    }
    // Serves folder under volumeId, so document ids read volumeId:path, such as 1A2B-3C4D:DATA.
    Robolectric.buildContentProvider(UsbDriveProvider::class.java).create(info).get().serve(volumeId, folder)
    // The root tree: the volume id followed by a colon and an empty path.
    return DocumentsContract.buildTreeDocumentUri(UsbDriveProvider.AUTHORITY, "$volumeId:")
}

/** Fills folder as a drive: DATA/a.txt, DATA/sub/b.txt and info.txt with the device's name, firmware and MAC. */
fun plugFilledUsbDrive(folder: File, volumeId: String): Uri {
    // The folders are made first so the nested writes have somewhere to go.
    File(folder, "DATA/sub").mkdirs()
    File(folder, "DATA/a.txt").writeText("a")
    File(folder, "DATA/sub/b.txt").writeText("bb")
    // The copy reports Pump, 2.1 and AA:BB:CC from these lines as deviceName, deviceSoftVersion
    // and deviceMac.
    File(folder, "info.txt").writeText("Device name: Pump\nFirmmware version: 2.1\nMAC: AA:BB:CC\n")
    return plugUsbDrive(folder, volumeId)
}
