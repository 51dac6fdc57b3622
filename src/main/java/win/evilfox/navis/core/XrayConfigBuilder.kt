/*
 * Turns one VLESS, Trojan or VMess share link into a pretty-printed Xray JSON config. The config
 * has a SOCKS inbound with UDP on socksPort and an HTTP inbound on httpPort, both on loopback, and
 * two outbounds: the parsed proxy tagged "proxy", then a "freedom" outbound tagged "direct". build
 * picks a parser with Proto.detect. fromUserLink reads user@host links and their query parameters,
 * while fromVmess maps the Base64 JSON fields onto the same parameter names. Both hand those
 * parameters to streamSettings, so transport and TLS blocks are built one way. Other protocols,
 * and links without a user or id or without a host, raise IllegalArgumentException.
 */
package win.evilfox.navis.core

import java.io.UnsupportedEncodingException
import org.json.JSONArray
import org.json.JSONObject
import win.evilfox.navis.data.LinkParser
import win.evilfox.navis.data.Proto

/**
 * Строит JSON-конфигурацию Xray из vless://, vmess:// и trojan:// URI
 * с SOCKS5- и HTTP-листенерами на 127.0.0.1.
 */
object XrayConfigBuilder {

    /**
     * The proxy outbound goes before "direct" because Xray treats the first outbound as the
     * default when there are no routing rules, so all inbound traffic leaves through the proxy.
     */
    @Throws(UnsupportedEncodingException::class)
    fun build(uri: String, socksPort: Int = 10808, httpPort: Int = 10809): String {
        val proxy = when (Proto.detect(uri)) {
            Proto.VLESS -> fromUserLink(uri, vless = true)
            Proto.TROJAN -> fromUserLink(uri, vless = false)
            Proto.VMESS -> fromVmess(uri)
            else -> throw IllegalArgumentException("Xray не поддерживает эту ссылку")
        }
        // Only the SOCKS inbound gets a settings object, to allow UDP; the HTTP inbound carries
        // TCP only and keeps Xray's defaults.
        val socks = JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", socksPort)
            .put("protocol", "socks").put("settings", JSONObject().put("udp", true))
        val http = JSONObject().put("tag", "http").put("listen", "127.0.0.1").put("port", httpPort)
            .put("protocol", "http")
        // toString(2) indents by two spaces; the result is plain text for the core, not a
        // JSONObject.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(socks).put(http))
            .put("outbounds", JSONArray().put(proxy.put("tag", "proxy"))
                .put(JSONObject().put("protocol", "freedom").put("tag", "direct")))
            .toString(2)
    }

    private fun fromUserLink(uri: String, vless: Boolean): JSONObject {
        // vless://<id>@<host>:<port>?type=ws&security=tls&sni=...#name, trojan://<password>@<host>:<port>?...
        val withoutScheme = uri.substringBefore('#').substringAfter("://")
        // Splitting at the last '@' keeps a raw '@' inside the user part; percent escapes are
        // decoded, and the tests show "p%40ss+1" becoming "p@ss+1" with '+' kept.
        val user = Hy2ConfigBuilder.decodeUserinfo(withoutScheme.substringBefore('?').substringBeforeLast('@', ""))
        val host = LinkParser.hostOf(uri)
        if (user.isBlank() || host.isBlank()) throw IllegalArgumentException("В ссылке нет пользователя или хоста")
        val params = Hy2ConfigBuilder.queryParams(withoutScheme.substringAfter('?', ""))
        val port = LinkParser.portOf(uri)
        // VLESS defaults encryption to "none" and flow to an empty string when the link leaves
        // them out.
        val out = if (vless) {
            val id = JSONObject().put("id", user).put("encryption", params["encryption"] ?: "none")
                .put("flow", params["flow"].orEmpty())
            vnext("vless", host, port, id)
        } else {
            // Trojan has no vnext/users shape: the password sits directly on the single server
            // entry.
            val server = JSONObject().put("address", host).put("port", port).put("password", user)
            JSONObject().put("protocol", "trojan").put("settings", JSONObject().put("servers", JSONArray().put(server)))
        }
        return out.put("streamSettings", streamSettings(params, host))
    }

    /**
     * VMess JSON names differ from the query names, so this maps them: "net" is the network,
     * "type" the tcp header type, "tls" the security and "path" serves as both the ws path and the
     * gRPC service name. No allowInsecure, pbk, sid or spx key is mapped, so TLS stays strict and
     * REALITY keys stay empty for VMess. A non-numeric "aid" gives alterId 0, and a blank "scy"
     * gives "auto".
     */
    private fun fromVmess(uri: String): JSONObject {
        // vmess://<Base64 JSON: add, port, id, aid, scy, net, type, host, path, tls, sni, alpn, fp>
        val json = LinkParser.decodeVmessJson(uri) ?: throw IllegalArgumentException("VMess-ссылка не читается")
        val host = LinkParser.hostOf(uri)
        if (json.optString("id").isBlank() || host.isBlank()) throw IllegalArgumentException("В ссылке нет id или хоста")
        val id = JSONObject().put("id", json.optString("id")).put("alterId", json.optString("aid").toIntOrNull() ?: 0)
            .put("security", json.optString("scy").ifBlank { "auto" })
        val params = mapOf(
            "type" to json.optString("net"), "headerType" to json.optString("type"),
            "host" to json.optString("host"), "path" to json.optString("path"), "serviceName" to json.optString("path"),
            "security" to json.optString("tls"), "sni" to json.optString("sni"),
            "alpn" to json.optString("alpn"), "fp" to json.optString("fp"),
        )
        return vnext("vmess", host, LinkParser.portOf(uri), id).put("streamSettings", streamSettings(params, host))
    }

    /**
     * Shared by VLESS and VMess: exactly one server holding exactly one user.
     */
    private fun vnext(protocol: String, host: String, port: Int, user: JSONObject): JSONObject {
        val server = JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))
        return JSONObject().put("protocol", protocol).put("settings", JSONObject().put("vnext", JSONArray().put(server)))
    }

    /**
     * A missing type means "tcp" and a missing security means "none". Any other network or
     * security value is written as given but gets no settings block. The server host is the
     * fallback for both the ws Host header and the TLS/REALITY server name.
     */
    private fun streamSettings(params: Map<String, String>, host: String): JSONObject {
        val network = params["type"].orEmpty().ifBlank { "tcp" }   // tcp, ws или grpc
        val security = params["security"].orEmpty().ifBlank { "none" } // none, tls или reality
        val out = JSONObject().put("network", network).put("security", security)
        when (network) {
            "tcp" -> if (params["headerType"] == "http") {
                out.put("tcpSettings", JSONObject().put("header", JSONObject().put("type", "http")))
            }
            "ws" -> out.put(
                "wsSettings",
                JSONObject().put("path", params["path"].orEmpty().ifBlank { "/" })
                    .put("headers", JSONObject().put("Host", params["host"].orEmpty().ifBlank { host })),
            )
            "grpc" -> out.put("grpcSettings", JSONObject().put("serviceName", params["serviceName"].orEmpty()))
        }
        // Example: with no sni parameter and host "v.example", serverName becomes "v.example".
        val sni = params["sni"].orEmpty().ifBlank { host }
        val fingerprint = params["fp"].orEmpty()
        // For TLS, allowInsecure is true only for exactly "1" or "true", and alpn "h2,http/1.1"
        // becomes ["h2","http/1.1"] while an empty value gives []. REALITY falls back to the
        // "chrome" fingerprint; TLS keeps an empty one.
        when (security) {
            "tls" -> out.put(
                "tlsSettings",
                JSONObject().put("serverName", sni).put("fingerprint", fingerprint)
                    .put("allowInsecure", params["allowInsecure"] == "1" || params["allowInsecure"] == "true")
                    .put("alpn", JSONArray(params["alpn"].orEmpty().split(',').filter { it.isNotBlank() })),
            )
            "reality" -> out.put(
                "realitySettings",
                JSONObject().put("serverName", sni).put("fingerprint", fingerprint.ifBlank { "chrome" })
                    .put("publicKey", params["pbk"].orEmpty()).put("shortId", params["sid"].orEmpty())
                    .put("spiderX", params["spx"].orEmpty()),
            )
        }
        return out
    }
}
