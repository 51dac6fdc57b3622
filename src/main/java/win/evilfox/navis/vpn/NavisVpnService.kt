/*
 * Runs a device-wide VPN session: a proxy core process listens on local SOCKS and HTTP ports, and
 * a TUN interface is routed into that SOCKS port by a tun2socks process. onStartCommand turns
 * connect and disconnect intents into jobs on a single-lane coroutine scope, so setup and teardown
 * never overlap. connect picks the core from the link's protocol, writes its config and waits for
 * the SOCKS port. Only then does it establish the TUN and start the tunnel. The companion's
 * volatile fields publish the connection state and the last error for other components to poll.
 */
package win.evilfox.navis.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import win.evilfox.navis.R
import win.evilfox.navis.core.CoreBundle
import win.evilfox.navis.core.Hy2ConfigBuilder
import win.evilfox.navis.core.XrayConfigBuilder
import win.evilfox.navis.data.Proto
import win.evilfox.navis.ui.MainActivity

class NavisVpnService : VpnService() {
    companion object {
        const val ACTION_CONNECT = "win.evilfox.navis.CONNECT"
        const val ACTION_DISCONNECT = "win.evilfox.navis.DISCONNECT"
        const val EXTRA_URI = "uri"
        const val EXTRA_NAME = "name"

        /**
         * Set true only as the last step of a successful connect; cleared by disconnect, onDestroy
         * and a failed connect.
         */
        @Volatile var connected = false

        @Volatile var connectedName: String? = null

        /**
         * Holds the message of the last failed connect. A failed connect leaves it set after the
         * service stops, so a screen can still read it.
         */
        @Volatile var lastError: String? = null

        private const val TAG = "NavisVpn"
        private const val CHANNEL = "navis_vpn"
        private const val NOTIF_ID = 42
    }

    // One lane: connect and disconnect run one after another, never at once.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * The TUN descriptor of the current session. It is null before the interface is established,
     * and also when the hev binary is absent and the fallback closes it.
     */
    private var tun: ParcelFileDescriptor? = null
    private var coreProc: Process? = null
    private var tunProc: Process? = null
    /**
     * Only connect jobs are kept here; disconnect launches are not tracked.
     */
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                // Queued behind a connect that is running, so that connect can't report success after it.
                job?.cancel()
                scope.launch { disconnect() }
            }
            ACTION_CONNECT -> {
                val name = intent.getStringExtra(EXTRA_NAME) ?: "Navis"
                val uri = intent.getStringExtra(EXTRA_URI) ?: ""
                // A new attempt drops the previous one's error, so the screen's poll waits for this one.
                lastError = null
                // Promotes the service to the foreground as soon as the command arrives, before
                // the slow core startup begins.
                startForeground(NOTIF_ID, buildNotification(name))
                // Only one connect job is kept. Cancelling drops an attempt that has not started; one
                // that is running ends first, and the disconnectProcesses call at the next one's start
                // stops its processes.
                job?.cancel()
                job = scope.launch { connect(name, uri) }
            }
        }
        // If the system restarts the service, the intent is null, matches neither action, and
        // nothing is started.
        return START_STICKY
    }

    private fun connect(name: String, uri: String) {
        try {
            // Stops processes left from an earlier session before new ones bind the same fixed
            // ports. The old TUN stays up until the new one is established.
            disconnectProcesses()
            val cores = CoreBundle.ensure(this)
            // Configs and logs for every run share this directory, so each run overwrites the
            // previous run's files.
            val work = File(filesDir, "runtime").apply { mkdirs() }
            val socksPort = 10808
            val httpPort = 10809
            val proto = Proto.detect(uri)

            // Each unsupported protocol throws, so it reaches the catch below and ends up in
            // lastError.
            when (proto) {
                Proto.VLESS, Proto.VMESS, Proto.TROJAN -> {
                    val xray = cores.xray ?: throw IllegalStateException(
                        "Нет Xray core для ${CoreBundle.abi()}. Соберите APK скриптом fetch-android-cores.",
                    )
                    val cfg = File(work, "xray.json")
                    cfg.writeText(XrayConfigBuilder.build(uri, socksPort, httpPort))
                    coreProc = ProcessBuilder(xray.absolutePath, "run", "-c", cfg.absolutePath)
                        .directory(work)
                        .redirectErrorStream(true)
                        .redirectOutput(File(work, "core.log")) // a pipe nobody reads would stall the core
                        .start()
                    protectProcess(coreProc!!)
                }
                Proto.HYSTERIA2 -> {
                    val hy = cores.hysteria ?: throw IllegalStateException(
                        "Нет Hysteria core. Соберите APK скриптом fetch-android-cores.",
                    )
                    val cfg = File(work, "hy2.yaml")
                    cfg.writeText(Hy2ConfigBuilder.buildYaml(uri, socksPort, httpPort))
                    // Unlike Xray, Hysteria takes the config path without a subcommand. Its output
                    // goes to the same core.log.
                    coreProc = ProcessBuilder(hy.absolutePath, "-c", cfg.absolutePath)
                        .directory(work)
                        .redirectErrorStream(true)
                        .redirectOutput(File(work, "core.log"))
                        .start()
                    protectProcess(coreProc!!)
                }
                Proto.NAIVE -> {
                    if (cores.naive == null) {
                        throw IllegalStateException(
                            "NaiveProxy на Android пока требует бинарник в assets/cores. Используйте VLESS/Hy2.",
                        )
                    }
                    error("NaiveProxy: положите android-бинарник в assets или используйте VLESS/Hy2/Trojan")
                }
                Proto.AWG -> {
                    error("AmneziaWG на Android: в этой сборке используйте VLESS/Hy2; AWG VpnService добавим в 2.3")
                }
                else -> error("Неизвестный протокол")
            }

            // The TUN is established only after the core accepts connections. Otherwise device
            // traffic would be routed into a closed port. On timeout this throws into the catch.
            waitLocalPort(socksPort, timeoutMs = 8_000)

            val newTun = Builder()
                .setSession(name)
                .setMtu(1500)
                .addAddress("10.8.0.2", 32)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .establish() ?: throw IllegalStateException("VPN permission denied")
            // The descriptor stays open for the whole session; closing it tears down the
            // interface. A previous session's descriptor is closed once the new one stands.
            closeTun()
            tun = newTun
            startTun2Socks(socksPort, newTun.fd)
            // Replaces the startup notification text with the session name and the protocol, for
            // example "Home · VLESS".
            updateNotification("$name · $proto")
            // The success state is written last, so connected becomes true only after every
            // earlier step has returned.
            lastError = null
            connected = true
            connectedName = name
        } catch (e: Exception) {
            // Cleanup order on failure: processes, then the TUN, then the foreground notification,
            // then the service itself.
            Log.e(TAG, "connect failed", e)
            lastError = e.message
            connected = false
            disconnectProcesses()
            closeTun()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Has two outcomes. If the hev binary is found, it writes a YAML config pointing at the local
     * SOCKS port and spawns hev. Otherwise it records the proxy and descriptor in a file and
     * closes the TUN, leaving only the local SOCKS proxy; connect still reports success in that
     * case.
     */
    private fun startTun2Socks(socksPort: Int, tunFd: Int) {
        val hev = findHevBinary()
        if (hev != null) {
            val conf = File(filesDir, "runtime/hev.yml")
            conf.writeText(
                """
                tunnel:
                  mtu: 1500
                socks5:
                  address: 127.0.0.1
                  port: $socksPort
                  udp: 'udp'
                misc:
                  task-stack-size: 20480
                """.trimIndent(),
            )
            tunProc = ProcessBuilder(hev.absolutePath, conf.absolutePath)
                .redirectErrorStream(true)
                .redirectOutput(File(filesDir, "runtime/hev.log"))
                .start()
            protectProcess(tunProc!!)
            return
        }
        // Без hev: SOCKS слушает, но весь трафик устройства не в туннеле — ограниченный режим
        val bridge = File(filesDir, "runtime/proxy.txt")
        bridge.writeText("socks5://127.0.0.1:$socksPort\nfd=$tunFd\n")
        // Nothing would read the TUN, so it is closed: device traffic keeps its own route.
        closeTun()
        Log.w(TAG, "hev-socks5-tunnel not found — SOCKS at 127.0.0.1:$socksPort, full device tunnel limited")
    }

    /**
     * Prefers a binary unpacked under filesDir/cores/<abi>, then the copy shipped as a native
     * library. Returns null when neither exists.
     */
    private fun findHevBinary(): File? {
        val abi = CoreBundle.abi()
        val candidates = listOf(
            File(filesDir, "cores/$abi/hev-socks5-tunnel"),
            File(applicationInfo.nativeLibraryDir, "libhev-socks5-tunnel.so"),
        )
        return candidates.firstOrNull { it.exists() }
    }

    private fun protectProcess(p: Process) {
        try {
            // Reads the child's pid reflectively; the value is not used further
            p.javaClass.getDeclaredField("pid").apply { isAccessible = true }.getInt(p)
        } catch (_: Exception) {
        }
    }

    /**
     * Polls until the deadline. Each attempt allows 200 ms to connect and then sleeps 150 ms, so a
     * silent port costs about 350 ms per try, or roughly 23 tries in 8 s. A successful connect
     * closes the socket before returning.
     */
    private fun waitLocalPort(port: Int, timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress("127.0.0.1", port), 200)
                    return
                }
            } catch (_: Exception) {
            }
            Thread.sleep(150)
        }
        error("локальный прокси :$port не поднялся")
    }

    /**
     * Runs on the single-lane scope, so it executes only after any queued connect has finished.
     */
    private fun disconnect() {
        connected = false
        connectedName = null
        disconnectProcesses()
        closeTun()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Swallows close errors and always clears the field, so calling it again after a failure or
     * disconnect is harmless.
     */
    private fun closeTun() {
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    /**
     * Destroys tun2socks before the core. It does not wait for either process to exit. Nulling
     * both fields makes a repeat call a no-op.
     */
    private fun disconnectProcesses() {
        listOf(tunProc, coreProc).forEach { p ->
            try { p?.destroy() } catch (_: Exception) {}
        }
        tunProc = null
        coreProc = null
    }

    /**
     * Repeats the disconnect cleanup. Cancelling the scope drops connect or disconnect jobs that
     * have not started. lastError is left as it was.
     */
    override fun onDestroy() {
        connected = false
        connectedName = null
        disconnectProcesses()
        closeTun()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Creating a channel that already exists with the same settings does nothing, so this runs
     * safely on every call. Tapping the notification opens MainActivity.
     */
    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /**
     * Posting under the same NOTIF_ID replaces the foreground notification rather than adding a
     * second one.
     */
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
    }
}
