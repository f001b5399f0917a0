/*
 * Holds per-request settings (media type, buffer size, retry, cache mode, strict mode and timeout)
 * as mutable properties with defaults. Builder keeps its own copy of the same defaults, and build
 * copies all six into a new RequestOptions, but only the media type can be set through it.
 */
package requestconfig

import requestcontracts.BufferLimits
import requestcontracts.RequestContracts

class RequestOptions {

    var mediaType: RequestContracts.MediaType = RequestContracts.DefaultMediaType

    var bufferSize: Int = BufferLimits.defaultBufferSize()

    var autoRetry: Boolean = false

    var cacheMode: RequestContracts.CacheMode = RequestContracts.CacheMode.Default

    var strictMode: Boolean = false

    var timeoutMillis: Long = 0

    class Builder {
        private var mediaType: RequestContracts.MediaType = RequestContracts.DefaultMediaType

        private var bufferSize: Int = BufferLimits.defaultBufferSize()

        private var autoRetry: Boolean = false

        private var cacheMode: RequestContracts.CacheMode = RequestContracts.CacheMode.Default

        private var strictMode: Boolean = false

        private var timeoutMillis: Long = 0

        fun withMediaType(mediaType: RequestContracts.MediaType) = apply {
            this.mediaType = mediaType
        }

        /**
         * Each call makes a new instance, so later Builder calls do not change options already
         * built; the result stays mutable.
         */
        fun build(): RequestOptions {
            return RequestOptions()
                .also {
                    it.mediaType = mediaType
                    it.bufferSize = bufferSize
                    it.autoRetry = autoRetry
                    it.cacheMode = cacheMode
                    it.strictMode = strictMode
                    it.timeoutMillis = timeoutMillis
                }
        }

    }
}
