/*
 * Tests LinkParser and Proto. The cases are subscription bodies in plain text or Base64, duplicate
 * removal, profile naming, host, port and remark extraction per scheme, and protocol detection.
 */
package win.evilfox.navis.data

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkParserTest {
    /**
     * Reduces each profile to its name and uri so whole lists compare in one assertion.
     */
    private fun parsed(body: String) = LinkParser.parseSubscriptionBody(body).map { it.name to it.uri }

    @Test
    fun plainBodyKeepsFirstOfEachLinkAndTrimsListPunctuation() {
        // Trailing ',' and ';' and surrounding parentheses are stripped. The uppercase copy of the
        // first link is a duplicate, so only the first is kept. Names come from the
        // percent-decoded fragment, then the host ("h2.example"), and finally "node" when there is
        // no host either.
        val body = """
            vless://a@h1.example:1#One,
            VLESS://A@H1.EXAMPLE:1#ONE;
            see (trojan://p@h2.example:2)
            hy2://p@h3.example:3#%D0%A2%D1%80%D0%B8
            vless://id@
        """.trimIndent()
        assertEquals(
            listOf(
                "One" to "vless://a@h1.example:1#One",
                "h2.example" to "trojan://p@h2.example:2",
                "Три" to "hy2://p@h3.example:3#%D0%A2%D1%80%D0%B8",
                "node" to "vless://id@",
            ),
            parsed(body),
        )
    }

    @Test
    fun base64BodiesInBothAlphabetsAndTwiceEncoded() {
        // The names contain '?' and '~' after '#'; the fragment must keep them intact.
        val body = "vless://a@h1.example:1#Сервер?\ntrojan://p@h2.example:2#~Тест~"
        val expected = listOf("Сервер?", "~Тест~")
        val standard = Base64.getEncoder().encodeToString(body.toByteArray())
        // Standard, URL-safe without padding, and standard encoding applied twice must all decode
        // to the same two names.
        for (encoded in listOf(
            standard,
            Base64.getUrlEncoder().withoutPadding().encodeToString(body.toByteArray()),
            Base64.getEncoder().encodeToString(standard.toByteArray()),
        )) assertEquals(encoded, expected, parsed(encoded).map { it.first })
    }

    @Test
    fun hostAndPortPerScheme() {
        // VMess host, port and remark come from the JSON "add", "port" and "ps" fields, and the
        // port string "2053" parses to 2053.
        val vmess = "vmess://" + Base64.getEncoder().encodeToString("""{"add":"v.example","port":"2053","ps":"V"}""".toByteArray())
        assertEquals("v.example" to 2053, LinkParser.hostOf(vmess) to LinkParser.portOf(vmess))
        assertEquals("V", LinkParser.remarkOf(vmess))
        val hy2 = "hysteria2://pw@h.example:8443/?sni=s#n"
        assertEquals("h.example" to 8443, LinkParser.hostOf(hy2) to LinkParser.portOf(hy2))
        assertEquals(443, LinkParser.portOf("hy2://pw@h.example:20000-30000/?sni=s"))
        val trojan = "trojan://pw@t.example:8443/path?x=1#n"
        assertEquals("t.example" to 8443, LinkParser.hostOf(trojan) to LinkParser.portOf(trojan))
        assertEquals(443, LinkParser.portOf("vless://id@t.example?x=1"))
    }

    @Test
    fun protoIgnoresCaseAndKnowsAmneziaConfigText() {
        assertEquals(Proto.VLESS, Proto.detect("  VLESS://id@h:1"))
        assertEquals(Proto.HYSTERIA2, Proto.detect("HY2://pw@h:1"))
        assertEquals(Proto.AWG, Proto.detect("[Interface]\nPrivateKey = k\nJc = 4"))
        assertEquals(Proto.UNKNOWN, Proto.detect("ss://x@h:1"))
    }
}
