/*
 * Discovers intercom servers on the local network over mDNS. queryOnce joins the multicast group,
 * sends one PTR question built by buildPtrQuery, then until timeoutMs runs out passes each
 * received datagram to parseMessage. parseMessage reads header counts and resource records, using
 * readName for possibly compressed names and u16 for big-endian fields, and collects PTR, SRV, TXT
 * and A data into one shared ParsedRecords. After the deadline, queryOnce joins these records by
 * name into Resolved entries. Nothing is announced, and the finally block leaves the group and
 * closes the socket even when binding or sending fails.
 */
package pl.meldador.intercom.network

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException

/**
 * mDNS resolver dla `_ajaintercom._tcp` — raw UDP multicast + reczny parser DNS.
 *
 * Wysyla zapytanie PTR i do uplywu timeoutu zbiera odpowiedzi (PTR, SRV, TXT, A).
 * Zwraca parsowana liste.
 *
 * Read-only — nie publikuje, tylko query.
 */
class RawMdnsResolver {

    /**
     * port is the TXT securePort value when it parses as an integer, otherwise the SRV port.
     */
    data class Resolved(
        val serverId: String,
        val displayName: String,
        val host: String,
        val port: Int,
    )

    /**
     * Pojedyncze zapytanie PTR + zbieranie odpowiedzi przez [timeoutMs]. Zwraca
     * po jednym wpisie na kazda unikalna instancje z rekordow PTR.
     */
    fun queryOnce(timeoutMs: Long = 3000): List<Resolved> {
        val group = InetAddress.getByName(MDNS_ADDRESS)
        // reuseAddress trzeba ustawic przed bind(), stad socket tworzony bez bindowania.
        val socket = MulticastSocket(null as SocketAddress?)
        try {
            // Address reuse lets this socket bind 5353 alongside other sockets that also enabled
            // it.
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(MDNS_PORT))
            socket.joinGroup(group)

            val query = buildPtrQuery(SERVICE_NAME)
            val out = DatagramPacket(query, query.size, group, MDNS_PORT)
            socket.send(out)

            val results = ParsedRecords()
            val buf = ByteArray(4096)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                // Each receive waits between 1 ms and 1000 ms. With 2500 ms left it waits 1000 ms,
                // so the loop checks the deadline at least once a second.
                socket.soTimeout = remaining.coerceAtMost(1000).coerceAtLeast(1).toInt()
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(pkt)
                    // A malformed packet is dropped, but records stored before the failure stay in
                    // results.
                    runCatching { parseMessage(pkt.data, pkt.length, results) }
                        .onFailure { /* malformed packet — skip */ }
                } catch (_: SocketTimeoutException) {
                    // loop dalej az deadline
                }
            }

            // Assemble resolved entries: PTR -> SRV -> host -> A record + TXT
            val resolvedEntries = mutableListOf<Resolved>()
            // distinct removes repeated announcements. An instance yields an entry only if it has
            // an SRV record, an IPv4 address for the SRV target and a nonblank serverId in TXT.
            for (instance in results.ptr.distinct()) {
                val srv = results.srv[instance] ?: continue
                val host = results.addresses[srv.second] ?: continue
                val txt = results.txt[instance] ?: emptyMap()
                // Names are lowercased by readName but TXT keys are not, so the key must be
                // exactly "serverId".
                val serverId = txt["serverId"]?.takeIf { it.isNotBlank() } ?: continue
                // For "lobby._ajaintercom._tcp.local" the display name is "lobby".
                val displayName = instance.substringBefore('.').ifBlank { serverId }
                val port = txt["securePort"]?.toIntOrNull() ?: srv.first
                resolvedEntries += Resolved(serverId, displayName, host, port)
            }
            return resolvedEntries
        } finally {
            runCatching { socket.leaveGroup(group) }
            runCatching { socket.close() }
        }
    }

    // ─── DNS message build / parse ───────────────────────────────────────────

    private fun buildPtrQuery(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Header (12 bytes)
        out.write(byteArrayOf(0, 0))   // ID = 0 (mDNS multicast)
        out.write(byteArrayOf(0, 0))   // Flags = 0 (query)
        out.write(byteArrayOf(0, 1))   // QDCOUNT = 1
        out.write(byteArrayOf(0, 0))   // ANCOUNT = 0
        out.write(byteArrayOf(0, 0))   // NSCOUNT = 0
        out.write(byteArrayOf(0, 0))   // ARCOUNT = 0
        // Question (name + PTR + IN)
        for (part in name.trimEnd('.').split('.')) {
            if (part.isEmpty()) continue
            val bytes = part.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)                   // root terminator
        out.write(byteArrayOf(0, 12))  // QTYPE = PTR (12)
        out.write(byteArrayOf(0, 1))   // QCLASS = IN (1)
        return out.toByteArray()
    }

    private class ParsedRecords {
        val ptr = mutableListOf<String>()
        /**
         * A later record for the same name overwrites an earlier one, even across packets, so each
         * host keeps only its last IPv4 address.
         */
        val srv = mutableMapOf<String, Pair<Int, String>>()  // instance -> (port, hostname)
        val txt = mutableMapOf<String, Map<String, String>>() // instance -> kv
        val addresses = mutableMapOf<String, String>()        // hostname -> ipv4
    }

    /**
     * Big-endian: bytes 0x14, 0xE9 give 20 * 256 + 233 = 5353.
     */
    private fun u16(buf: ByteArray, pos: Int): Int =
        ((buf[pos].toInt() and 0xFF) shl 8) or (buf[pos + 1].toInt() and 0xFF)

    /**
     * Returns the lowercased dotted name and the offset after the name in the record: past its
     * zero byte, or past the first two-byte pointer. The 128-step cap ends pointer loops, and a
     * truncated label stops the read with a partial name.
     */
    private fun readName(buf: ByteArray, len: Int, start: Int): Pair<String, Int> {
        val sb = StringBuilder()
        var pos = start
        var jumpTo = -1
        var hops = 0
        while (hops++ < 128 && pos < len) {
            val b = buf[pos].toInt() and 0xFF
            if (b == 0) {
                if (jumpTo == -1) jumpTo = pos + 1
                break
            }
            if ((b and 0xC0) == 0xC0) {
                if (pos + 1 >= len) break
                // The low 14 bits are an absolute offset in the message, so C0 0C jumps to offset
                // 12, the first question name.
                val offset = ((b and 0x3F) shl 8) or (buf[pos + 1].toInt() and 0xFF)
                // Only the first pointer sets the end, because any later jumps are inside data
                // that was already read.
                if (jumpTo == -1) jumpTo = pos + 2
                pos = offset
            } else {
                val lbl = b
                pos++
                if (pos + lbl > len) break
                if (sb.isNotEmpty()) sb.append('.')
                sb.append(String(buf, pos, lbl, Charsets.US_ASCII))
                pos += lbl
            }
        }
        val end = if (jumpTo != -1) jumpTo else pos
        return Pair(sb.toString().lowercase(), end)
    }

    private fun parseMessage(buf: ByteArray, len: Int, out: ParsedRecords) {
        if (len < 12) return
        // Header counts sit at offsets 4, 6, 8 and 10 for questions, answers, authority and
        // additional records.
        val qd = u16(buf, 4)
        val an = u16(buf, 6)
        val ns = u16(buf, 8)
        val ar = u16(buf, 10)
        var pos = 12

        repeat(qd) {
            if (pos >= len) return
            val (_, e) = readName(buf, len, pos)
            // Questions are skipped by moving past the name and its 4-byte type and class.
            pos = e + 4  // QTYPE + QCLASS
        }

        // All three sections are parsed the same way, so SRV, TXT and A records count whether they
        // come as answers or additional records.
        repeat(an + ns + ar) {
            if (pos >= len) return@repeat
            val (name, namePos) = readName(buf, len, pos)
            pos = namePos
            // Type, class, TTL and data length take 10 bytes, and a record cut short ends the
            // whole message.
            if (pos + 10 > len) return
            val type = u16(buf, pos); pos += 2
            pos += 2 // class
            pos += 4 // ttl
            val dataLen = u16(buf, pos); pos += 2
            val dataStart = pos
            pos += dataLen
            if (pos > len) return
            when (type) {
                // Only 4-byte IPv4 data is kept, and other record types fall through the when.
                1 -> if (dataLen == 4) {  // A
                    val ip = "${buf[dataStart].toInt() and 0xFF}." +
                            "${buf[dataStart + 1].toInt() and 0xFF}." +
                            "${buf[dataStart + 2].toInt() and 0xFF}." +
                            "${buf[dataStart + 3].toInt() and 0xFF}"
                    out.addresses[name] = ip
                }
                12 -> {  // PTR
                    val (target, _) = readName(buf, len, dataStart)
                    if (target.isNotBlank()) out.ptr += target
                }
                33 -> {  // SRV
                    if (dataLen >= 6) {
                        // SRV data is priority, weight, port and target, so the port is at +4 and
                        // the target name at +6.
                        val port = u16(buf, dataStart + 4)
                        val (tgt, _) = readName(buf, len, dataStart + 6)
                        if (tgt.isNotBlank()) out.srv[name] = Pair(port, tgt)
                    }
                }
                16 -> {  // TXT
                    val kv = mutableMapOf<String, String>()
                    var p = dataStart
                    val end = dataStart + dataLen
                    while (p < end) {
                        // TXT data is a series of length-prefixed strings. Strings without '=' are
                        // dropped, and for a repeated key the last one wins.
                        val strLen = buf[p].toInt() and 0xFF
                        p++
                        if (p + strLen > end) break
                        val s = String(buf, p, strLen, Charsets.UTF_8)
                        val eq = s.indexOf('=')
                        if (eq >= 0) kv[s.substring(0, eq)] = s.substring(eq + 1)
                        p += strLen
                    }
                    out.txt[name] = kv
                }
            }
        }
    }

    private companion object {
        const val MDNS_ADDRESS = "224.0.0.251"
        const val MDNS_PORT = 5353
        const val SERVICE_NAME = "_ajaintercom._tcp.local"
    }
}
