/*
 * The start: a launcher that does the host's part under Robolectric and no more. It starts the
 * game-server stand-in on 127.0.0.1, marks the app debuggable and points it there, launches
 * MainActivity, types a nick (the first argument, if any) and connects as a user would, then shows
 * each pane and saves what it shows as target/start/<pane>.png.
 */
package ru.raltebex.voice.stub

import android.Manifest
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.raltebex.voice.MainActivity
import ru.raltebex.voice.R

fun main(args: Array<String>) {
    // Maven passes "${nick}" as it is when -Dnick isn't given.
    args.firstOrNull()?.takeIf { it.isNotBlank() && !it.startsWith("\${") }?.let { System.setProperty("start.nick", it) }
    val result = JUnitCore().run(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Run by [main] through JUnit, as Robolectric needs; its name keeps it out of the test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        val server = GameServer()
        server.start()
        try {
            hostApp(server)
            val app = RuntimeEnvironment.getApplication()
            // The user allows what the app asks for.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
            val b = activity.binding
            settle()
            System.getProperty("start.nick")?.let { nick ->
                b.nickInput.setText(nick)
                b.connectBtn.performClick()
                settle()
                // Robolectric records a started service; the host creates it, as Android would.
                while (true) {
                    val intent = shadowOf(app).nextStartedService ?: break
                    @Suppress("UNCHECKED_CAST")
                    val cls = Class.forName(intent.component!!.className) as Class<Service>
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1)
                }
                settle()
            }
            val dir = File("target/start").apply { mkdirs() }
            for ((item, name) in listOf(R.id.navVoice to "voice", R.id.navShop to "shop", R.id.navSettings to "settings")) {
                b.bottomNav.selectedItemId = item
                settle()
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File(dir, "$name.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println(file.absolutePath)
            }
        } finally {
            server.shutdown()
        }
    }

    /** Lets the main looper and the background work (network, coroutines) run. */
    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }
}
