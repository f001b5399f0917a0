package fennelin

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies this stream into [out] through a buffer of [bufferSize] bytes.
 *
 * @return the number of bytes copied
 */
@Throws(IOException::class)
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    // Long so that totals past Int.MAX_VALUE bytes do not overflow.
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    // Only a negative read (end of stream) stops the loop; a zero-length read just repeats.
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}
