/*
 * Checks ConnectionManager's reconnect scheduling in virtual time. schedule queues a delayed call
 * to the reconnect callback. A request made while an attempt is already pending neither adds
 * another attempt nor delays the pending one.
 */
package pl.meldador.intercom.network

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    @Test
    fun anAttemptThatFailsAtOnceSchedulesTheNextWhichIsNotPostponed() {
        val scope = TestScope()
        val attempts = mutableListOf<String>()
        // lateinit is used because the callback must reach the manager that is still being built.
        lateinit var connections: ConnectionManager
        connections = ConnectionManager(ApplicationProvider.getApplicationContext(), scope, reconnect = { reason ->
            attempts += reason
            // The first attempt fails before it suspends, as a refused connection does.
            if (attempts.size == 1) connections.schedule("me failed")
        })
        connections.start()
        connections.schedule("socket closed")
        // The first delayed attempt runs within 700 ms of virtual time.
        scope.advanceTimeBy(700)
        assertEquals(listOf("socket closed"), attempts)
        // The pending second attempt is not postponed by another request.
        connections.schedule("socket closed again")
        scope.advanceTimeBy(60_000)
        // The second attempt runs with the reason given when it was scheduled. The third reason
        // never appears, so that request merged into the pending attempt.
        assertEquals(listOf("socket closed", "me failed"), attempts)
        // stop cancels any remaining scheduled work so the test scope ends idle.
        connections.stop()
    }
}
