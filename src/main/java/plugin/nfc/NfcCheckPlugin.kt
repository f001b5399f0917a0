/*
 * Exposes NFC hardware support and adapter state to Flutter through the "nfc_check" method
 * channel, and streams state changes over the "nfc_check/nfc_state" event channel.
 * onAttachedToEngine stores the application context that every query and settings launch uses,
 * then installs both handlers. When Dart listens, an NfcStateReceiver is registered for
 * adapter-state broadcasts and forwards each change, through describeState, to eventSink. onCancel
 * and onDetachedFromEngine both call stopListening, which unregisters the receiver and drops the
 * sink. State is reported as one of the strings "enabled", "disabled" or "unsupported".
 */
package plugin.nfc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.Settings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** NfcCheckPlugin */
class NfcCheckPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var context: Context

    /**
     * Set in onListen and cleared by stopListening; NfcStateReceiver reads it, so broadcasts that
     * arrive while it is null are dropped without error.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Non-null only while registered, so stopListening calls unregisterReceiver only for a
     * receiver that was actually registered.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nfc_check")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "nfc_check/nfc_state")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                receiver = NfcStateReceiver(
                    this@NfcCheckPlugin
                )
                context.registerReceiver(receiver, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
                // Sends the current state at once, because the broadcast fires only when the state
                // changes.
                eventSink?.success(getNfcState())
            }

            override fun onCancel(arguments: Any?) {
                stopListening()
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        // Also unregisters the receiver if the stream is still active when the engine detaches.
        stopListening()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openNfcSettings" -> {
                // A missing or null argument counts as true, so the wireless fallback is on unless
                // Dart passes false.
                val fallbackToWireless = call.argument<Boolean>("fallbackToWireless") ?: true
                openNfcSettings(fallbackToWireless, result)
            }
            "isNfcEnabled" -> result.success(isNfcEnabled())
            "hasNfcPermission" -> result.success(hasNfcPermission())
            "getNfcState" -> result.success(getNfcState())
            "supportsNfcReaderMode" -> result.success(supportsNfcReaderMode())
            "supportsCardEmulation" -> result.success(supportsCardEmulation())
            "requestNfcPermission" -> result.success(requestNfcPermission())
            "supportsNfcP2p" -> result.success(supportsNfcP2p())
            "isHceSupported" -> result.success(supportsCardEmulation())
            "isNfcSupported" -> result.success(isNfcSupported())
            "getSupportedTechs" -> result.success(getSupportedTechs())
            else -> result.notImplemented()
        }
    }

    private fun hasNfcPermission(): Boolean {
        return context.checkSelfPermission(android.Manifest.permission.NFC) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun isNfcSupported(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }

    private fun isNfcEnabled(): Boolean {
        // Checks the system feature first, so a device without FEATURE_NFC reports false without
        // looking up an adapter.
        if (!isNfcSupported()) return false
        val adapter = NfcAdapter.getDefaultAdapter(context)
        return adapter != null && adapter.isEnabled
    }

    /**
     * Unlike isNfcEnabled, this decides "unsupported" only from a null adapter, not from the
     * FEATURE_NFC check.
     */
    private fun getNfcState(): String {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        return when {
            adapter == null -> "unsupported"
            adapter.isEnabled -> "enabled"
            else -> "disabled"
        }
    }

    private fun supportsCardEmulation(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
    }

    private fun supportsNfcReaderMode(): Boolean {
        return NfcAdapter.getDefaultAdapter(context) != null
    }

    private fun supportsNfcP2p(): Boolean {
        return NfcAdapter.getDefaultAdapter(context) != null
    }

    /**
     * Shows no prompt; it returns only whether the NFC permission is already granted.
     */
    private fun requestNfcPermission(): Boolean {
        return hasNfcPermission()
    }

    /**
     * Transitional states are reported as their target, so STATE_TURNING_ON gives "enabled" and
     * STATE_TURNING_OFF gives "disabled"; any other value gives "unsupported".
     */
    private fun describeState(state: Int): String {
        return when (state) {
            NfcAdapter.STATE_ON, NfcAdapter.STATE_TURNING_ON -> "enabled"
            NfcAdapter.STATE_OFF, NfcAdapter.STATE_TURNING_OFF -> "disabled"
            else -> "unsupported"
        }
    }

    /**
     * Returns a fixed list of eight technology names whenever an adapter exists, without asking
     * the adapter which it supports.
     */
    private fun getSupportedTechs(): List<String> {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        if (adapter == null) return emptyList()
        return listOf(
            "NfcA",
            "NfcB",
            "IsoDep",
            "NfcF",
            "NfcV",
            "Ndef",
            "MifareClassic",
            "MifareUltralight"
        )
    }

    private fun openNfcSettings(
        fallbackToWireless: Boolean,
        result: MethodChannel.Result
    ) {
        // For example, with NFC supported, no resolvable NFC settings screen and the fallback on,
        // this picks the wireless settings intent; with NFC unsupported and the fallback off, it
        // is null.
        val targetIntent = when {
            isNfcSupported() -> {
                val nfcIntent = Intent(Settings.ACTION_NFC_SETTINGS)
                if (canResolveIntent(nfcIntent)) {
                    nfcIntent
                } else if (fallbackToWireless) {
                    Intent(Settings.ACTION_WIRELESS_SETTINGS)
                } else {
                    null
                }
            }
            fallbackToWireless -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
            else -> null
        }

        // Resolves the intent again because a wireless settings intent from either branch has not
        // been checked yet.
        if (targetIntent != null && canResolveIntent(targetIntent)) {
            // Needed because the activity is started from the application context rather than from
            // an activity.
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(targetIntent)
            result.success(null)
            return
        }

        // General settings are the last resort, tried only when the fallback is allowed.
        if (fallbackToWireless) {
            val fallback = Intent(Settings.ACTION_SETTINGS)
            if (canResolveIntent(fallback)) {
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallback)
                result.success(null)
                return
            }
        }

        // Reached when no candidate screen resolves, or when the fallback is off and the NFC
        // screen cannot be opened.
        result.error("NFC_NOT_SUPPORTED", "NFC is not supported or settings are unavailable", null)
    }

    private fun canResolveIntent(intent: Intent): Boolean {
        return intent.resolveActivity(context.packageManager) != null
    }

    private fun stopListening() {
        // Unregisters only when a receiver is held, then clears it so that a second call does
        // nothing.
        receiver?.let {
            context.unregisterReceiver(it)
            receiver = null
        }
        eventSink = null
    }

    private class NfcStateReceiver(
        private val plugin: NfcCheckPlugin
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) {
                // A missing extra defaults to STATE_OFF, which is reported as "disabled".
                val state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
                plugin.eventSink?.success(plugin.describeState(state))
            }
        }
    }
}
