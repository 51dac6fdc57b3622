package win.evilfox.navis

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import win.evilfox.navis.ui.MainActivity
import win.evilfox.navis.ui.MainViewModel

/**
 * The start command, not a test (`mvn -B test -Dtest=StartApp`): starts the app from its manifest's launcher
 * entry in Robolectric, saves the screen as target/navis-screen.png and prints the status line.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<NavisApp>()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).onActivity {
            ShadowLooper.idleMainLooper()
            val view = it.window.decorView
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screen))
            File("target/navis-screen.png").outputStream().use { out -> screen.compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("Navis: " + ViewModelProvider(it)[MainViewModel::class.java].state.value.meta)
        }
    }
}
