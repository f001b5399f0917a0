/*
 * Gives the request buffer size as Kotlin's DEFAULT_BUFFER_SIZE, which is 8192.
 */
package requestcontracts

object BufferLimits {

    /**
     * The buffer size a request uses unless told otherwise: the same as the stream copies'.
     */
    @JvmStatic
    fun defaultBufferSize(): Int = DEFAULT_BUFFER_SIZE
}
