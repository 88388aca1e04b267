/*
 * Checks that VoiceWidget shows VoiceService's static state and that its mic button reaches the
 * service. The widget is redrawn only when VoiceWidget.update is called, and the @After resets the
 * statics it reads.
 */
package ru.raltebex.voice

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceWidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun off() { VoiceService.state = VoiceService.State.OFF; VoiceService.status = "Не подключено"; VoiceService.participants = emptyList() }

    @Test
    fun showsVoiceStateAndMicReachesService() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(VoiceWidget::class.java, R.layout.widget_voice)
        val status = { widgets.getViewFor(id).findViewById<TextView>(R.id.widgetStatus)!!.text.toString() }
        assertEquals("Не подключено", status())
        VoiceService.state = VoiceService.State.CONNECTED
        VoiceService.status = "Подключено"
        VoiceService.participants = listOf("Alex", "Herobrine")
        // Changing the statics alone does not redraw the widget, so update is called here.
        VoiceWidget.update(app)
        // The count is the two other participants plus the user.
        assertEquals("Подключено · в голосе: 3", status())

        // The click delivers ACTION_MIC to VoiceService and starts nothing else.
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widgetMic)!!.performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(VoiceService::class.java.name, started.component?.className)
        assertEquals(VoiceService.ACTION_MIC, started.action)
    }
}
