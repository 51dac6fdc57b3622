/*
 * Checks the exact Hysteria 2 YAML text: server host:port, percent-decoded auth with '+' kept, TLS
 * sni and insecure, local socks5 and http listeners, and an obfs block only when the link asks for
 * one.
 */
package win.evilfox.navis.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Hy2ConfigBuilderTest {
    @Test
    fun fullLinkGivesDecodedAuthTlsAndObfs() {
        val yaml = Hy2ConfigBuilder.buildYaml(
            "hysteria2://p%40ss%2Fw+1@h.example:8443/?sni=s.example&insecure=1&obfs=salamander&obfs-password=o%26b#n",
            1080, 1081,
        )
        assertEquals(
            """
            server: h.example:8443
            auth: p@ss/w+1
            tls:
              sni: s.example
              insecure: true
            socks5:
              listen: 127.0.0.1:1080
            http:
              listen: 127.0.0.1:1081
            obfs:
              type: salamander
              salamander:
                password: o&b
            """.trimIndent() + "\n",
            yaml,
        )
    }

    /**
     * A link with no port gets 443 and no sni gets the host. insecure defaults to false, the SOCKS
     * port defaults to 10808, unknown parameters such as x are ignored, and no obfs section is
     * written.
     */
    @Test
    fun bareLinkFallsBackToPort443AndHostAsSni() {
        val yaml = Hy2ConfigBuilder.buildYaml("hy2://pw@h.example/?x=1")
        assertTrue(yaml.startsWith("server: h.example:443\nauth: pw\ntls:\n  sni: h.example\n  insecure: false\n"))
        assertTrue(yaml.contains("listen: 127.0.0.1:10808\n"))
        assertFalse(yaml.contains("obfs"))
    }
}
