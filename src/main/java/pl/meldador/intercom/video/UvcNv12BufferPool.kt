package pl.meldador.intercom.video

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Pool of direct buffers bounded to [maximum] allocations. [acquire] returns null once the pool
 * is closed or the limit is reached; pooled buffers of a different size are discarded.
 */
class UvcNv12BufferPool(private val maximum: Int = 4) {
    private val available = ConcurrentLinkedQueue<ByteBuffer>()
    private val allocated = AtomicInteger()
    private val closed = AtomicBoolean(false)

    fun acquire(bytes: Int): ByteBuffer? {
        if (closed.get()) return null
        while (true) {
            val buffer = available.poll()
            if (buffer == null) {
                // Reserve the slot before allocating so concurrent callers never push the count
                // past maximum; undo it on failure.
                if (allocated.incrementAndGet() > maximum) {
                    allocated.decrementAndGet()
                    return null
                }
                return ByteBuffer.allocateDirect(bytes)
            }
            if (buffer.capacity() != bytes) {
                // A wrong-sized buffer is dropped and its slot freed, then the queue is polled
                // again.
                allocated.decrementAndGet()
                continue
            }
            (buffer as Buffer).clear()
            return buffer
        }
    }

    fun release(buffer: ByteBuffer) {
        // Buffers released after close are not pooled.
        if (closed.get()) return
        (buffer as Buffer).clear()
        available.offer(buffer)
    }

    fun close() {
        closed.set(true)
        available.clear()
    }
}
