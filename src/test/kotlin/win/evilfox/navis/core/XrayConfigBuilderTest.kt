package win.evilfox.navis.core

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class XrayConfigBuilderTest {
    /** The config's value at a dotted path, numbers indexing arrays. */
    private fun Any.at(path: String): Any =
        path.split('.').fold(this) { node, key -> if (node is JSONArray) node.get(key.toInt()) else (node as JSONObject).get(key) }

    private fun config(uri: String) = JSONObject(XrayConfigBuilder.build(uri, 1080, 1081))

    private fun assertAt(config: JSONObject, vararg expected: Pair<String, Any>) =
        expected.forEach { (path, value) -> assertEquals(path, value, config.at(path)) }

    @Test
    fun vlessWithReality() {
        val cfg = config("vless://uuid-1@h.example:8443?security=reality&sni=cdn.example&fp=firefox&pbk=KEY&sid=ab12&spx=%2Fstart&flow=xtls-rprx-vision#R")
        assertAt(
            cfg,
            "inbounds.0.protocol" to "socks", "inbounds.0.listen" to "127.0.0.1", "inbounds.0.port" to 1080,
            "inbounds.0.settings.udp" to true, "inbounds.1.protocol" to "http", "inbounds.1.port" to 1081,
            "outbounds.1.protocol" to "freedom",
            "outbounds.0.protocol" to "vless",
            "outbounds.0.settings.vnext.0.address" to "h.example", "outbounds.0.settings.vnext.0.port" to 8443,
            "outbounds.0.settings.vnext.0.users.0.id" to "uuid-1",
            "outbounds.0.settings.vnext.0.users.0.encryption" to "none",
            "outbounds.0.settings.vnext.0.users.0.flow" to "xtls-rprx-vision",
            "outbounds.0.streamSettings.network" to "tcp", "outbounds.0.streamSettings.security" to "reality",
            "outbounds.0.streamSettings.realitySettings.serverName" to "cdn.example",
            "outbounds.0.streamSettings.realitySettings.fingerprint" to "firefox",
            "outbounds.0.streamSettings.realitySettings.publicKey" to "KEY",
            "outbounds.0.streamSettings.realitySettings.shortId" to "ab12",
            "outbounds.0.streamSettings.realitySettings.spiderX" to "/start",
        )
    }

    @Test
    fun vmessWithWsAndTls() {
        val json = """{"add":"v.example","port":"2053","id":"uuid-2","aid":"0","net":"ws","host":"cdn.example",
            "path":"/ws","tls":"tls","sni":"","alpn":"h2,http/1.1","fp":"chrome"}"""
        val cfg = config("vmess://" + Base64.getEncoder().encodeToString(json.toByteArray()))
        assertAt(
            cfg,
            "outbounds.0.protocol" to "vmess",
            "outbounds.0.settings.vnext.0.address" to "v.example", "outbounds.0.settings.vnext.0.port" to 2053,
            "outbounds.0.settings.vnext.0.users.0.id" to "uuid-2",
            "outbounds.0.settings.vnext.0.users.0.alterId" to 0,
            "outbounds.0.settings.vnext.0.users.0.security" to "auto",
            "outbounds.0.streamSettings.network" to "ws",
            "outbounds.0.streamSettings.wsSettings.path" to "/ws",
            "outbounds.0.streamSettings.wsSettings.headers.Host" to "cdn.example",
            "outbounds.0.streamSettings.security" to "tls",
            "outbounds.0.streamSettings.tlsSettings.serverName" to "v.example",
            "outbounds.0.streamSettings.tlsSettings.fingerprint" to "chrome",
            "outbounds.0.streamSettings.tlsSettings.alpn.1" to "http/1.1",
            "outbounds.0.streamSettings.tlsSettings.allowInsecure" to false,
        )
    }

    @Test
    fun trojanWithGrpc() {
        val cfg = config("trojan://p%40ss@t.example:443?type=grpc&serviceName=svc&security=tls&allowInsecure=1#T")
        assertAt(
            cfg,
            "outbounds.0.protocol" to "trojan",
            "outbounds.0.settings.servers.0.address" to "t.example", "outbounds.0.settings.servers.0.port" to 443,
            "outbounds.0.settings.servers.0.password" to "p@ss",
            "outbounds.0.streamSettings.network" to "grpc",
            "outbounds.0.streamSettings.grpcSettings.serviceName" to "svc",
            "outbounds.0.streamSettings.tlsSettings.serverName" to "t.example",
            "outbounds.0.streamSettings.tlsSettings.allowInsecure" to true,
        )
    }

    @Test
    fun unreadableLinksThrow() {
        for (uri in listOf("vless://h.example:443", "vmess://не-base64", "hy2://pw@h.example:443")) {
            assertThrows(uri, IllegalArgumentException::class.java) { XrayConfigBuilder.build(uri) }
        }
    }
}
