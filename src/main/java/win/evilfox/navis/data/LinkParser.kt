/*
 * Turns pasted subscription text into a deduplicated list of Profile objects, and reads the host,
 * port and remark out of single share links. parseSubscriptionBody scans the raw text and up to
 * two nested base64 decodings of it, using both a scheme regex and a line-by-line check. It keys
 * results by the lowercased link and keeps the order in which links are first seen. vmess links
 * carry base64 JSON, which is read through decodeVmessJson, while other links are split at '#',
 * '?', '://' and '@'. Any failure falls back to "" or port 443.
 */
package win.evilfox.navis.data

import android.util.Base64
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

/**
 * Parses pasted share links and subscription bodies.
 */
object LinkParser {

    /**
     * Case-insensitive, and a match ends at whitespace, a quote or an angle bracket, so a remark
     * containing a space is cut short.
     */
    private val shareRe = Regex(
        """(?i)((?:hysteria2|hy2|vless|vmess|trojan|awg|amneziawg|naive\+https|naive\+quic|naive|quic|https)://[^\s"'<>]+)"""
    )

    fun parseSubscriptionBody(body: String): List<Profile> {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Holds the raw text, its decoding and a second decoding, so a base64 body that wraps more
        // base64 still yields links.
        val candidates = mutableListOf(trimmed)
        decodeMaybeBase64(trimmed)?.let { b64 ->
            candidates.add(b64)
            decodeMaybeBase64(b64)?.let { candidates.add(it) }
        }
        // Insertion order is kept, and because getOrPut ignores later duplicates, the first name
        // seen for a link wins.
        val out = LinkedHashMap<String, Profile>() // key = lowercased link
        for (c in candidates) {
            for (m in shareRe.findAll(c)) {
                val uri = m.groupValues[1].trimLink()
                val name = remarkOf(uri).ifBlank { hostOf(uri).ifBlank { "node" } }
                val key = uri.lowercase()
                // Links that differ only in case share a key and therefore one id.
                out.getOrPut(key) { Profile(id = key.hashCode().toUInt().toString(16), name = name, uri = uri) }
            }
            // also pick up line-per-link bodies
            c.lineSequence().forEach { line ->
                val l = line.trimLink()
                // The trimmed line, without trailing list punctuation as above, becomes the key. Where
                // its regex match differs, as with a remark cut at a space, the line replaces it.
                if (l.startsWith("vless://") || l.startsWith("vmess://") || l.startsWith("trojan://") ||
                    l.startsWith("hy2://") || l.startsWith("hysteria2://") || l.startsWith("naive+")
                ) {
                    val name = remarkOf(l).ifBlank { hostOf(l).ifBlank { "node" } }
                    val key = l.lowercase()
                    shareRe.find(l)?.value?.trimLink()?.lowercase()?.takeIf { it != key }?.let { out.remove(it) }
                    out.getOrPut(key) { Profile(id = key.hashCode().toUInt().toString(16), name = name, uri = l) }
                }
            }
        }
        return out.values.toList()
    }

    /** A link as both branches key it: without blanks around it or list punctuation after it. */
    private fun String.trimLink(): String = trim().trimEnd(',', ';', ')')

    fun hostOf(uri: String): String = try {
        when {
            uri.lowercase().startsWith("vmess://") -> {
                val json = decodeVmessJson(uri) ?: return ""
                json.optString("add").ifBlank { json.optString("host") }
            }
            else -> {
                val noTag = uri.substringBefore('#')
                val noQuery = noTag.substringBefore('?')
                val afterScheme = noQuery.substringAfter("://", noQuery)
                val afterUser = afterScheme.substringAfter('@', afterScheme)
                afterUser.substringBefore('/').substringBefore(':')
            }
        }
    } catch (_: Exception) { "" }

    /**
     * Returns 443 when there is no port or it isn't numeric. For hy2, the port is the text after
     * the first ':' of the host part; for other schemes it is the text after the last ':'.
     */
    fun portOf(uri: String): Int = try {
        when {
            uri.lowercase().startsWith("vmess://") -> {
                val json = decodeVmessJson(uri) ?: return 443
                json.optString("port", "443").toIntOrNull() ?: 443
            }
            uri.lowercase().startsWith("hy2://") || uri.lowercase().startsWith("hysteria2://") -> {
                val noTag = uri.substringBefore('#')
                val noQuery = noTag.substringBefore('?')
                val afterScheme = noQuery.substringAfter("://", noQuery)
                val afterUser = afterScheme.substringAfter('@', afterScheme)
                afterUser.substringAfter(':', "").substringBefore('/').toIntOrNull() ?: 443
            }
            else -> {
                val noTag = uri.substringBefore('#')
                val noQuery = noTag.substringBefore('?')
                val afterScheme = noQuery.substringAfter("://", noQuery)
                val afterUser = afterScheme.substringAfter('@', afterScheme)
                val hostport = afterUser.substringBefore('/')
                if (hostport.contains(':')) hostport.substringAfterLast(':').toIntOrNull() ?: 443 else 443
            }
        }
    } catch (_: Exception) { 443 }

    fun remarkOf(uri: String): String = try {
        when {
            uri.lowercase().startsWith("vmess://") -> decodeVmessJson(uri)?.optString("ps") ?: ""
            else -> {
                val frag = uri.substringAfter('#', "")
                if (frag.isNotBlank()) {
                    // The fragment is URL-decoded, so "%20" and '+' both become a space; a
                    // malformed escape lands in the catch and yields "".
                    URLDecoder.decode(frag, StandardCharsets.UTF_8.name())
                } else ""
            }
        }
    } catch (_: Exception) { "" }

    internal fun decodeVmessJson(uri: String): JSONObject? {
        val b64 = uri.removePrefix("vmess://").removePrefix("VMESS://").trim()
        // Returns null when the payload is under 16 characters, isn't base64, or doesn't parse as
        // a JSON object.
        val decoded = decodeMaybeBase64(b64) ?: return null
        return try { JSONObject(decoded) } catch (_: Exception) { null }
    }

    private fun decodeMaybeBase64(s: String): String? {
        val clean = s.replace("\\s".toRegex(), "")
        // Text shorter than 16 non-whitespace characters is never treated as base64.
        if (clean.length < 16) return null
        // try the URL-safe alphabet with padding restored, then the standard one
        return try {
            // Restores padding to a multiple of 4; for example, a length of 22 gets "==" and a
            // length of 24 gets nothing.
            val pad = "=".repeat((4 - clean.length % 4) % 4)
            String(Base64.decode(clean + pad, Base64.URL_SAFE), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            try {
                String(Base64.decode(clean, Base64.DEFAULT), StandardCharsets.UTF_8)
            } catch (_: Exception) { null }
        }
    }
}
