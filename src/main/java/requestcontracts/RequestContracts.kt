/*
 * Media types and cache modes for RequestOptions; a fresh RequestOptions uses DefaultMediaType and
 * CacheMode.Default.
 */
package requestcontracts

object RequestContracts {

    /** A media type such as "application/json". */
    data class MediaType(val value: String)

    /** Plain bytes: the media type of a request that names none. */
    @JvmField
    val DefaultMediaType = MediaType("application/octet-stream")

    enum class CacheMode {
        Default
    }
}
