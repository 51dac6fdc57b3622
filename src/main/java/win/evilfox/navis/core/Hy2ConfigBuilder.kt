package win.evilfox.navis.core

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Строит YAML-конфигурацию клиента Hysteria 2 из hysteria2:// URI
 * с SOCKS5- и HTTP-листенерами на 127.0.0.1.
 */
object Hy2ConfigBuilder {

    @Throws(UnsupportedEncodingException::class)
    fun buildYaml(uri: String, socksPort: Int = 10808, httpPort: Int = 10809): String {
        // hysteria2://<password>@<host>:<port>/?sni=...&insecure=1&obfs=salamander&obfs-password=...
        val withoutScheme = uri.substringBefore('#').substringAfter("://")
        val hostPart = withoutScheme.substringBefore('?').trimEnd('/') // the "/" before "?" is no part of the port
        val query = withoutScheme.substringAfter('?', "")
        val password = hostPart.substringBeforeLast('@', "")
            .takeIf { hostPart.contains('@') }?.let { decodeUserinfo(it) } ?: ""
        val hostPortRaw = if (hostPart.contains('@')) hostPart.substringAfterLast('@') else hostPart
        val server = if (hostPortRaw.contains(':')) hostPortRaw else "$hostPortRaw:443"

        val params = queryParams(query)
        val sni = params["sni"] ?: server.substringBefore(':')
        val insecure = params["insecure"] == "1"
        val obfsType = params["obfs"]          // e.g. "salamander" или null (plain)
        val obfsPass = params["obfs-password"] ?: ""

        return buildString {
            appendLine("server: $server")
            appendLine("auth: $password")
            appendLine("tls:")
            appendLine("  sni: $sni")
            appendLine("  insecure: $insecure")
            appendLine("socks5:")
            appendLine("  listen: 127.0.0.1:$socksPort")
            appendLine("http:")
            appendLine("  listen: 127.0.0.1:$httpPort")
            if (obfsType != null) {
                appendLine("obfs:")
                appendLine("  type: $obfsType")
                appendLine("  salamander:")
                appendLine("    password: $obfsPass")
            }
        }
    }

    /** A link's percent-encoded userinfo, where a "+" is itself and not a space; XrayConfigBuilder reads it too. */
    @Throws(UnsupportedEncodingException::class)
    internal fun decodeUserinfo(encoded: String): String = URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8")

    /** Percent-decoded parameters of a link's query; XrayConfigBuilder reads its links with it too. */
    @Throws(UnsupportedEncodingException::class)
    internal fun queryParams(query: String): Map<String, String> =
        query.split('&').filter { it.isNotBlank() }.associate {
            if (!it.contains('=')) {
                it to ""
            } else {
                val k = it.substringBefore('=')
                val v = it.substringAfter('=', "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
        }
}
