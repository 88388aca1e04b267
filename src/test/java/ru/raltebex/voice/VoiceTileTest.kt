package ru.raltebex.voice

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
    @After fun off() { VoiceService.state = VoiceService.State.OFF }

    @Test
    fun clickStartsVoiceAndSecondClickLeaves() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val tile = Robolectric.setupService(VoiceTileService::class.java)
        tile.onClick()
        assertEquals(VoiceService.ACTION_START, app.nextStartedService.action)
        VoiceService.state = VoiceService.State.CONNECTED
        tile.onClick()
        val leave = app.nextStartedService
        assertEquals(VoiceService::class.java.name to VoiceService.ACTION_LEAVE, leave.component?.className to leave.action)
    }
}
