/*
 * Checks the non-Android library pieces directly, covering both their defaults and their edge
 * cases. RequestOptions builds are compared field by field. The enum entries list is probed with
 * foreign and missing values. DeviceBufferState is compared before and after reset.
 */
package libraries

import androidcompat.AndroidSuppressionStrategy
import com.rensabex.hue.flutterreactiveble.ProtobufModel
import com.rensabex.hue.flutterreactiveble.channelhandlers.DeviceBufferState
import enumentries.EnumEntriesFactory
import fallback.DefaultFallback
import fennelin.copyTo
import fennelin.getBaseName
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import requestconfig.RequestOptions
import requestcontracts.RequestContracts
import throwables.ThrowableSuppressionStrategy
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class LibrariesTest {
    enum class Color { RED, GREEN, BLUE }
    /**
     * A second enum, used only to probe the entries list with a value of another type.
     */
    enum class Shape { CIRCLE }

    /**
     * Gathers every option field into one list, so two options compare in a single assertEquals.
     */
    private fun options(o: RequestOptions) = listOf(o.mediaType, o.bufferSize, o.autoRetry, o.cacheMode, o.strictMode, o.timeoutMillis)

    @Test
    fun requestOptionsBuilder() {
        // The constructor and an empty builder agree: octet-stream, 8192 bytes, no retry, default
        // cache, not strict, timeout 0.
        assertEquals(options(RequestOptions()), options(RequestOptions.Builder().build()))
        assertEquals(listOf(RequestContracts.MediaType("application/octet-stream"), 8192, false, RequestContracts.CacheMode.Default, false, 0L),
            options(RequestOptions()))
        val builder = RequestOptions.Builder().withMediaType(RequestContracts.MediaType("application/json"))
        val built = builder.build()
        // Changing the builder after build leaves the built options as they were.
        builder.withMediaType(RequestContracts.MediaType("text/plain"))
        assertEquals("application/json", built.mediaType.value)
        assertEquals("text/plain", builder.build().mediaType.value)
    }

    @Test
    fun suppressionStrategies() {
        for (strategy in listOf(object : ThrowableSuppressionStrategy() {}, object : AndroidSuppressionStrategy() {})) {
            val cause = IllegalStateException("cause")
            val exception = RuntimeException("closing")
            strategy.addSuppressed(cause, exception)
            // Each strategy attaches exactly the one exception to the cause, and both fall back to
            // a DefaultFallback.
            assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
            assertTrue(strategy.createFallback() is DefaultFallback)
        }
    }

    @Test
    fun enumEntriesList() {
        val entries = EnumEntriesFactory.of(Color.values())
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), entries)
        assertEquals(2, entries.indexOf(Color.BLUE))
        assertEquals(2, entries.lastIndexOf(Color.BLUE))
        assertTrue(Color.GREEN in entries)
        // Cast to List<Any> so a Shape can be asked for: a foreign enum is neither contained nor
        // found.
        val other = entries as List<Any>
        assertFalse(other.contains(Shape.CIRCLE))
        assertEquals(-1, other.indexOf(Shape.CIRCLE))
        // A list holding only BLUE: RED and GREEN are absent, so lookups give -1 rather than their
        // ordinals, 0 and 1.
        val part = EnumEntriesFactory.of(arrayOf(Color.BLUE))
        assertEquals(listOf(false, -1), listOf(Color.RED in part, part.indexOf(Color.RED)))
        assertEquals(listOf(false, -1), listOf(Color.GREEN in part, part.indexOf(Color.GREEN)))
        // Index 3 of three entries throws, with the message "index: 3, size: 3".
        val error = runCatching { entries[3] }.exceptionOrNull()
        assertEquals("index: 3, size: 3", (error as IndexOutOfBoundsException).message)
    }

    @Test
    fun fileNamesAndStreams() {
        // Only the last extension is cut, and a name starting with a dot leaves an empty base.
        assertEquals(listOf("notes", "archive.tar", ""), listOf("notes", "archive.tar.gz", ".profile").map { File("dir", it).getBaseName() })
        val bytes = ByteArray(300) { it.toByte() }
        val out = ByteArrayOutputStream()
        // 300 bytes in 128-byte chunks: two full reads and one of 44 make a total of 300.
        assertEquals(300L, ByteArrayInputStream(bytes).copyTo(out, 128))
        assertArrayEquals(bytes, out.toByteArray())
    }

    @Test
    fun deviceBufferStateReset() {
        // Every field is set away from its default except mode.
        val state = DeviceBufferState(bufferHeartArray = byteArrayOf(1, 2), bufferCount = 4, lastCount = 3, mode = 2,
            currentRequest = ProtobufModel.NotifyCharacteristicRequest.getDefaultInstance(), isRecording = true)
        // The AtomicBoolean itself is kept, to check that reset clears it in place.
        val flag = state.emptyDetect.apply { set(true) }
        // Equality compares array contents and the flag's value, so a copy with a new array and a
        // new AtomicBoolean(true) is still equal.
        assertEquals(state, state.copy(bufferHeartArray = byteArrayOf(1, 2), emptyDetect = java.util.concurrent.atomic.AtomicBoolean(true)))
        assertNotEquals(DeviceBufferState(mode = 2), state)
        // reset clears all but mode: the same flag object is set false, and the state equals and
        // hashes like DeviceBufferState(mode = 2), but not like a default one.
        state.reset()
        assertSame(flag, state.emptyDetect)
        assertFalse(flag.get())
        assertEquals(DeviceBufferState(mode = 2), state)
        assertEquals(DeviceBufferState(mode = 2).hashCode(), state.hashCode())
        assertNotEquals(DeviceBufferState(), state)
    }
}
