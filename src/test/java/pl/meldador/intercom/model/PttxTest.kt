/*
 * Checks the PTTX model functions. normalizePttxPresets turns any input into exactly five slots,
 * slot by slot, and falls back to DEFAULT_PTTX_PRESETS wherever an entry is missing or invalid.
 * Old default sets are migrated, and the JSON helpers read, write and reject input. The same file
 * covers priority and speech resolution, building and checking outgoing payloads, parsing incoming
 * messages, and the capped message history.
 */
package pl.meldador.intercom.model

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PttxTest {
    private val defaults = DEFAULT_PTTX_PRESETS

    @Test
    fun normalizeKeepsFiveSlotsCleansTextAndFallsBack() {
        // The input has a duplicate slot2, an unknown slot9, and a slot3 text of 41 characters,
        // one over the limit.
        val out = normalizePttxPresets(listOf(
            PttxPreset("slot2", "pink", " Go\n\tnow ", defaultPriority = "high",
                children = listOf(PttxItem("A", "red"), PttxItem(" ", "pink"), PttxItem("C", "red"))),
            PttxPreset("slot2", "red", "second"), PttxPreset("slot9", "red", "X"), PttxPreset("slot3", "blue", "x".repeat(41))))
        // Slots 1, 4 and 5 received no input, so they equal the defaults.
        assertEquals(listOf(defaults[0]) + defaults.drop(3), out.take(1) + out.drop(3))
        // Only the first slot2 counts. The unknown color pink becomes the slot's default yellow,
        // and the whitespace collapses to "Go now". The priority is uppercased. The blank child is
        // replaced by the default child, and the list is cut to two children, so "C" is dropped.
        assertEquals(PttxPreset("slot2", "yellow", "Go now", false, "HIGH", listOf(PttxItem("A", "red"), PttxItem("JESZCZE NIE", "yellow"))), out[1])
        // The over-long text is refused, so slot3 keeps its default text.
        assertEquals("POWTÓRZ", out[2].text)
    }

    @Test
    fun oldUntouchedDefaultsAndExactLegacyColorsMigrate() {
        // An untouched old default set is migrated to the current defaults, and a null input gives
        // the defaults too.
        assertEquals(defaults, normalizePttxPresets(listOf(PttxPreset("slot1", "red", "Mam problem"), PttxPreset("slot4", "red", "Tak"))))
        assertEquals(defaults, normalizePttxPresets(null))
        val legacy = PttxPreset("slot4", "red", "NIE", children = listOf(PttxItem("NIE MOGĘ", "red"), PttxItem("NIE WIEM", "red")))
        // A legacy slot4 whose text and child colors all match the old default exactly is migrated
        // to the current default.
        assertEquals(defaults[3], normalizePttxPresets(listOf(legacy))[3])
        val edited = legacy.copy(children = listOf(PttxItem("NIE MOGĘ", "red"), PttxItem("NIE WIEM", "green")))
        // Changing a single child color marks the slot as edited, so its own red color is kept.
        assertEquals("red", normalizePttxPresets(listOf(edited))[3].color)
    }

    @Test
    fun presetsJsonRoundTripAndRejectsMalformed() {
        val custom = normalizePttxPresets(listOf(PttxPreset("slot1", "blue", "HEJ", speak = true, defaultPriority = "MEDIUM")))
        assertEquals(custom, pttxPresetsFromJsonOrNull(pttxPresetsToJson(custom)))
        // A slot without a color reads as red. A child given as a plain string becomes a red item
        // with speak set to true. Slots missing from the input come from the defaults, so index 4
        // is slot5.
        val plain = pttxPresetsFromJsonOrNull("""[{"id":"slot5","text":"HEJ","children":["HELP"]}]""")!![4]
        assertEquals("red" to PttxItem("HELP", "red", speak = true), plain.color to plain.children[0])
        // One element that is not an object makes the whole list null.
        assertEquals(null, pttxPresetsFromJsonOrNull("""[{"id":"slot1","text":"A"}, 1]"""))
        // The non-null variant falls back to the defaults on malformed JSON.
        assertEquals(defaults, pttxPresetsFromJson("{oops"))
    }

    @Test
    fun localizesAndRecognisesOnlyUntouchedDefaults() {
        val edited = listOf(defaults[0], defaults[1].copy(text = "GO")) + defaults.drop(2)
        // In English, only slots still equal to their Polish default are swapped. The edited slot2
        // stays as it is.
        assertEquals(listOf(ENGLISH_PTTX_PRESETS[0], edited[1]), localizeDefaultPttxPresets(edited, english = true).take(2))
        // Localizing to Polish leaves the presets unchanged.
        assertEquals(edited, localizeDefaultPttxPresets(edited, english = false))
        // The default check accepts each slot in either language, so English and Polish slots can
        // be mixed.
        assertEquals(true, isDefaultPttxPresets(listOf(ENGLISH_PTTX_PRESETS[0]) + defaults.drop(1)))
        assertEquals(false, isDefaultPttxPresets(edited))
    }

    @Test
    fun overridePriorityWinsAndDecidesSpeech() {
        // Unknown values such as "urgent" are ignored. A valid value in either position is used,
        // and LOW is the fallback when neither is valid.
        assertEquals(listOf("MEDIUM", "LOW"), listOf(effectivePttxPriority("urgent", "medium"), effectivePttxPriority(null, "urgent")))
        val preset = PttxPreset("slot5", "red", "UWAGA", speak = true, defaultPriority = "MEDIUM")
        // An invalid override keeps the preset's MEDIUM and its speech setting. An override to LOW
        // turns speech off, while HIGH keeps it on.
        assertEquals(listOf(PttxSendOptions("MEDIUM", true), PttxSendOptions("LOW", false), PttxSendOptions("HIGH", true)),
            listOf(resolvePttxSendOptions(preset, "bad"), resolvePttxSendOptions(preset, "low"), resolvePttxSendOptions(preset, "high")))
    }

    @Test
    fun sendPayloadValidatesIdChannelsKindTextSlotAndColor() {
        // The text is trimmed, and a priority that is not allowed becomes LOW in the payload.
        val ok = buildPttxSendPayload("msg-0001", listOf("1", "6"), "preset", " OK\n", "slot1", "green", priority = "odd")!!
        assertEquals(listOf("OK", "LOW", "slot1", "green"), listOf("text", "priority", "slotId", "color").map { ok.getString(it) })
        // A custom message may run to 160 characters. An invalid slot or color drops the slot from
        // the payload instead of rejecting the whole payload.
        assertEquals(false, buildPttxSendPayload("msg-0001", listOf("2"), "custom", "x".repeat(160), "bad", "bad")!!.has("slotId"))
        fun bad(id: String = "msg-0001", ch: List<String> = listOf("1"), kind: String = "preset", text: String = "hi",
            slot: String = "slot1", color: String = "green") = buildPttxSendPayload(id, ch, kind, text, slot, color)
        // Each call breaks exactly one rule: an id that is too short, an id with a space, a
        // repeated channel, channel 7 while 1 and 6 are accepted, an unknown kind, preset text of
        // 41 characters, slot6, and the color pink. Every one of them gives null.
        assertEquals(List(8) { null }, listOf(bad(id = "short"), bad(id = "msg 0001"), bad(ch = listOf("1", "1")), bad(ch = listOf("7")),
            bad(kind = "x"), bad(text = "x".repeat(41)), bad(slot = "slot6"), bad(color = "pink")))
    }

    @Test
    fun incomingMessageDegradesColorAndSlotButRejectsInvalidCore() {
        // The base message carries a color and a slot that are not valid. Extra pairs overwrite
        // single fields to make one field bad at a time.
        fun msg(vararg extra: Pair<String, Any>) = JSONObject().put("type", "PTTX_MESSAGE").put("messageId", "m1")
            .put("senderId", "u1").put("senderName", " Ann ").put("kind", "preset").put("text", "OK")
            .put("channelIds", JSONArray(listOf("2", "1"))).put("createdAt", 5L).put("color", "pink")
            .put("slotId", "slot9").put("priority", "high").apply { extra.forEach { put(it.first, it.second) } }
        // The bad color degrades to "neutral" and the bad slot to null. The sender name is
        // trimmed, the priority is uppercased, and the channel order stays as sent.
        assertEquals(PttxMessage("m1", "u1", "Ann", listOf("2", "1"), "preset", null, "neutral", "OK", 5L, false, "HIGH"),
            parsePttxMessagePayload(msg()))
        // Each pair breaks one core field, and any of them rejects the whole message. The pair's
        // key is used as the assertion message, so a failure names the field.
        listOf("type" to "X", "messageId" to " ", "senderId" to "", "kind" to "x", "text" to "x".repeat(41),
            "channelIds" to JSONArray(listOf("1", "1")), "channelIds" to JSONArray(listOf("0")), "createdAt" to 0L)
            .forEach { assertEquals(it.first, null, parsePttxMessagePayload(msg(it))) }
    }

    @Test
    fun historyReplacesSameIdNewestFirstAndCaps() {
        fun m(id: Long, at: Long = id) = PttxMessage("id$id", "u", "U", listOf("1"), "custom", text = "t", createdAt = at)
        val full = (1L..25L).fold(emptyList<PttxMessage>()) { acc, i -> appendPttxHistory(acc, m(i)) }
        // Of 25 messages appended, only the newest 20 remain, newest first.
        assertEquals((25L downTo 6L).map { "id$it" }, full.map { it.messageId })
        // Appending the same id with a later time replaces the old entry and moves it to the
        // front, so the list still holds 20 messages.
        assertEquals(listOf("id10") + (25L downTo 6L).filter { it != 10L }.map { "id$it" }, appendPttxHistory(full, m(10, 30)).map { it.messageId })
    }
}
