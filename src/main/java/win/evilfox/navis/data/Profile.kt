package win.evilfox.navis.data

/** A server profile (parsed share link). */
data class Profile(
    val id: String,
    val name: String,       // #remark, host fallback
    val uri: String,        // the raw share link
    val protocol: Proto = Proto.detect(uri),
    val host: String = LinkParser.hostOf(uri),
)
