/*
 * Records suppressed exceptions through Throwable methods found once by reflection, and supplies a
 * default Fallback that subclasses can override.
 */
package throwables

import fallback.DefaultFallback
import fallback.Fallback
import java.lang.reflect.Method

public abstract class ThrowableSuppressionStrategy {

    public object SuppressionMethodCache {

        @JvmField
        internal val addSuppressedMethod: Method?
        @JvmField
        internal val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            // Matches only the overload that takes a single Throwable; null if the runtime has
            // none.
            addSuppressedMethod = methods.find { method ->
                method.name == "addSuppressed" && (method.parameterTypes.singleOrNull() == Throwable::class.java)
            }
            getSuppressedMethod = methods.find { method ->
                method.name == "getSuppressed"
            }
        }
    }

    public open fun createFallback(): Fallback = DefaultFallback()

    public open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When the method was not found, the call does nothing and the exception is dropped.
        SuppressionMethodCache.addSuppressedMethod?.invoke(cause, exception)
    }
}
