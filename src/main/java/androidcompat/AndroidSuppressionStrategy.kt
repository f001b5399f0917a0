/*
 * Chooses how to record a suppressed exception: direct Throwable.addSuppressed on Android SDK 19
 * or higher, otherwise the base strategy's reflective call.
 */
package androidcompat

import throwables.ThrowableSuppressionStrategy

public abstract class AndroidSuppressionStrategy : ThrowableSuppressionStrategy() {

    @PublishedApi
    internal object SdkVersionCache {
        @JvmField
        val sdkInt: Int?

        init {
            // Read through reflection so the class also loads outside Android
            sdkInt = try {
                val buildVersion = Class.forName("android.os.Build\$VERSION")
                (buildVersion.getField("SDK_INT").get(null) as? Int)
            } catch (e: Throwable) {
                null
            }?.takeIf {
                it > 0
            }
        }
    }

    private fun isSdkAtLeast(sdkVersion: Int): Boolean {
        val sdkInt = SdkVersionCache.sdkInt
        // Null means the level is unknown, which counts as new enough; SDK 18 gives false for 19.
        return sdkInt == null || sdkInt >= sdkVersion
    }

    public override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}
