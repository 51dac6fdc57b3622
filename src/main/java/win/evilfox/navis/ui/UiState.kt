/*
 * Holds an immutable snapshot of the main screen. The defaults describe an idle screen with no
 * profiles, no selection and no connection, and a non-error status message.
 */
package win.evilfox.navis.ui

import win.evilfox.navis.data.PingResult
import win.evilfox.navis.data.Profile

data class UiState(
    val profiles: List<Profile> = emptyList(),
    val pings: Map<String, PingResult?> = emptyMap(),
    val activeId: String? = null,
    val connected: Boolean = false,
    val connectedName: String? = null,
    val subUrl: String = "",
    val autoBest: Boolean = false,
    val busy: Boolean = false,
    val meta: String = "Готово",
    val metaErr: Boolean = false,
)
