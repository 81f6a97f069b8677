package pl.meldador.intercom.core

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate

/**
 * Resolves a string resource for **non-Composable** code (ViewModels/controllers),
 * honouring the application language chosen via AppCompatDelegate.applicationLocales.
 *
 * `init(context)` installs the resolver; until then `get` returns a neutral
 * `string#<id>` placeholder instead of crashing.
 */
object UiText {
    /**
     * Volatile so that a resolver installed on one thread is seen by get on any other thread.
     */
    @Volatile
    private var resolver: ((Int, Array<out Any>) -> String)? = null

    fun init(context: Context) {
        // The application context is captured so the lambda does not keep an Activity alive.
        val app = context.applicationContext
        resolver = { id, args ->
            // With a non-empty AppCompatDelegate locale we resolve from a Context
            // configured to that locale.
            val target = run {
                // The locales are read on every call, so a later language change takes effect
                // without calling init again. Only the first locale is used.
                val locales = AppCompatDelegate.getApplicationLocales()
                if (locales.isEmpty) {
                    app
                } else {
                    val cfg = Configuration(app.resources.configuration)
                    cfg.setLocale(locales[0])
                    app.createConfigurationContext(cfg)
                }
            }
            if (args.isEmpty()) target.getString(id) else target.getString(id, *args)
        }
    }

    /** Allows substituting the translation source. */
    fun install(resolver: (Int, Array<out Any>) -> String) {
        this.resolver = resolver
    }

    /**
     * Before init or install runs, this returns "string#<id>", e.g. "string#42", instead of
     * throwing.
     */
    fun get(id: Int, vararg args: Any): String = resolver?.invoke(id, args) ?: "string#$id"
}
