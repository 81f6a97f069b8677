/*
 * Checks RtpStatsParser.parse, which reads a stats report given as a JSON array, as an object
 * keyed by id, or as a single entry. It folds the entries that matter for the role into one
 * ParsedRtpStats, and unparsable input gives an empty result.
 */
package pl.meldador.intercom.diag

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtpStatsParserTest {
    @Test
    fun sendRoleReadsOutboundSourceRemoteReportAndTransportFirstValueWins() {
        // Type names match regardless of case and hyphens, and the first value found wins, so the
        // later 99 is ignored. The string "12" reads as 12 and 100.9 is cut to 100. For SEND,
        // inbound-rtp entries and the bare number 5 are skipped. A blank dtlsState is skipped, so
        // "connected" comes from the second transport entry while iceState stays with the first.
        val json = """[{"type":"Outbound-RTP","packetsSent":"12","bytesSent":100.9},{"type":"outboundrtp","packetsSent":99},
            {"type":"media-source","audioLevel":0.5},{"type":"remote-inbound-rtp","packetsLost":3,"roundTripTime":0.04},
            {"type":"inbound-rtp","packetsReceived":7},{"type":"transport","dtlsState":" ","iceState":"new"},{"type":"transport","dtlsState":"connected"},5]"""
        assertEquals(ParsedRtpStats(packetsSent = 12, bytesSent = 100, packetsLost = 3, audioLevel = 0.5, roundTripTime = 0.04,
            dtlsState = "connected", iceState = "new"), RtpStatsParser.parse(json, RtpStatsRole.SEND))
    }

    @Test
    fun recvRoleReadsInboundFromIdMapOrSingleObjectAndMalformedIsEmpty() {
        // For RECV, the outbound-rtp entry is ignored, and the non-numeric packetsLost "x" leaves
        // that field null.
        val map = """{"a":{"type":"outbound-rtp","packetsSent":5},"b":{"type":"inbound-rtp","packetsLost":"x","jitterBufferDelay":48.0,"jitterBufferEmittedCount":960}}"""
        val parsed = RtpStatsParser.parse(map, RtpStatsRole.RECV)
        assertEquals(ParsedRtpStats(jitterBufferDelay = 48.0, jitterBufferEmittedCount = 960), parsed)
        // The delay is derived from the two counters: 48.0 s over 960 emitted frames is 0.05 s,
        // which is 50 ms.
        assertEquals(50.0, parsed.jitterBufferDelayMs)
        assertEquals(40L, RtpStatsParser.parse("""{"type":"inbound-rtp","packetsReceived":40}""", RtpStatsRole.RECV).packetsReceived)
        // Truncated JSON gives an empty ParsedRtpStats rather than an exception.
        assertEquals(ParsedRtpStats(), RtpStatsParser.parse("""{"type":"inbound-rtp"""", RtpStatsRole.RECV))
    }
}
