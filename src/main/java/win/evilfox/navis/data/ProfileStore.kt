package win.evilfox.navis.data

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Persistent store for server profiles, the subscription URL, the active profile and settings.
class ProfileStore(context: Context) {

    private val prefs = context.getSharedPreferences("navis", Context.MODE_PRIVATE)

    // --- Profiles ---

    fun loadProfiles(): List<Profile> {
        val raw = prefs.getString("profiles", "[]") ?: "[]"
        // Any unreadable entry or missing field throws, and the catch then drops the whole list,
        // not just that entry.
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        Profile(
                            id = o.getString("id"),
                            name = o.getString("name"),
                            uri = o.getString("uri"),
                            protocol = Proto.detect(o.getString("uri")),
                            host = o.optString("host").ifBlank { LinkParser.hostOf(o.getString("uri")) },
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveProfiles(list: List<Profile>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("uri", it.uri)
                    .put("host", it.host)
            )
        }
        // apply() writes asynchronously, so a crash right after may lose this save.
        prefs.edit().putString("profiles", arr.toString()).apply()
    }

    var activeId: String?
        get() = prefs.getString("active_id", null)
        set(id) = prefs.edit().putString("active_id", id).apply()

    var subUrl: String
        get() = prefs.getString("sub_url", "") ?: ""
        set(url) = prefs.edit().putString("sub_url", url).apply()

    fun autoBest(): Boolean = prefs.getBoolean("auto_best", false)

    fun setAutoBest(v: Boolean) {
        prefs.edit().putBoolean("auto_best", v).apply()
    }

    // --- Subscription import ---

    private val http = OkHttpClient.Builder()
        .followRedirects(true)
        .build()

    suspend fun importSubscription(url: String): List<Profile> = withContext(Dispatchers.IO) {
        // Identify as mihomo/Clash Meta when fetching the subscription.
        val req = Request.Builder()
            .url(url.trim())
            .header("User-Agent", "ClashMeta/1.18.0")
            .header("Accept", "*/*")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("подписка HTTP ${resp.code}")
            val body = resp.body?.string().orEmpty()
            val items = LinkParser.parseSubscriptionBody(body)
            if (items.isEmpty()) error("в подписке нет серверов")
            // The imported list replaces every saved profile rather than being merged.
            // Profiles are saved before subUrl, and both only after a non-empty parse, so a failed
            // fetch leaves both unchanged.
            saveProfiles(items)
            subUrl = url.trim()
            items
        }
    }

    // --- Ping (connect latency) ---

    suspend fun pingAll(profiles: List<Profile>): List<PingResult> = withContext(Dispatchers.IO) {
        // At most 12 probes run at once.
        val sem = Semaphore(12)
        profiles.map { p ->
            async {
                sem.withPermit { pingOne(p) }
            }
        }.awaitAll().sortedWith(
            compareByDescending<PingResult> { it.ok }.thenBy { if (it.ok) it.ms else Long.MAX_VALUE }
        )
    }

    private fun pingOne(p: Profile): PingResult {
        val host = LinkParser.hostOf(p.uri)
        val port = LinkParser.portOf(p.uri)
        // A blank host fails at once without touching the network.
        if (host.isBlank()) return PingResult(p.id, 0, false, "нет хоста")
        // Hysteria2 and AmneziaWG run over UDP, so those are probed with a single datagram and its
        // reply; everything else is probed with a TCP connect.
        val udp = p.protocol == Proto.HYSTERIA2 || p.protocol == Proto.AWG
        return try {
            val start = System.nanoTime()
            if (udp) {
                DatagramSocket().use { sock ->
                    sock.soTimeout = 1200
                    sock.connect(InetSocketAddress(host, port))
                    // A QUIC long header of an unknown version, padded to 1200 bytes, which a QUIC server
                    // answers with version negotiation. Only a reply within the timeout counts; a closed
                    // port's ICMP error or silence throws.
                    val probe = byteArrayOf(0xC0.toByte(), 0x1A, 0x2A, 0x3A, 0x4A, 8).copyOf(1200)
                    sock.send(DatagramPacket(probe, probe.size))
                    sock.receive(DatagramPacket(ByteArray(1500), 1500))
                }
            } else {
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 3000)
                }
            }
            // Whole milliseconds, truncated: 2_700_000 ns gives 2.
            val ms = (System.nanoTime() - start) / 1_000_000
            PingResult(p.id, ms, true)
        } catch (e: Exception) {
            PingResult(p.id, 0, false, e.message ?: "timeout")
        }
    }

    /**
     * Returns null when nothing is reachable; on equal ms the earlier entry wins.
     */
    fun bestOf(pings: List<PingResult>): PingResult? = pings.filter { it.ok }.minByOrNull { it.ms }
}
