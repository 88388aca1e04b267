package ru.raltebex.voice

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** The quick-settings tile that connects and disconnects voice. */
class VoiceTileService : TileService() {
    override fun onStartListening() {
        val tile = qsTile ?: return
        tile.state = if (VoiceService.state == VoiceService.State.OFF) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        if (Build.VERSION.SDK_INT >= 29) tile.subtitle = VoiceService.status
        tile.updateTile()
    }

    override fun onClick() {
        if (VoiceService.state == VoiceService.State.OFF) VoiceService.start(this)
        else VoiceService.command(this, VoiceService.ACTION_LEAVE)
    }
}
