/*
 * Holds mutable per-device buffering state: four byte buffers, counters, an empty-detection flag,
 * the current notify request, a mode and a recording flag. reset returns everything but mode to
 * its defaults. equals and hashCode compare buffer contents and the flag's value rather than
 * object identity.
 */
package com.rensabex.hue.flutterreactiveble.channelhandlers

import com.rensabex.hue.flutterreactiveble.ProtobufModel

import java.util.concurrent.atomic.AtomicBoolean

data class DeviceBufferState(
    var bufferHeartArray: ByteArray = ByteArray(0),
    var bufferEnvArray: ByteArray = ByteArray(0),
    var bufferAccelerArray: ByteArray = ByteArray(0),
    var bufferInfoArray: ByteArray = ByteArray(0),
    var bufferCount: Int = 0,
    var currentCount: Int = 0,
    var lastCount: Int = -1,
    var timeOutCount: Int = 0,
    var emptyDetect: AtomicBoolean = AtomicBoolean(false),
    var currentRequest: ProtobufModel.NotifyCharacteristicRequest? = null,
    var mode: Int = 0,
    var isRecording: Boolean = false
) {
    // Clears the buffers and counters; mode is kept
    fun reset() {
        // Fresh empty arrays replace the old ones instead of clearing them in place, so arrays
        // handed out earlier keep their bytes.
        bufferHeartArray = ByteArray(0)
        bufferEnvArray = ByteArray(0)
        bufferAccelerArray = ByteArray(0)
        bufferInfoArray = ByteArray(0)
        bufferCount = 0
        currentCount = 0
        lastCount = -1
        timeOutCount = 0
        // The same AtomicBoolean is cleared in place, so code holding this reference sees the
        // reset.
        emptyDetect.set(false)
        currentRequest = null
        isRecording = false
    }

    /**
     * Written by hand because a data class compares ByteArray properties by reference, while
     * contentEquals compares the bytes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DeviceBufferState

        if (!bufferHeartArray.contentEquals(other.bufferHeartArray)) return false
        if (!bufferEnvArray.contentEquals(other.bufferEnvArray)) return false
        if (!bufferAccelerArray.contentEquals(other.bufferAccelerArray)) return false
        if (!bufferInfoArray.contentEquals(other.bufferInfoArray)) return false
        if (bufferCount != other.bufferCount) return false
        if (currentCount != other.currentCount) return false
        if (lastCount != other.lastCount) return false
        if (timeOutCount != other.timeOutCount) return false
        // AtomicBoolean does not override equals, so the current values are compared.
        if (emptyDetect.get() != other.emptyDetect.get()) return false
        if (currentRequest != other.currentRequest) return false
        if (mode != other.mode) return false
        if (isRecording != other.isRecording) return false

        return true
    }

    /**
     * Uses the same fields as equals with the usual 31 multiplier; because every field is mutable,
     * changing one after the object is stored in a hash-based collection makes it unfindable
     * there.
     */
    override fun hashCode(): Int {
        var result = bufferHeartArray.contentHashCode()
        result = 31 * result + bufferEnvArray.contentHashCode()
        result = 31 * result + bufferAccelerArray.contentHashCode()
        result = 31 * result + bufferInfoArray.contentHashCode()
        result = 31 * result + bufferCount
        result = 31 * result + currentCount
        result = 31 * result + lastCount
        result = 31 * result + timeOutCount
        result = 31 * result + emptyDetect.get().hashCode()
        result = 31 * result + (currentRequest?.hashCode() ?: 0)
        result = 31 * result + mode
        result = 31 * result + isRecording.hashCode()
        return result
    }
}
