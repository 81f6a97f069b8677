/*
 * Stores network history points as one versioned JSON string in private SharedPreferences and
 * reads them back. save replaces the previous snapshot under a single key, and load rebuilds
 * points field by field, skipping entries it cannot read. load returns an empty list when the
 * stored value is missing, unparseable or of another version. Failures in load and save are
 * swallowed by runCatching, so callers get no exceptions from them.
 */
package pl.meldador.intercom.diag

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

internal class NetworkHistoryPersistence(
    context: Context
) {
    private val prefs =
        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * Each early return inside runCatching leaves load with an empty list. Any JSON exception
     * reaches getOrDefault, which also gives an empty list.
     */
    fun load(): List<NetworkHistoryPoint> {
        return runCatching {
            val raw =
                prefs.getString(
                    KEY,
                    null
                ) ?: return emptyList()
            val root =
                JSONObject(raw)
            // A snapshot written with a different format version is discarded, not parsed.
            if (root.optInt("version") != VERSION) {
                return emptyList()
            }

            val array =
                root.optJSONArray("points")
                    ?: return emptyList()
            val out = mutableListOf<NetworkHistoryPoint>()
            for (i in 0 until array.length()) {
                val item =
                    array.optJSONObject(i)
                        ?: continue
                // A missing or non-numeric atMs is kept as Long.MIN_VALUE, and the entry is not
                // skipped.
                val atMs =
                    item.optLong(
                        "atMs",
                        Long.MIN_VALUE
                    )
                // Only a real JSON boolean is accepted. An entry whose connected field is absent
                // or of another type, such as the string "true", is skipped.
                val connected =
                    item.opt("connected")
                        as? Boolean
                        ?: continue
                out +=
                    NetworkHistoryPoint(
                        atMs = atMs,
                        connected = connected,
                        pingMs =
                            item
                                .takeIf {
                                    // Checking isNull turns a stored JSON null into a null pingMs
                                    // instead of the -1 fallback.
                                    it.has("pingMs") &&
                                        !it.isNull("pingMs")
                                }
                                ?.optLong(
                                    "pingMs",
                                    -1L
                                ),
                        pingSample =
                            item.optBoolean(
                                "pingSample",
                                false
                            ),
                        jitterMs =
                            item.nullableDouble(
                                "jitterMs"
                            ),
                        lossRatio =
                            item.nullableDouble(
                                "lossRatio"
                            ),
                        sessionStart =
                            item.optBoolean(
                                "sessionStart",
                                false
                            ),
                        sessionEnd =
                            item.optBoolean(
                                "sessionEnd",
                                false
                            )
                    )
            }
            out
        }
            .getOrDefault(
                emptyList()
            )
    }

    /**
     * An absent field or a JSON null gives null. A present but non-numeric value gives NaN.
     */
    private fun JSONObject.nullableDouble(name: String): Double? =
        takeIf {
            it.has(name) &&
                !it.isNull(name)
        }
            ?.optDouble(
                name,
                Double.NaN
            )

    /**
     * Nulls are written as JSONObject.NULL because putting a plain null removes the key. This way
     * every key stays present, and load reads it back as null.
     */
    fun save(points: List<NetworkHistoryPoint>) {
        runCatching {
            val array = JSONArray()
            points.forEach { point ->
                array.put(
                    JSONObject()
                        .put("atMs", point.atMs)
                        .put(
                            "connected",
                            point.connected
                        )
                        .put(
                            "pingMs",
                            point.pingMs
                                ?: JSONObject.NULL
                        )
                        .put(
                            "pingSample",
                            point.pingSample
                        )
                        .put(
                            "jitterMs",
                            point.jitterMs
                                ?: JSONObject.NULL
                        )
                        .put(
                            "lossRatio",
                            point.lossRatio
                                ?: JSONObject.NULL
                        )
                        .put(
                            "sessionStart",
                            point.sessionStart
                        )
                        .put(
                            "sessionEnd",
                            point.sessionEnd
                        )
                )
            }
            val root =
                JSONObject()
                    .put("version", VERSION)
                    .put("points", array)

            // apply writes asynchronously. A later load in the same process still sees the new
            // value from the in-memory preferences.
            prefs.edit()
                .putString(KEY, root.toString())
                .apply()
        }
    }

    /**
     * Removes only the snapshot key, so the next load returns an empty list.
     */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val PREFS_NAME =
            "aja_intercom_network_history"
        const val KEY = "snapshot"
        const val VERSION = 1
    }
}
