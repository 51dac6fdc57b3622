/*
 * Draws the main screen from a UiState snapshot and sends each action either to the activity or to
 * the MainViewModel. The activity handles connect/disconnect and lends prepareVpnThen for flows
 * that may end in connecting. The subscription URL lives in state and is written back through
 * vm.setSubUrl. The name and link being typed are local saveable state and reach the view model
 * only when "Добавить" is tapped. While state.busy is set, import, ping, best, the auto-best
 * switch and add are disabled; the connect button stays enabled.
 */
package win.evilfox.navis.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import win.evilfox.navis.data.PingResult
import win.evilfox.navis.data.Profile

/** Главный экран: статус, подключение, подписка, пинг, выбор лучшего, ручное добавление и список серверов. */
@Composable
fun NavisContent(activity: MainActivity, state: UiState) {
    // Passing the activity as owner returns the instance kept in the activity's ViewModelStore,
    // the same one the activity itself and ViewModelProvider(activity) see.
    val vm: MainViewModel = viewModel(activity)
    // rememberSaveable keeps half-typed text across configuration changes, since these two fields
    // are not part of UiState.
    var name by rememberSaveable { mutableStateOf("") }
    var link by rememberSaveable { mutableStateOf("") }
    val idle = !state.busy
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The status line turns red on metaErr; Color.Unspecified falls back to
            // LocalContentColor, which the provider above sets to onBackground.
            Text(state.meta, color = if (state.metaErr) MaterialTheme.colorScheme.error else Color.Unspecified)
            // This button is not gated by idle, so disconnect stays possible while an import or
            // ping runs.
            Button(activity::requestConnectOrDisconnect, Modifier.fillMaxWidth()) {
                Text(if (state.connected) "Отключить" else "Подключить")
            }
            if (state.connected) Text("Подключено: ${state.connectedName.orEmpty()}")
            // weight(1f) gives the scrolling part only the height left over, keeping the status
            // line and connect button fixed at the top.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    state.subUrl, vm::setSubUrl, Modifier.fillMaxWidth(),
                    label = { Text("URL подписки") }, singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each of the three buttons takes an equal third of the row; the 4dp content
                    // padding leaves room for the labels.
                    val slot = Modifier.weight(1f)
                    val padding = PaddingValues(4.dp)
                    // Import and best both receive the activity's VPN-permission step, because
                    // either can end in starting a connection.
                    Button({ vm.importSub(activity::prepareVpnThen) }, slot, idle, contentPadding = padding) { Text("Импорт") }
                    Button({ vm.ping() }, slot, idle, contentPadding = padding) { Text("Пинг") }
                    Button({ vm.bestAndMaybeConnect(activity::prepareVpnThen) }, slot, idle, contentPadding = padding) {
                        Text("Лучший")
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Switch(state.autoBest, vm::setAutoBest, enabled = idle)
                    Text("Автовыбор лучшего")
                }
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
                OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), label = { Text("Ссылка") }, singleLine = true)
                Button({ vm.addManual(name, link) }, enabled = idle) { Text("Добавить") }
                // Every profile is composed inside the scroll column, not lazily. The ping and the
                // highlight are looked up by profile id, so a profile missing from pings shows a
                // dash.
                state.profiles.forEach { p ->
                    ProfileRow(p, state.pings[p.id], active = p.id == state.activeId) { vm.select(p.id) }
                }
            }
        }
    }
}

@Composable
private fun ProfileRow(p: Profile, ping: PingResult?, active: Boolean, onSelect: () -> Unit) {
    val result = when {
        ping == null -> "—"
        ping.ok -> "${ping.ms} ms"
        else -> "нет ответа"
    }
    Column(
        Modifier.fillMaxWidth()
            .background(
                if (active) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                RoundedCornerShape(8.dp),
            )
            .selectable(active, onClick = onSelect)
            .padding(12.dp),
    ) {
        Text(p.name, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
        Text("${p.protocol.label} · ${p.host} · $result")
    }
}
