/*
 * Models short text messages sent to channels: five fixed preset slots (slot1 to slot5), each with
 * two child items, in Polish and English defaults, plus rules for priority, colors and text
 * cleaning. Stored presets are written and read as JSON, and every path ends in
 * normalizePttxPresets, which rebuilds exactly the five default slots, filling gaps from defaults
 * and upgrading old saved forms. Outgoing messages are checked and built by buildPttxSendPayload;
 * incoming ones are parsed by parsePttxMessagePayload and kept by appendPttxHistory. The last
 * functions lay out three priority markers around a pressed button and hit-test pointer positions
 * against them.
 */
package pl.meldador.intercom.model

import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cap used by appendPttxHistory; only the newest 20 messages by createdAt survive.
 */
const val PTTX_HISTORY_PER_USER = 20

const val PTTX_HOLD_MS = 250L

const val PTTX_PRIORITY_HOLD_MS = 2000L

/**
 * Applies only to kind "custom"; text longer than this after cleaning is rejected, not truncated.
 */
const val PTTX_MAX_CUSTOM_LENGTH = 160

/**
 * Limits preset texts, child texts and "preset" messages alike, both when normalizing stored
 * presets and when sending or parsing.
 */
const val PTTX_MAX_PRESET_LENGTH = 40

const val PTTX_DEFAULT_PRIORITY = "LOW"

/**
 * Order matters: pttxPriorityMarkerRects places markers left to right in this order, so LOW is
 * leftmost and HIGH rightmost.
 */
val PTTX_PRIORITIES = listOf("LOW", "MEDIUM", "HIGH")

/**
 * Only these ids are accepted as colors; any other value falls back to a slot default or
 * "neutral".
 */
val PTTX_COLOR_OPTIONS = listOf(
    PttxColorOption("neutral", "Neutralny"),
    PttxColorOption("green", "Zielony"),
    PttxColorOption("yellow", "Żółty"),
    PttxColorOption("red", "Czerwony"),
    PttxColorOption("blue", "Niebieski")
)

/**
 * Serves as the template for normalization: its slot ids, order and two children per slot fix the
 * shape of every normalized list.
 */
val DEFAULT_PTTX_PRESETS = listOf(
    PttxPreset(
        id = "slot1",
        color = "green",
        text = "OK",
        children = listOf(
            PttxItem("TAK", "green"),
            PttxItem("ZROBIONE", "green")
        )
    ),
    PttxPreset(
        id = "slot2",
        color = "yellow",
        text = "GOTOWY",
        children = listOf(
            PttxItem("CHWILA", "yellow"),
            PttxItem("JESZCZE NIE", "yellow")
        )
    ),
    PttxPreset(
        id = "slot3",
        color = "blue",
        text = "POWTÓRZ",
        children = listOf(
            PttxItem("NIE SŁYSZĘ", "blue"),
            PttxItem("NIE ROZUMIEM", "blue")
        )
    ),
    PttxPreset(
        id = "slot4",
        color = "neutral",
        text = "NIE",
        children = listOf(
            PttxItem("NIE MOGĘ", "neutral"),
            PttxItem("NIE WIEM", "neutral")
        )
    ),
    PttxPreset(
        id = "slot5",
        color = "red",
        text = "UWAGA",
        speak = true,
        children = listOf(
            PttxItem("PROSZĘ O CISZĘ", "red", speak = true),
            PttxItem("POTRZEBUJĘ POMOCY", "red", speak = true)
        )
    )
)

/**
 * Matched to DEFAULT_PTTX_PRESETS by position in localizeDefaultPttxPresets and
 * isDefaultPttxPresets, so both lists must keep the same order and length.
 */
val ENGLISH_PTTX_PRESETS = listOf(
    PttxPreset(
        id = "slot1",
        color = "green",
        text = "OK",
        children = listOf(
            PttxItem("YES", "green"),
            PttxItem("DONE", "green")
        )
    ),
    PttxPreset(
        id = "slot2",
        color = "yellow",
        text = "READY",
        children = listOf(
            PttxItem("WAIT", "yellow"),
            PttxItem("NOT YET", "yellow")
        )
    ),
    PttxPreset(
        id = "slot3",
        color = "blue",
        text = "REPEAT",
        children = listOf(
            PttxItem("CAN'T HEAR YOU", "blue"),
            PttxItem("DON'T UNDERSTAND", "blue")
        )
    ),
    PttxPreset(
        id = "slot4",
        color = "neutral",
        text = "NO",
        children = listOf(
            PttxItem("CAN'T", "neutral"),
            PttxItem("DON'T KNOW", "neutral")
        )
    ),
    PttxPreset(
        id = "slot5",
        color = "red",
        text = "ATTENTION",
        speak = true,
        children = listOf(
            PttxItem("PLEASE BE QUIET", "red", speak = true),
            PttxItem("I NEED HELP", "red", speak = true)
        )
    )
)

/**
 * Case-insensitive: "high" becomes "HIGH", while null, "" or "urgent" become "LOW".
 */
fun normalizePttxPriority(value: String?) = value?.uppercase()?.takeIf { it in PTTX_PRIORITIES } ?: PTTX_DEFAULT_PRIORITY

/**
 * Each candidate is used only if valid, e.g. ("x", "medium") gives "MEDIUM" and (null, null) gives
 * "LOW".
 */
fun effectivePttxPriority(overridePriority: String?, defaultPriority: String?) =
    overridePriority?.uppercase()?.takeIf { it in PTTX_PRIORITIES }
        ?: defaultPriority?.uppercase()?.takeIf { it in PTTX_PRIORITIES }
        ?: PTTX_DEFAULT_PRIORITY

fun suggestPttxSpeak(priority: String?) = normalizePttxPriority(priority) == "HIGH"

/**
 * A valid override also decides speak (true only for HIGH), ignoring the preset's own speak flag;
 * otherwise the preset's stored priority and speak are used.
 */
fun resolvePttxSendOptions(preset: PttxPreset, overridePriority: String?): PttxSendOptions {
    val override = overridePriority?.uppercase()?.takeIf { it in PTTX_PRIORITIES }
    if (override != null) return PttxSendOptions(override, suggestPttxSpeak(override))
    return PttxSendOptions(normalizePttxPriority(preset.defaultPriority), preset.speak)
}

/**
 * Ranges are closed, so points on an edge count as inside; NaN or infinite coordinates never
 * match.
 */
fun pttxBoundsContain(bounds: PttxGestureBounds, x: Float, y: Float) =
    x.isFinite() && y.isFinite() && x in bounds.left..bounds.right && y in bounds.top..bounds.bottom

/**
 * Only presets equal to an untouched Polish default are swapped for their English twin at the same
 * index; edited presets stay as they are.
 */
fun localizeDefaultPttxPresets(presets: List<PttxPreset>, english: Boolean): List<PttxPreset> {
    if (!english) return presets
    return presets.map { preset ->
        val defaultIndex = DEFAULT_PTTX_PRESETS.indexOf(preset)
        if (defaultIndex >= 0) ENGLISH_PTTX_PRESETS[defaultIndex] else preset
    }
}

/**
 * Children lists are rebuilt from copies so callers get new lists instead of the shared constant
 * ones.
 */
fun defaultPttxPresets() = DEFAULT_PTTX_PRESETS.map { preset -> preset.copy(children = preset.children.map { it.copy() }) }

/**
 * Normalizes first, so null or an old untouched save counts as default, and so does any per-slot
 * mix of Polish and English defaults.
 */
fun isDefaultPttxPresets(value: List<PttxPreset>?): Boolean {
    val presets = normalizePttxPresets(value)
    return presets == DEFAULT_PTTX_PRESETS || (
        presets.size == DEFAULT_PTTX_PRESETS.size &&
            presets.indices.all { presets[it] == DEFAULT_PTTX_PRESETS[it] || presets[it] == ENGLISH_PTTX_PRESETS[it] }
        )
}

fun cleanPttxText(value: String, maxLength: Int): String? {
    // Control characters become spaces, whitespace runs collapse and ends are trimmed, e.g. "
    // OK\n\tgo " becomes "OK go".
    val clean = value.replace(Regex("[\\u0000-\\u001f\\u007f]+"), " ").replace(Regex("\\s+"), " ").trim()
    return clean.takeIf { it.isNotEmpty() && it.length <= maxLength }
}

// Dawne domyślne schematy slot4 i slot5 miały zamienione kolory; rozpoznajemy je i przepisujemy na obecne.
private fun migrateLegacyDefaultGroupColor(raw: PttxPreset): PttxPreset {
    // Each entry holds the expected group text, child texts and a pair of (old color, new color).
    val config = when (raw.id) {
        "slot4" -> Triple("NIE", listOf("NIE MOGĘ", "NIE WIEM"), "red" to "neutral")
        "slot5" -> Triple("UWAGA", listOf("PROSZĘ O CISZĘ", "POTRZEBUJĘ POMOCY"), "neutral" to "red")
        else -> return raw
    }
    val (groupText, itemTexts, colors) = config
    // Legacy only if text, color and every child text and color match the old form exactly; e.g.
    // slot4 "NIE" red with red children becomes neutral, while any user edit leaves the preset
    // untouched.
    val legacy = raw.text == groupText &&
        raw.color == colors.first &&
        raw.children.size == itemTexts.size &&
        !raw.children.anyIndexed { index, item -> item.text != itemTexts[index] || item.color != colors.first }
    return if (!legacy) {
        raw
    } else {
        raw.copy(
            color = colors.second,
            children = raw.children.map { it.copy(color = colors.second) }
        )
    }
}

/**
 * Like any, but the predicate also gets the position; it stops at the first match.
 */
private inline fun <T> Iterable<T>.anyIndexed(predicate: (Int, T) -> Boolean): Boolean {
    var index = 0
    for (item in this) {
        if (predicate(index++, item)) return true
    }
    return false
}

fun normalizePttxPresets(value: List<PttxPreset>?): List<PttxPreset> {
    // Null means nothing was stored, so fresh defaults are returned.
    if (value == null) return defaultPttxPresets()
    // Zapisane dawne teksty domyślne bez elementów podrzędnych zastępujemy obecnymi domyślnymi presetami.
    val oldUntouchedDefaultTexts = mapOf(
        "slot1" to "Mam problem",
        "slot2" to "Jestem gotowy",
        "slot3" to "Nie mogę rozmawiać",
        "slot4" to "Tak",
        "slot5" to "Nie"
    )
    // all is true for an empty list, so an empty stored list also yields the defaults.
    val isOldUntouchedDefault = value.all { preset ->
        preset.children.isEmpty() && oldUntouchedDefaultTexts[preset.id] == preset.text
    }
    if (isOldUntouchedDefault) return defaultPttxPresets()

    val allowedColors = PTTX_COLOR_OPTIONS.map { it.id }.toSet()
    // Ids outside slot1 to slot5 are dropped and for duplicate ids only the first occurrence is
    // kept.
    val rawById = value.filter { it.id.matches(Regex("slot[1-5]")) }
        .distinctBy { it.id }
        .associateBy { it.id }
        .mapValues { (_, preset) -> migrateLegacyDefaultGroupColor(preset) }
    // The result always has the five default slots in order with exactly two children each; extra
    // raw children are ignored and missing slots or children come from defaults, while bad text or
    // color falls back field by field.
    return DEFAULT_PTTX_PRESETS.map { fallback ->
        val raw = rawById[fallback.id] ?: return@map fallback.copy(children = fallback.children.map { it.copy() })
        PttxPreset(
            id = fallback.id,
            text = cleanPttxText(raw.text, PTTX_MAX_PRESET_LENGTH) ?: fallback.text,
            color = raw.color.takeIf { it in allowedColors } ?: fallback.color,
            speak = raw.speak,
            defaultPriority = normalizePttxPriority(raw.defaultPriority),
            children = fallback.children.mapIndexed { index, fallbackItem ->
                val rawItem = raw.children.getOrNull(index) ?: return@mapIndexed fallbackItem.copy()
                PttxItem(
                    text = cleanPttxText(rawItem.text, PTTX_MAX_PRESET_LENGTH) ?: fallbackItem.text,
                    color = rawItem.color.takeIf { it in allowedColors } ?: fallbackItem.color,
                    speak = rawItem.speak,
                    defaultPriority = normalizePttxPriority(rawItem.defaultPriority)
                )
            }
        )
    }
}

/**
 * Normalizes before writing, so the JSON always holds five complete slots.
 */
fun pttxPresetsToJson(value: List<PttxPreset>): String =
    JSONArray().apply {
        normalizePttxPresets(value).forEach { preset ->
            put(
                JSONObject()
                    .put("id", preset.id)
                    .put("color", preset.color)
                    .put("text", preset.text)
                    .put("speak", preset.speak)
                    .put("defaultPriority", preset.defaultPriority)
                    .put(
                        "children",
                        JSONArray().apply {
                            preset.children.forEach { item ->
                                put(
                                    JSONObject()
                                        .put("text", item.text)
                                        .put("color", item.color)
                                        .put("speak", item.speak)
                                        .put("defaultPriority", item.defaultPriority)
                                )
                            }
                        }
                    )
            )
        }
    }.toString()

/**
 * Returns null for blank input or any parse failure, such as a non-array or a non-object preset,
 * so callers can tell unusable data from a valid list.
 */
fun pttxPresetsFromJsonOrNull(raw: String?): List<PttxPreset>? {
    if (raw.isNullOrBlank()) return null
    val parsed = runCatching {
        val array = JSONArray(raw)
        List(array.length()) { presetIndex ->
            val json = array.getJSONObject(presetIndex)
            val id = json.optString("id")
            val defaultPreset = DEFAULT_PTTX_PRESETS.find { it.id == id }
            PttxPreset(
                id = id,
                color = if (json.has("color")) json.optString("color") else defaultPreset?.color ?: "neutral",
                text = json.optString("text"),
                speak = json.optBoolean("speak", false),
                defaultPriority = normalizePttxPriority(
                    json.optString("defaultPriority", defaultPreset?.defaultPriority ?: PTTX_DEFAULT_PRIORITY)
                ),
                children = json.optJSONArray("children")?.let { children ->
                    List(children.length()) { itemIndex ->
                        val defaultItem = DEFAULT_PTTX_PRESETS.find { it.id == id }
                            ?.children?.getOrNull(itemIndex)
                            ?: PttxItem("", "neutral")
                        // Children may be objects or bare strings; the bare-string branch handles
                        // the latter.
                        when (val rawItem = children.opt(itemIndex)) {
                            is JSONObject -> PttxItem(
                                text = rawItem.optString("text"),
                                color = rawItem.optString("color", defaultItem.color),
                                speak = rawItem.optBoolean("speak", false),
                                defaultPriority = normalizePttxPriority(
                                    rawItem.optString("defaultPriority", defaultItem.defaultPriority)
                                )
                            )
                            // Element zapisany jako sam tekst; pozostałe pola bierzemy z domyślnego elementu.
                            else -> defaultItem.copy(text = children.optString(itemIndex))
                        }
                    }
                } ?: emptyList()
            )
        }
    }.getOrNull() ?: return null
    // Normalizing here guarantees five full slots even when the JSON held fewer or malformed
    // entries.
    return normalizePttxPresets(parsed)
}

/**
 * Falls back to fresh defaults whenever nothing usable was stored.
 */
fun pttxPresetsFromJson(raw: String?) = pttxPresetsFromJsonOrNull(raw) ?: defaultPttxPresets()

/**
 * An entry with the same messageId is replaced rather than duplicated; with 20 stored and one new,
 * the oldest by createdAt is dropped.
 */
fun appendPttxHistory(current: List<PttxMessage>, message: PttxMessage) =
    (current.filterNot { it.messageId == message.messageId } + message)
        .sortedByDescending { it.createdAt }
        .take(PTTX_HISTORY_PER_USER)

fun buildPttxSendPayload(
    clientMessageId: String,
    channelIds: List<String>,
    kind: String,
    rawText: String,
    slotId: String? = null,
    color: String? = null,
    speak: Boolean = false,
    priority: String = PTTX_DEFAULT_PRIORITY
): JSONObject? {
    // Ids must be 8 to 128 characters of letters, digits, '.', '_', ':' or '-'; otherwise nothing
    // is built.
    if (!clientMessageId.matches(Regex("[A-Za-z0-9._:-]{8,128}"))) return null
    // Between one and six channels are allowed.
    if (channelIds.isEmpty() || channelIds.size > 6) return null
    // Channels must be distinct and each one of "1" to "6"; e.g. ["1", "1"] or ["7"] is rejected.
    if (channelIds.distinct().size != channelIds.size || channelIds.any { !it.matches(Regex("[1-6]")) }) return null
    val maxLength = when (kind) {
        "preset" -> PTTX_MAX_PRESET_LENGTH
        "custom" -> PTTX_MAX_CUSTOM_LENGTH
        else -> return null
    }
    // The payload carries the cleaned text, not the raw input.
    val cleanText = cleanPttxText(rawText, maxLength) ?: return null
    val payload = JSONObject()
        .put("type", "PTTX_SEND")
        .put("clientMessageId", clientMessageId)
        .put("channelIds", JSONArray(channelIds))
        .put("kind", kind)
        .put("text", cleanText)
        .put("speak", speak)
        .put("priority", normalizePttxPriority(priority))
    // Preset sends need a valid slot and color; custom sends ignore slotId and color entirely.
    if (kind == "preset") {
        if (slotId?.matches(Regex("slot[1-5]")) != true) return null
        if (PTTX_COLOR_OPTIONS.none { it.id == color }) return null
        payload.put("slotId", slotId).put("color", color)
    }
    return payload
}

fun parsePttxMessagePayload(json: JSONObject): PttxMessage? {
    // Any failed check returns null rather than a partly filled message.
    if (json.optString("type") != "PTTX_MESSAGE") return null
    val id = json.optString("messageId")
    if (id.isBlank()) return null
    val senderId = json.optString("senderId")
    if (senderId.isBlank()) return null
    val senderName = json.optString("senderName").trim()
    val kind = json.optString("kind")
    val maxLength = when (kind) {
        "preset" -> PTTX_MAX_PRESET_LENGTH
        "custom" -> PTTX_MAX_CUSTOM_LENGTH
        else -> return null
    }
    val text = cleanPttxText(json.optString("text"), maxLength) ?: return null
    val channelsArray = json.optJSONArray("channelIds") ?: return null
    val channels = List(channelsArray.length()) { index -> channelsArray.optString(index) }
    if (channels.isEmpty() || channels.distinct().size != channels.size || channels.any { !it.matches(Regex("[1-6]")) }) {
        return null
    }
    // Unlike text, an unknown or missing color is not rejected but becomes "neutral".
    val color = json.optString("color", "neutral").takeIf {
        PTTX_COLOR_OPTIONS.any { option -> option.id == it }
    } ?: "neutral"
    // An invalid or missing slotId becomes null instead of rejecting the message.
    val slotId = json.optString("slotId").takeIf { it.matches(Regex("slot[1-5]")) }
    val speak = json.optBoolean("speak", false)
    // A missing or non-positive createdAt rejects the whole message.
    return PttxMessage(
        id, senderId, senderName, channels, kind, slotId, color, text,
        json.optLong("createdAt").takeIf { it > 0 } ?: return null,
        speak,
        normalizePttxPriority(json.optString("priority"))
    )
}

fun pttxPriorityMarkerRects(
    anchor: PttxGestureBounds,
    viewportWidth: Float,
    viewportHeight: Float,
    markerHeight: Float = 108f,
    gap: Float = 18f,
    minMarkerWidth: Float = 120f,
    topSafeArea: Float = 24f
): List<Pair<String, PttxGestureBounds>> {
    val anchorWidth = anchor.right - anchor.left
    val anchorHeight = anchor.bottom - anchor.top
    // At least three minimum widths plus two gaps (396 with defaults); e.g. a 200-wide anchor in a
    // 1080 viewport gives max(396, 248) = 396.
    val markerWidth = max(minMarkerWidth * 3 + gap * 2, (anchorWidth + 48f).coerceAtMost(viewportWidth - 36f))
    // Splits the row into equal markers between gaps: (396 - 36) / 3 = 120.
    val singleWidth = (markerWidth - gap * (PTTX_PRIORITIES.size - 1)) / PTTX_PRIORITIES.size
    // Centers the row on the anchor with an 18 margin; the max keeps the upper bound above the
    // lower one, so a row wider than the viewport is pinned at 18.
    val left = (anchor.left + anchorWidth / 2f - markerWidth / 2f)
        .coerceIn(18f, max(18f, viewportWidth - 18f - markerWidth))
    val aboveTop = anchor.top - gap - markerHeight
    // Flips below the anchor when the row would rise past the safe area, e.g. anchor top 100 gives
    // 100 - 18 - 108 = -26, so it goes below.
    val top = if (aboveTop < topSafeArea) anchor.top + anchorHeight + gap else aboveTop
    // Clamps vertically again, with max guarding viewports too short for a marker.
    val finalTop = top.coerceIn(topSafeArea, max(topSafeArea, viewportHeight - 18f - markerHeight))
    return PTTX_PRIORITIES.mapIndexed { index, priority ->
        val markerLeft = left + index.toFloat() * (singleWidth + gap)
        priority to PttxGestureBounds(
            markerLeft, finalTop,
            markerLeft + singleWidth, finalTop + markerHeight
        )
    }
}

fun pttxPriorityLocalBox(
    anchor: PttxGestureBounds,
    markers: List<Pair<String, PttxGestureBounds>>,
    pad: Float = 28f
): PttxGestureBounds {
    // Bounding box of the anchor and all markers, grown by pad on every side.
    val boxes = listOf(anchor) + markers.map { it.second }
    return PttxGestureBounds(
        left = boxes.minOf { it.left } - pad,
        top = boxes.minOf { it.top } - pad,
        right = boxes.maxOf { it.right } + pad,
        bottom = boxes.maxOf { it.bottom } + pad
    )
}

/**
 * Returns the priority of the first marker containing the point, or null when the point is outside
 * all of them.
 */
fun pttxPriorityHitTest(
    markers: List<Pair<String, PttxGestureBounds>>,
    x: Float,
    y: Float
): String? = markers.find { (_, bounds) -> pttxBoundsContain(bounds, x, y) }?.first

/**
 * Returns -1 when no main item is hovered or it has no children.
 */
fun pttxBranchForHover(mainIndex: Int, childCount: Int): Int =
    if (mainIndex >= 0 && childCount > 0) mainIndex else -1
