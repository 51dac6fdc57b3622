/*
 * Sorts a server link or pasted config text into a protocol kind by its lowercased scheme prefix,
 * returning UNKNOWN when nothing matches.
 */
package win.evilfox.navis.data

enum class Proto(val label: String) {
    VLESS("vless"), VMESS("vmess"), TROJAN("trojan"),
    HYSTERIA2("hy2"), NAIVE("naive"), AWG("awg"), UNKNOWN("?");

    companion object {
        fun detect(uri: String): Proto {
            val u = uri.trim().lowercase()
            return when {
                u.startsWith("vless://") -> VLESS
                u.startsWith("vmess://") -> VMESS
                u.startsWith("trojan://") -> TROJAN
                u.startsWith("hysteria2://") || u.startsWith("hy2://") -> HYSTERIA2
                // "naive+" matches any naive+ scheme, such as naive+https.
                u.startsWith("naive+") || u.startsWith("naive://") -> NAIVE
                // Besides its schemes, AWG matches config text holding an [Interface] section and
                // a Jc key; ignoreCase is needed because u is already lowercased.
                u.startsWith("awg://") || u.startsWith("amneziawg://") ||
                    (u.contains("[Interface]", ignoreCase = true) && u.contains("Jc", ignoreCase = true)) -> AWG
                else -> UNKNOWN
            }
        }
    }
}
