/*
 * Holds process-wide app state, activity visibility and microphone meter readings as state flows,
 * plus a command stream. State changes made through the compare-and-set loops re-read and retry,
 * so concurrent updaters never overwrite each other; replace instead overwrites unconditionally.
 */
package pl.meldador.intercom.runtime

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.IntercomCommand

object IntercomRuntime {
  private val mutableState = MutableStateFlow(AppState())
  val state: StateFlow<AppState> = mutableState.asStateFlow()

  // Whether the activity is currently visible, observable as a flow or read/written directly.
  private val mutableActivityVisible = MutableStateFlow(false)
  val activityVisibility: StateFlow<Boolean> = mutableActivityVisible.asStateFlow()
  var activityVisible: Boolean
    get() = mutableActivityVisible.value
    set(value) { mutableActivityVisible.value = value }

  private val mutableMicVuLevel = MutableStateFlow(MicVuReading())
  val micVuLevel: StateFlow<MicVuReading> = mutableMicVuLevel.asStateFlow()
  /**
   * With DROP_OLDEST, tryEmit in command never suspends; once 64 commands are pending, the oldest
   * buffered one is discarded to make room.
   */
  val commands = MutableSharedFlow<IntercomCommand>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  fun update(transform: (AppState) -> AppState) {
    while (true) {
      val current = mutableState.value
      // The transform may run more than once if another thread changes state between the read and
      // the compare-and-set, so it should have no side effects.
      if (mutableState.compareAndSet(current, transform(current))) return
    }
  }
  fun replace(state: AppState) { mutableState.value = state }
  fun command(command: IntercomCommand) { commands.tryEmit(command) }
  fun setMicVuLevel(level: MicVuReading) { mutableMicVuLevel.value = level }

  // Compare-and-clear: only the exact message/pulse passed in is cleared, so a newer one is kept.
  fun consumeTransientMessage(message: String) {
    while (true) {
      val current = mutableState.value
      // Returns without change when the state holds a different message or none, for example after
      // a newer message replaced it.
      if (current.transientMessage != message) return
      if (mutableState.compareAndSet(current, current.copy(transientMessage = null))) return
    }
  }

  fun consumeBuzzerPulse(id: String) {
    while (true) {
      val current = mutableState.value
      if (current.buzzerPulse?.id != id) return
      if (mutableState.compareAndSet(current, current.copy(buzzerPulse = null))) return
    }
  }
}
