/*
 * Records the first failure thrown inside native callbacks during one operation, so that the
 * operation throws it. After a failure, callback returns its fallback without running. operation
 * rethrows that failure, even when the native call itself succeeded, and first releases the
 * result. A failure during release is added as suppressed.
 */
package pl.meldador.intercom.rtc

import java.util.concurrent.atomic.AtomicReference

internal class SynchronousMediaCallbacks {
    private val failure = AtomicReference<Throwable?>()

    val failed: Boolean get() = failure.get() != null

    fun <T> callback(fallback: T, action: () -> T): T {
        if (failed) return fallback
        return runCatching(action).getOrElse { error ->
            failure.compareAndSet(null, error)
            fallback
        }
    }

    fun <T> operation(release: (T) -> Unit, action: () -> T): T {
        failure.get()?.let { throw it }
        val produced = try {
            action()
        } catch (error: Throwable) {
            // The recorded callback failure takes precedence over whatever the native call threw.
            throw failure.get() ?: error
        }
        val reported = failure.get() ?: return produced
        try {
            release(produced)
        } catch (releaseFailure: Throwable) {
            if (releaseFailure !== reported) {
                reported.addSuppressed(releaseFailure)
            }
        }
        throw reported
    }
}
