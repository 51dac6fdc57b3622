/*
 * Compose UI tests that drive MainActivity through its visible labels: adding, selecting,
 * importing a subscription from a local HTTP server, pinging local ports, toggling auto-best and
 * picking the best server. Helpers scroll to each control before touching it and wait for status
 * text, since view-model work finishes asynchronously. Outcomes are checked both on screen and
 * through a fresh ProfileStore, so each assertion reads what was persisted.
 */
package win.evilfox.navis.ui

import android.app.Application
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import win.evilfox.navis.NavisApp
import win.evilfox.navis.R
import win.evilfox.navis.data.ProfileStore

/** Jobs 1 to 7, done by touching the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun forgetApplication() {
        // The view-model factory keeps the first Application in a static; each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    /**
     * A getter rather than a field: each use builds a new store, which reads the current saved
     * state.
     */
    private val store get() = ProfileStore(NavisApp.instance)

    /**
     * Scrolling first is needed because most controls sit inside the scrolling column and may be
     * off screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun type(field: String, text: String) =
        rule.onNodeWithText(field).performScrollTo().performTextReplacement(text)

    private fun add(link: String) {
        type("Ссылка", link)
        tap("Добавить")
    }

    /**
     * Polls for up to ten seconds with a substring match, since status lines carry extra text such
     * as counts.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The one highlighted row. */
    private fun active(name: String) = rule.onNode(isSelected()).assertTextContains(name)

    /** An open and a closed port on this machine. */
    private fun ports(): Pair<ServerSocket, Int> = ServerSocket(0) to ServerSocket(0).use { it.localPort }

    @Test
    fun opensWithItsResources() {
        // "Готово" is the status shown once startup finishes.
        rule.onNodeWithText("Готово").assertExists()
        assertEquals("Navis", NavisApp.instance.getString(R.string.app_name))
        assertEquals(0xFF4FC3F7.toInt(), rule.activity.getColor(R.color.accent))
    }

    @Test
    fun addsPastedLinkOnTopAndActive() {
        // With an empty link, Добавить only shows a prompt and adds nothing.
        tap("Добавить")
        waitFor("Вставьте ссылку")
        add("vless://id@a.example:443")
        // The typed name overrides the link's fragment "T". The newest profile goes to the top and
        // becomes active, and the unnamed first one is stored as "node".
        type("Имя", "Б")
        add("trojan://pw@b.example:443#T")
        waitFor("Профиль добавлен")
        active("Б")
        assertEquals(listOf("Б", "node"), store.loadProfiles().map { it.name })
    }

    @Test
    fun choosesTappedServer() {
        add("vless://id@a.example:443#A")
        add("vless://id@b.example:443#B")
        // Tapping a row makes it active both on screen and in the saved activeId.
        tap("A")
        active("A")
        assertEquals(store.loadProfiles().first { it.name == "A" }.id, store.activeId)
    }

    @Test
    fun importsSubscription() {
        val links = "vless://id@127.0.0.1:1#One\ntrojan://pw@127.0.0.1:2#Two"
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((path, code, body) in listOf(
            Triple("/plain", 200, links),
            Triple("/b64", 200, Base64.getEncoder().encodeToString(links.toByteArray())),
            Triple("/none", 200, "ничего"),
            Triple("/gone", 404, ""),
        )) server.createContext(path) { ex ->
            val bytes = body.toByteArray()
            // An empty body sends length -1, which HttpServer takes as "no body"; 0 would mean
            // chunked.
            ex.sendResponseHeaders(code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            // An empty URL field only prompts for a URL.
            tap("Импорт")
            waitFor("Вставьте URL подписки")
            // A 404 and a body with no links each end in their own error status.
            for ((path, status) in listOf("/gone" to "подписка HTTP 404", "/none" to "в подписке нет серверов")) {
                type("URL подписки", base + path)
                tap("Импорт")
                waitFor(status)
            }
            // The manually added "Old" must vanish, because an import replaces the whole list. The
            // first imported server becomes active, and the import is followed by a ping round in
            // which neither server answers, hence 0/2.
            for (path in listOf("/plain", "/b64")) {
                add("vless://id@old.example:443#Old")
                type("URL подписки", base + path)
                tap("Импорт")
                waitFor("Пинг: 0/2")
                active("One")
                rule.onNodeWithText("Two").assertExists()
                rule.onNodeWithText("Old").assertDoesNotExist()
            }
            // The last imported URL is the one saved.
            assertEquals(base + "/b64", store.subUrl)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pingsEveryServer() {
        val (open, closed) = ports()
        open.use {
            add("vless://id@127.0.0.1:${open.localPort}#Open")
            add("vless://id@127.0.0.1:$closed#Closed")
            tap("Пинг")
            // Exactly one of the two servers answers, because only the open ServerSocket accepts
            // connections.
            waitFor("Пинг: 1/2")
        }
        rule.onNodeWithText("vless · 127.0.0.1 · нет ответа").assertExists()
        assertTrue(rule.onAllNodesWithText(" ms", substring = true).fetchSemanticsNodes().size == 1)
    }

    @Test
    fun switchesAutoBest() {
        // The auto-best switch is the only toggleable node on the screen.
        rule.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
        assertTrue(store.autoBest())
    }

    @Test
    fun picksBestAndConnectsWhenAutoBest() {
        tap("Лучший")
        // With no profiles the best pick reports "Нет серверов"; with only the closed port it
        // reports no reachable servers.
        waitFor("Нет серверов")
        val (open, closed) = ports()
        open.use {
            add("vless://id@127.0.0.1:$closed#Closed")
            tap("Лучший")
            waitFor("нет доступных серверов")
            add("vless://id@127.0.0.1:${open.localPort}#Open")
            // Making "Closed" active first proves that the pick moves the selection to "Open".
            tap("Closed")
            rule.onNode(isToggleable()).performScrollTo().performClick()
            // A null prepare result means VPN permission is already granted, so prepareVpnThen
            // proceeds without a dialog.
            ShadowVpnService.setPrepareResult(null)
            tap("Лучший")
            waitFor("Лучший: Open")
        }
        active("Open")
        // Auto-best must start the service with the CONNECT action and the chosen profile's name.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals("win.evilfox.navis.CONNECT", started.action)
        assertEquals("Open", started.getStringExtra("name"))
    }
}
