/*
 * Runs once at process start: it logs the SDK level, prepares the UI text and network history
 * stores, and then starts the mediasoup client. The client's WebRTC log output goes through a
 * handler that formats each message, redacts it and writes it to logcat under one shared tag.
 */
package pl.meldador.intercom

import android.app.Application
import android.os.Build
import android.util.Log
import io.github.crow_misia.mediasoup.MediasoupClient
import io.github.crow_misia.webrtc.log.LogHandler
import org.webrtc.Logging
import pl.meldador.intercom.core.AjaLog
import pl.meldador.intercom.core.LogRedactor
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.diag.NetworkHistoryStore

class AjaIntercomApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Logged first, so this event is already written even if a later initializer throws.
        AjaLog.event("APP", "PROCESS_ALIVE", "sdk=${Build.VERSION.SDK_INT}")

        UiText.init(this)
        NetworkHistoryStore.initialize(this)

        MediasoupClient.initialize(
            applicationContext = this,
            loggerHandler = object : LogHandler {
                override fun log(
                    priority: Int,
                    tag: String?,
                    throwable: Throwable?,
                    message: String?,
                    vararg args: Any?,
                ) {
                    // Fall back to the raw message when its format arguments don't match.
                    val rawStatement = message.orEmpty()
                    // For example, "%d peers" with no args makes format throw, so the literal "%d
                    // peers" is logged.
                    val statement = runCatching { String.format(rawStatement, *args) }
                        .getOrDefault(rawStatement)
                    Log.println(
                        priority,
                        "AJA_INTERCOM",
                        LogRedactor.redact("WEBRTC ${tag.orEmpty()} | $statement"),
                    )
                    throwable?.let { AjaLog.w("WEBRTC", statement, it) }
                }
            },
            loggerLevel = Logging.Severity.LS_WARNING,
        )
    }
}
