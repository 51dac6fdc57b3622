package win.evilfox.navis.vpn

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import win.evilfox.navis.core.CoreBundle
import win.evilfox.navis.stubs.ShadowVpnServiceBuilder
import win.evilfox.navis.ui.MainActivity

/** Jobs 8 and 9: connect from the screen, the service through the core stand-ins, disconnect. */
@RunWith(RobolectricTestRunner::class)
class NavisVpnServiceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var service: ServiceController<NavisVpnService>? = null

    @After
    fun reset() {
        service?.destroy()
        rule.waitUntil(5_000) { !socksAnswers() }
        NavisVpnService.connected = false
        NavisVpnService.connectedName = null
        NavisVpnService.lastError = null
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    private fun socksAnswers() = try {
        Socket("127.0.0.1", 10808).close()
        true
    } catch (e: IOException) {
        false
    }

    private fun addActive(link: String) {
        rule.onNodeWithText("Ссылка").performScrollTo().performTextReplacement(link)
        rule.onNodeWithText("Добавить").performScrollTo().performClick()
    }

    /** Hands the intent that the app started to the service, as the system would. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        service = (service ?: Robolectric.buildService(NavisVpnService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
    }

    private fun connect(link: String) {
        addActive(link)
        ShadowVpnService.setPrepareResult(null)
        rule.onNodeWithText("Подключить").performClick()
        deliver()
        ShadowLooper.idleMainLooper(500, MILLISECONDS) // the screen polls while the core starts
        rule.waitUntil(15_000) { NavisVpnService.connected || NavisVpnService.lastError != null }
    }

    /** Lets the screen's poll run until the text shows. */
    private fun polledUntil(text: String) = rule.waitUntil(5_000) {
        ShadowLooper.idleMainLooper(500, MILLISECONDS)
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun notificationText() =
        notifications.getNotification(42).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun connectsVlessThroughXrayAndDisconnects() {
        NavisVpnService.lastError = "прежняя ошибка"
        connect("vless://0b9e3c1a-6a9b-4f7e-9d36-1c2b3d4e5f60@127.0.0.1:1?security=none#Дом")
        assertNull(NavisVpnService.lastError)
        val runtime = File(app.filesDir, "runtime")
        assertTrue(File(runtime, "xray.json").readText().contains("\"vless\""))
        assertTrue(socksAnswers())
        assertTrue(File(runtime, "proxy.txt").readText().contains("fd="))
        // In the limited mode nothing reads the TUN, so it is closed and device traffic is not cut off.
        assertThrows(IllegalStateException::class.java) { ShadowVpnServiceBuilder.established!!.fd }
        assertEquals("Дом · VLESS", notificationText())
        val open = shadowOf(notifications.getNotification(42).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        polledUntil("Подключено: Дом")

        rule.onNodeWithText("Отключить").performClick()
        deliver()
        rule.waitUntil(5_000) {
            notifications.size() == 0 && !socksAnswers() && ProcessHandle.current().children().noneMatch { it.isAlive }
        }
        assertFalse(NavisVpnService.connected)
        polledUntil("Подключить")
    }

    @Test
    fun disconnectSentWhileConnectingStopsThatConnect() {
        addActive("vless://0b9e3c1a-6a9b-4f7e-9d36-1c2b3d4e5f60@127.0.0.1:1?security=none#Дом")
        ShadowVpnService.setPrepareResult(null)
        rule.onNodeWithText("Подключить").performClick()
        deliver()
        service!!.withIntent(Intent(app, NavisVpnService::class.java).setAction(NavisVpnService.ACTION_DISCONNECT))
            .startCommand(0, 2)
        rule.waitUntil(15_000) { shadowOf(service!!.get()).isStoppedBySelf }
        Thread.sleep(2_000) // a connect still running would have finished by now
        assertFalse(NavisVpnService.connected)
        assertFalse(socksAnswers())
    }

    @Test
    fun connectsHysteria2ThroughACoreThatLogsMuch() {
        val chatty = File(app.filesDir, "cores/${CoreBundle.abi()}/hysteria")
        chatty.parentFile!!.mkdirs()
        chatty.writeText("#!/bin/sh\nyes core log line | head -c 200000\nexec ${File("stubs/hysteria").absolutePath} \"$@\"\n")
        chatty.setExecutable(true)
        connect("hysteria2://secret@127.0.0.1:1/?insecure=1#Hy")
        assertTrue(NavisVpnService.connected)
        assertTrue(socksAnswers())
        assertEquals("Hy · HYSTERIA2", notificationText())
        service!!.destroy()
        service = null
        assertFalse(NavisVpnService.connected)
    }

    @Test
    fun naiveProxyEndsWithItsError() {
        connect("naive+https://user:pass@127.0.0.1:1#N")
        polledUntil("NaiveProxy")
        assertFalse(NavisVpnService.connected)
        assertEquals(0, notifications.size())
    }

    @Test
    fun needsServerAndConsent() {
        rule.onNodeWithText("Подключить").performClick()
        rule.onNodeWithText("Выберите сервер").assertExists()
        addActive("vless://id@127.0.0.1:1#A")
        rule.onNodeWithText("Подключить").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("Нужно разрешение VPN").assertExists()
        assertNull(shadowOf(app).nextStartedService)
    }
}
