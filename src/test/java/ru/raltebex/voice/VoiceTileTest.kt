/*
 * Checks what a click on VoiceTileService asks for in each state. Without the microphone
 * permission it starts nothing and puts a prompt in VoiceService.status. With the permission it
 * starts VoiceService with ACTION_START. While connected it sends ACTION_LEAVE. The @After resets
 * VoiceService's static state, so later tests start from OFF.
 */
package ru.raltebex.voice

import android.Manifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceTileTest {
    @After fun off() { VoiceService.state = VoiceService.State.OFF; VoiceService.status = "Не подключено" }

    @Test
    fun clickStartsVoiceAndSecondClickLeaves() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val tile = Robolectric.setupService(VoiceTileService::class.java)
        // Without the microphone permission (or a nick) the tile sends the user to the app.
        Account.prefs(RuntimeEnvironment.getApplication()).edit().putString("nick", "Steve").commit()
        tile.onClick()
        // No service was started, and the status now tells the user to open the app.
        assertEquals(null to true, app.nextStartedService to VoiceService.status.startsWith("Открой RalteBex"))
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        tile.onClick()
        assertEquals(VoiceService.ACTION_START, app.nextStartedService.action)
        // The state is set by hand; no connection is made.
        VoiceService.state = VoiceService.State.CONNECTED
        tile.onClick()
        val leave = app.nextStartedService
        assertEquals(VoiceService::class.java.name to VoiceService.ACTION_LEAVE, leave.component?.className to leave.action)
    }
}
