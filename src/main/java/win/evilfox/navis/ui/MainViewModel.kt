/*
 * Builds the main screen's single UI state stream from the profile store and the VPN service's
 * shared status fields. User actions write to the store first and then update the state, so the
 * two stay in step. Network work (subscription import, pinging, picking the fastest node) runs in
 * the view model's coroutine scope inside busy, which rejects overlapping runs and turns
 * exceptions into an error status line. Connecting goes through a caller-supplied prepare
 * callback, which receives the start-service action and decides when to run it; refreshSoon then
 * polls until the service reports a result.
 */
package win.evilfox.navis.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import win.evilfox.navis.data.Profile
import win.evilfox.navis.data.ProfileStore
import win.evilfox.navis.vpn.NavisVpnService

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val store = ProfileStore(app)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Copies every persisted field and the service's connection flags into the state in one
     * update. A pending service error then takes over the status line, and any later setMeta by
     * the same caller replaces it, as addManual does.
     */
    fun refresh() {
        _state.update {
            it.copy(
                profiles = store.loadProfiles(),
                activeId = store.activeId,
                subUrl = store.subUrl,
                autoBest = store.autoBest(),
                connected = NavisVpnService.connected,
                connectedName = NavisVpnService.connectedName,
            )
        }
        val err = NavisVpnService.lastError
        if (err != null) setMeta(err, true)
    }

    /**
     * Polls every 500 ms, at most eight times (about four seconds), and stops early once the
     * service reports connected or an error.
     */
    fun refreshSoon(): Job = viewModelScope.launch {
        repeat(8) {
            delay(500)
            refresh()
            if (NavisVpnService.connected || NavisVpnService.lastError != null) return@launch
        }
    }

    fun setMeta(msg: String, err: Boolean = false) =
        _state.update { it.copy(meta = msg, metaErr = err) }

    fun setSubUrl(url: String) {
        store.subUrl = url
        _state.update { it.copy(subUrl = url) }
    }

    fun setAutoBest(v: Boolean) {
        store.setAutoBest(v)
        _state.update { it.copy(autoBest = v) }
    }

    fun select(id: String) {
        store.activeId = id
        _state.update { it.copy(activeId = id) }
    }

    fun addManual(name: String, uri: String) {
        // Dedupe key: the same link re-added in any letter case or with surrounding blanks maps to
        // the same id, e.g. a hashCode of -1 becomes "ffffffff".
        if (uri.isBlank()) return setMeta("Вставьте ссылку", true)
        val list = store.loadProfiles().toMutableList()
        // Without a given name, the text after '#' in the link is used, and "node" if that is also
        // blank.
        val p = Profile(
            id = uri.trim().lowercase().hashCode().toUInt().toString(16),
            name = name.ifBlank { uri.substringAfter('#', "").ifBlank { "node" } },
            uri = uri.trim(),
        )
        // Removing any entry with the same id before inserting at index 0 keeps one profile per
        // link and moves a re-added link to the top.
        list.removeAll { n -> n.id == p.id }
        list.add(0, p)
        store.saveProfiles(list)
        store.activeId = p.id
        refresh()
        setMeta("Профиль добавлен", false)
    }

    fun importSub(prepare: (() -> Unit) -> Unit): Job = viewModelScope.launch {
        val url = _state.value.subUrl.trim()
        if (url.isEmpty()) return@launch setMeta("Вставьте URL подписки", true)
        busy {
            setMeta("Загрузка подписки…", false)
            val nodes = store.importSubscription(url)
            // An empty subscription leaves no active profile.
            store.activeId = nodes.firstOrNull()?.id
            refresh()
            setMeta("Импортировано: ${nodes.size}", false)
            // prepare is used only when auto-best is on; otherwise the import ends with a plain
            // ping.
            if (_state.value.autoBest) bestAndMaybeConnectInternal(true, prepare) else pingInternal()
        }
    }

    fun ping(): Job = viewModelScope.launch { busy { pingInternal() } }

    fun bestAndMaybeConnect(prepare: (() -> Unit) -> Unit): Job = viewModelScope.launch {
        busy { bestAndMaybeConnectInternal(_state.value.autoBest, prepare) }
    }

    private suspend fun pingInternal() {
        setMeta("Пинг серверов…", false)
        val list = store.loadProfiles()
        val results = store.pingAll(list)
        // Results are keyed by profile id for per-row lookup. The status counts as an error only
        // when no server answered, e.g. "Пинг: 0/5".
        _state.update { it.copy(pings = results.associateBy { r -> r.id }) }
        val ok = results.count { it.ok }
        setMeta("Пинг: $ok/${results.size}", ok == 0)
    }

    private suspend fun bestAndMaybeConnectInternal(
        connect: Boolean,
        prepare: ((() -> Unit) -> Unit)?,
    ) {
        setMeta(if (connect) "Пинг и автоподключение…" else "Пинг и выбор лучшего…", false)
        val list = store.loadProfiles()
        // An empty list stops here, before any pinging.
        if (list.isEmpty()) return setMeta("Нет серверов", true)
        val results = store.pingAll(list)
        _state.update { it.copy(pings = results.associateBy { r -> r.id }) }
        val best = store.bestOf(results) ?: return setMeta("нет доступных серверов", true)
        store.activeId = best.id
        val p = list.first { n -> n.id == best.id }
        _state.update { it.copy(activeId = best.id) }
        setMeta("Лучший: ${p.name} · ${best.ms} ms", false)

        if (connect && prepare != null) {
            // The lambda handed to prepare is what actually starts the service; if prepare never
            // invokes it, nothing connects.
            prepare {
                val ctx = getApplication<Application>()
                val intent = Intent(ctx, NavisVpnService::class.java)
                    .setAction(NavisVpnService.ACTION_CONNECT)
                    .putExtra(NavisVpnService.EXTRA_NAME, p.name)
                    .putExtra(NavisVpnService.EXTRA_URI, p.uri)
                ctx.startService(intent)
                setMeta("Лучший: ${p.name} · ${best.ms} ms · подключение…", false)
                refreshSoon()
            }
        }
    }

    /** Выполняет блок, переключая busy-флаг и перехватывая ошибки в строку статуса. */
    private suspend fun busy(block: suspend () -> Unit) {
        // A call made while another is running returns at once without running its block, so a
        // ping tapped during an import is dropped.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        try {
            block()
        } catch (e: Exception) {
            setMeta(e.message ?: e.toString(), true)
        } finally {
            // Runs even after a failure, so the flag is always cleared and the state shows
            // whatever the block managed to store.
            _state.update { it.copy(busy = false) }
            refresh()
        }
    }
}
