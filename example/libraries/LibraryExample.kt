/*
 * Calls each library helper once and prints the result without asserting; LibrariesTest checks the
 * same calls.
 */
package libraries

import androidcompat.AndroidSuppressionStrategy
import com.rensabex.hue.flutterreactiveble.channelhandlers.DeviceBufferState
import enumentries.EnumEntriesFactory
import fennelin.copyTo
import fennelin.getBaseName
import org.junit.Test
import requestconfig.RequestOptions
import requestcontracts.RequestContracts
import throwables.ThrowableSuppressionStrategy
import java.io.ByteArrayOutputStream
import java.io.File

/** One call of each library, printing what it gives. */
class LibraryExample {
    enum class Day { MON, TUE, WED }

    @Test
    fun run() {
        val options = RequestOptions.Builder().withMediaType(RequestContracts.MediaType("application/json")).build()
        println("RequestOptions: ${options.mediaType} ${options.bufferSize} ${options.cacheMode} timeout=${options.timeoutMillis}")

        val cause = IllegalStateException("write failed")
        // Both strategies add to the same cause, so the print lists close failed and then flush
        // failed.
        object : AndroidSuppressionStrategy() {}.addSuppressed(cause, RuntimeException("close failed"))
        val strategy = object : ThrowableSuppressionStrategy() {}
        strategy.addSuppressed(cause, RuntimeException("flush failed"))
        println("suppressed: ${cause.suppressed.map { it.message }}; fallback: ${strategy.createFallback()}")

        val days = EnumEntriesFactory.of(Day.values())
        println("EnumEntries: $days size=${days.size} indexOf(WED)=${days.indexOf(Day.WED)} contains(TUE)=${Day.TUE in days}")

        // Prints report, notes and archive.tar, because only the part after the last dot is cut.
        println("getBaseName: ${listOf("report.pdf", "notes", "archive.tar.gz").map { File(it).getBaseName() }}")
        val out = ByteArrayOutputStream()
        // Copies in 4-byte chunks and returns the total, 13, the length of "hello, stream".
        println("copyTo: ${"hello, stream".byteInputStream().copyTo(out, 4)} bytes -> ${out.toString(Charsets.UTF_8)}")

        val state = DeviceBufferState(bufferHeartArray = byteArrayOf(1, 2, 3), bufferCount = 3, mode = 1, isRecording = true)
        // False before reset because the recorded fields differ from a fresh state; after reset it
        // is true and mode stays 1, since reset keeps mode.
        println("DeviceBufferState before reset equals fresh: ${state == DeviceBufferState(mode = 1)}")
        state.reset()
        println("after reset equals fresh: ${state == DeviceBufferState(mode = 1)}, mode=${state.mode}")
    }
}
