/*
 * Robolectric tests of ProfileStore. They cover persistence of profiles, active id, subscription
 * URL and the auto-best flag across separate store instances, rejection of broken saved lists, the
 * best-server rule, and pingAll's probes.
 */
package win.evilfox.navis.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun everythingSurvivesANewStore() {
        val profiles = LinkParser.parseSubscriptionBody("vless://id@a.example:1#A\ntrojan://pw@b.example:2#B")
        ProfileStore(context).apply {
            saveProfiles(profiles)
            activeId = profiles[1].id
            subUrl = "http://sub.example/x"
            setAutoBest(true)
        }
        // A fresh instance must read everything back from preferences, not from memory held by the
        // first one.
        val again = ProfileStore(context)
        assertEquals(profiles, again.loadProfiles())
        assertEquals(profiles[1].id, again.activeId)
        assertEquals("http://sub.example/x", again.subUrl)
        assertTrue(again.autoBest())
    }

    @Test
    fun unreadableSavedListLoadsEmpty() {
        // Writes the same "navis" file and "profiles" key the store reads, to plant bad data
        // directly.
        val prefs = context.getSharedPreferences("navis", Context.MODE_PRIVATE)
        // Malformed JSON and a list with one incomplete entry both load as empty: the valid entry
        // "A" is dropped too, not kept alone.
        for (saved in listOf("{oops", """[{"id":"1","name":"A","uri":"vless://id@a:1"},{"id":"2"}]""")) {
            // commit writes synchronously, so the next store sees the planted value.
            prefs.edit().putString("profiles", saved).commit()
            assertEquals(saved, emptyList<Profile>(), ProfileStore(context).loadProfiles())
        }
    }

    @Test
    fun bestIsLowestOkPingEarlierOnTie() {
        val store = ProfileStore(context)
        // The lowest ok time wins: "first" and "second" tie at 10 ms and the earlier "first" is
        // chosen. "down" has 1 ms but failed, so it is ignored, and a list of only failures gives
        // null.
        val pings = listOf(
            PingResult("slow", 30, true), PingResult("first", 10, true),
            PingResult("second", 10, true), PingResult("down", 1, false),
        )
        assertEquals("first", store.bestOf(pings)?.id)
        assertNull(store.bestOf(pings.filter { it.id == "down" }))
    }

    @Test
    fun blankHostFailsWithoutNetwork() {
        // A link with an empty host fails as "нет хоста" before any socket is opened.
        val result = runBlocking { ProfileStore(context).pingAll(listOf(Profile("x", "x", "vless://id@:443"))) }.single()
        assertFalse(result.ok)
        assertEquals("нет хоста", result.error)
    }

    @Test
    fun udpProbeIsOkOnlyWhenTheServerAnswers() {
        val loopback = InetAddress.getLoopbackAddress()
        // Binding and closing a socket yields a loopback port with nothing listening on it.
        val closedPort = DatagramSocket(0, loopback).use { it.localPort }
        DatagramSocket(0, loopback).use { server ->
            thread {
                val probe = DatagramPacket(ByteArray(1500), 1500)
                server.receive(probe)
                server.send(DatagramPacket(ByteArray(1), 1, probe.socketAddress))
            }
            val profiles = listOf(
                Profile("up", "up", "hy2://pw@127.0.0.1:${server.localPort}"),
                Profile("down", "down", "hy2://pw@127.0.0.1:$closedPort"),
            )
            val results = runBlocking { ProfileStore(context).pingAll(profiles) }
            // Results keep the input order, so ids line up with the profiles list.
            assertEquals(listOf("up" to true, "down" to false), results.map { it.id to it.ok })
        }
    }
}
