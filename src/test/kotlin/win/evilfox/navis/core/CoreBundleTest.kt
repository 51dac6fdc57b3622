/*
 * Robolectric tests of CoreBundle. They check that cores for the device ABI are copied from assets
 * into filesDir/cores/<abi> and marked executable, that a copy older than the app's last update is
 * replaced, and that one file is pulled out of a zipped asset. They rely on the Robolectric ABI
 * being armeabi-v7a and on assets holding xray and hysteria, but no naive, for it.
 */
package win.evilfox.navis.core

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreBundleTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun ensureInstallsTheCoresOfThisAbiAndSkipsMissingOnes() {
        // The ABI is checked first because every expected path below is built from it.
        assertEquals("armeabi-v7a", CoreBundle.abi())
        val paths = CoreBundle.ensure(context)
        assertEquals(File(context.filesDir, "cores/armeabi-v7a/xray"), paths.xray)
        assertTrue(paths.xray!!.canExecute() && paths.hysteria!!.canExecute())
        val asset = context.assets.open("cores/armeabi-v7a/hysteria").use { it.readBytes() }
        assertTrue(asset.contentEquals(paths.hysteria!!.readBytes()))
        // A core without an asset yields null instead of an error, while the others still install.
        assertNull(paths.naive)
    }

    @Test
    fun ensureReplacesACoreCopiedBeforeTheAppWasUpdated() {
        // Leaves a stale "old core" file where ensure would install xray.
        val old = File(context.filesDir, "cores/armeabi-v7a/xray").apply { parentFile!!.mkdirs(); writeText("old core") }
        // Setting the app's update time one second after the file's mtime makes the copy count as
        // older than the install, so ensure must overwrite it.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).lastUpdateTime =
            old.lastModified() + 1_000
        val asset = context.assets.open("cores/armeabi-v7a/xray").use { it.readBytes() }
        assertTrue(asset.contentEquals(CoreBundle.ensure(context).xray!!.readBytes()))
    }

    @Test
    fun extractZipAssetTakesFirstEntryEndingInTheName() {
        // Three entries: "bin/other" does not end in "hysteria", while "bin/arm/hysteria" does and
        // comes before the bare "hysteria". That makes "one" the expected content, not "two".
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                for ((name, body) in listOf("bin/other" to "no", "bin/arm/hysteria" to "one", "hysteria" to "two")) {
                    z.putNextEntry(ZipEntry(name))
                    z.write(body.toByteArray())
                }
            }
        }.toByteArray()
        // Builds a minimal APK holding assets/cores.zip so a real AssetManager can serve it as an
        // asset.
        val apk = File(context.cacheDir, "assets.apk")
        ZipOutputStream(apk.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("assets/cores.zip"))
            z.write(zip)
        }
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        // Only getAssets is overridden; filesDir and everything else still come from the test
        // context.
        val withZip = object : ContextWrapper(context) {
            override fun getAssets() = assets
        }
        val dest = File(context.filesDir, "unzipped")
        CoreBundle.extractZipAsset(withZip, "cores.zip", dest, "hysteria")
        assertEquals("one", File(dest, "hysteria").readText())
        // The extracted file takes the bare name under dest, whatever directory it had in the zip,
        // and is executable.
        assertTrue(File(dest, "hysteria").canExecute())
    }
}
