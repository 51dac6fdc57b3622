package win.evilfox.navis.data

/** Outcome of a latency probe. */
data class PingResult(
    val id: String,
    val ms: Long = -1L,
    val ok: Boolean = false,
    val error: String? = null,
)
