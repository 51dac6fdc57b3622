/*
 * Parses build's text back into JSON and checks single fields by dotted paths. The cases are VLESS
 * with REALITY, VMess over WebSocket with TLS, Trojan over gRPC, and links that must be rejected.
 */
package win.evilfox.navis.core

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class XrayConfigBuilderTest {
    /** Each dotted path of the config, numbers indexing arrays, holds its value. */
    private fun assertAt(config: Any, vararg expected: Pair<String, Any>) = expected.forEach { (path, value) ->
        val found = path.split('.').fold(config) { node, key ->
            if (node is JSONArray) node.get(key.toInt()) else (node as JSONObject).get(key)
        }
        // The path is the failure message. Values are compared as org.json stores them, so ports
        // must be given as Int and flags as Boolean.
        assertEquals(path, value, found)
    }

    /**
     * Index 0 works because build always puts the proxy before the direct outbound.
     */
    private fun proxy(uri: String) = JSONObject(XrayConfigBuilder.build(uri)).getJSONArray("outbounds").getJSONObject(0)

    @Test
    fun inboundsAndVlessWithReality() {
        // No type means tcp, no fp means the "chrome" REALITY fingerprint, and no encryption means
        // "none"; spx "%2Fs" must arrive decoded as "/s".
        val uri = "vless://uuid-1@h.example:8443?security=reality&sni=cdn.example&pbk=KEY&sid=ab12&spx=%2Fs&flow=vision#R"
        assertAt(
            JSONObject(XrayConfigBuilder.build(uri, 1080, 1081)),
            "inbounds.0.protocol" to "socks", "inbounds.0.listen" to "127.0.0.1", "inbounds.0.port" to 1080,
            "inbounds.0.settings.udp" to true, "inbounds.1.protocol" to "http", "inbounds.1.listen" to "127.0.0.1",
            "inbounds.1.port" to 1081, "outbounds.1.protocol" to "freedom",
        )
        val vnext = "settings.vnext.0"
        val reality = "streamSettings.realitySettings"
        assertAt(
            proxy(uri), "protocol" to "vless", "$vnext.address" to "h.example", "$vnext.port" to 8443,
            "$vnext.users.0.id" to "uuid-1", "$vnext.users.0.encryption" to "none", "$vnext.users.0.flow" to "vision",
            "streamSettings.network" to "tcp", "streamSettings.security" to "reality",
            "$reality.serverName" to "cdn.example", "$reality.fingerprint" to "chrome", "$reality.publicKey" to "KEY",
            "$reality.shortId" to "ab12", "$reality.spiderX" to "/s",
        )
    }

    @Test
    fun vmessWithWsAndTls() {
        // No scy gives security "auto". No sni makes serverName fall back to the "add" host
        // v.example. alpn splits into two entries, and allowInsecure stays false because VMess
        // never maps it.
        val json = """{"add":"v.example","port":"2053","id":"uuid-2","aid":"0","net":"ws","host":"cdn.example",
            "path":"/ws","tls":"tls","alpn":"h2,http/1.1","fp":"firefox"}"""
        val vnext = "settings.vnext.0"
        val tls = "streamSettings.tlsSettings"
        assertAt(
            proxy("vmess://" + Base64.getEncoder().encodeToString(json.toByteArray())),
            "protocol" to "vmess", "$vnext.address" to "v.example", "$vnext.port" to 2053,
            "$vnext.users.0.id" to "uuid-2", "$vnext.users.0.alterId" to 0, "$vnext.users.0.security" to "auto",
            "streamSettings.network" to "ws", "streamSettings.wsSettings.path" to "/ws",
            "streamSettings.wsSettings.headers.Host" to "cdn.example", "streamSettings.security" to "tls",
            "$tls.serverName" to "v.example", "$tls.fingerprint" to "firefox", "$tls.alpn.1" to "http/1.1",
            "$tls.allowInsecure" to false,
        )
    }

    @Test
    fun trojanWithGrpc() {
        // "%40" decodes to '@' while '+' stays a plus, and allowInsecure=1 turns into true.
        assertAt(
            proxy("trojan://p%40ss+1@t.example:443?type=grpc&serviceName=svc&security=tls&sni=s.example&allowInsecure=1#T"),
            "protocol" to "trojan", "settings.servers.0.address" to "t.example", "settings.servers.0.port" to 443,
            "settings.servers.0.password" to "p@ss+1", "streamSettings.network" to "grpc",
            "streamSettings.grpcSettings.serviceName" to "svc", "streamSettings.tlsSettings.serverName" to "s.example",
            "streamSettings.tlsSettings.allowInsecure" to true,
        )
    }

    @Test
    fun unreadableLinksThrow() {
        // The three cases are a VLESS link without '@' and so without a user, a VMess body that is
        // not Base64, and hy2, which Xray is not asked to run.
        for (uri in listOf("vless://h.example:443", "vmess://не-base64", "hy2://pw@h.example:443")) {
            assertThrows(uri, IllegalArgumentException::class.java) { XrayConfigBuilder.build(uri) }
        }
    }
}
