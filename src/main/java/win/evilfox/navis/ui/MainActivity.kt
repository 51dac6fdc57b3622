/*
 * Hosts the Compose screen that renders MainViewModel state, and turns the user's connect or
 * disconnect request into start commands for NavisVpnService. Before connecting, it asks
 * VpnService.prepare whether the system needs the user's consent. If it does, the connect action
 * waits in pendingConnect until the permission result comes back.
 */
package win.evilfox.navis.ui

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import win.evilfox.navis.vpn.NavisVpnService

class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()
    /**
     * Holds at most one deferred connect action, and every permission result clears it, so a
     * denied dialog drops it.
     */
    private var pendingConnect: (() -> Unit)? = null

    /**
     * The launcher is registered as a field initializer because registration must happen before
     * the activity is started.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            pendingConnect?.invoke()
        } else {
            vm.setMeta("Нужно разрешение VPN", true)
        }
        pendingConnect = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by vm.state.collectAsState()
            NavisTheme {
                NavisContent(this, state)
            }
        }
        // This loads the initial state once, after the UI has started collecting it.
        vm.refresh()
    }

    /** Подключает активный профиль или отключает текущее соединение. */
    fun requestConnectOrDisconnect() {
        val st = vm.state.value
        if (st.connected) {
            startService(Intent(this, NavisVpnService::class.java).setAction(NavisVpnService.ACTION_DISCONNECT))
            vm.refreshSoon()
            return
        }
        // If activeId is null or matches no profile, the result is null and the user is asked to
        // pick a server.
        val profile = st.profiles.firstOrNull { it.id == st.activeId }
        if (profile == null) {
            vm.setMeta("Выберите сервер", true)
            return
        }
        prepareVpnThen {
            startService(
                Intent(this, NavisVpnService::class.java)
                    .setAction(NavisVpnService.ACTION_CONNECT)
                    .putExtra(NavisVpnService.EXTRA_NAME, profile.name)
                    .putExtra(NavisVpnService.EXTRA_URI, profile.uri)
            )
            vm.setMeta("Подключение…")
            vm.refreshSoon()
        }
    }

    fun prepareVpnThen(block: () -> Unit) {
        // prepare returns null when consent is already granted, so block runs at once; otherwise
        // it returns the consent dialog intent.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            // A second call made before the result arrives replaces the earlier block.
            pendingConnect = block
            vpnPermission.launch(intent)
        } else {
            block()
        }
    }
}
