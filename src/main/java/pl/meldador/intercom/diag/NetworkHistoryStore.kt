/*
 * A single process-wide store feeds connection, ping and quality events into one recorder and
 * republishes the recorder's snapshot through a StateFlow after every change. initialize must run
 * first for anything to reach storage; until then persistence is null, so persisting only
 * refreshes the in-memory snapshot. Saved points are restored at initialization and written back
 * when a session ends or persistNow is called.
 */
package pl.meldador.intercom.diag

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkHistoryStore {
  private val recorder = NetworkHistoryRecorder()
  private val mutableHistory = MutableStateFlow<List<NetworkHistoryPoint>>(emptyList())
  private var persistence: NetworkHistoryPersistence? = null

  val history: StateFlow<List<NetworkHistoryPoint>> = mutableHistory.asStateFlow()

  @Synchronized
  fun initialize(context: Context, nowMs: Long = System.currentTimeMillis()) {
    // Repeat calls return here, so saved history is restored at most once per process.
    if (persistence != null) return
    val store = NetworkHistoryPersistence(context.applicationContext)
    persistence = store
    mutableHistory.value = recorder.restore(store.load(), nowMs)
  }

  @Synchronized
  fun clear(clearPersisted: Boolean = false) {
    recorder.clear()
    mutableHistory.value = emptyList()
    // Without the flag only the in-memory history is dropped and the persisted points are kept.
    if (clearPersisted) persistence?.clear()
  }

  fun recordConnection(connected: Boolean, atMs: Long = System.currentTimeMillis()) {
    recorder.recordConnection(connected, atMs)
    publish(atMs)
  }

  fun recordPing(pingMs: Long, atMs: Long = System.currentTimeMillis()) {
    recorder.recordPing(pingMs, atMs)
    publish(atMs)
  }

  fun recordQuality(jitterMs: Double?, lossRatio: Double?, atMs: Long = System.currentTimeMillis()) {
    recorder.recordQuality(jitterMs, lossRatio, atMs)
    publish(atMs)
  }

  @Synchronized
  fun endSessionAndPersist(nowMs: Long = System.currentTimeMillis()) {
    recorder.endSession(nowMs)
    mutableHistory.value = recorder.snapshot(nowMs)
    persist(nowMs)
  }

  @Synchronized
  fun persistNow(nowMs: Long = System.currentTimeMillis()) {
    persist(nowMs)
  }

  @Synchronized
  private fun publish(nowMs: Long) {
    mutableHistory.value = recorder.snapshot(nowMs)
  }

  /**
   * Not synchronized itself; both callers already hold the object lock.
   */
  private fun persist(nowMs: Long) {
    persistence?.save(recorder.persistentSnapshot(nowMs))
    mutableHistory.value = recorder.snapshot(nowMs)
  }
}
