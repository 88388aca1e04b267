package ru.raltebex.voice

import android.app.StatusBarManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.Toast
import ru.raltebex.voice.databinding.ActivityMainBinding

/** The voice pane's quick card: the home-screen widget and the quick-settings tile. */
class QuickCard(private val activity: MainActivity, private val b: ActivityMainBinding) {
    init {
        b.addWidgetBtn.setOnClickListener {
            val manager = AppWidgetManager.getInstance(activity)
            val asked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported &&
                manager.requestPinAppWidget(ComponentName(activity, VoiceWidget::class.java), null, null)
            if (!asked) tell("Лаунчер не добавляет виджеты сам: зажми пустое место на главном экране, открой «Виджеты» и перетащи RalteBex.")
        }
        b.addTileBtn.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.getSystemService(StatusBarManager::class.java)!!.requestAddTileService(
                    ComponentName(activity, VoiceTileService::class.java), "Голос RalteBex",
                    Icon.createWithResource(activity, R.drawable.ic_mic), activity.mainExecutor,
                ) { result ->
                    when {
                        result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> tell("Плитка уже в шторке.")
                        // Codes from 1000 up are the system's refusals.
                        result >= 1000 -> tell(MANUAL_TILE)
                    }
                }
            } else {
                tell(MANUAL_TILE)
            }
        }
    }

    private fun tell(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    private companion object {
        const val MANUAL_TILE = "Открой шторку, нажми карандаш «Изменить» и перетащи плитку «Голос RalteBex» наверх."
    }
}
