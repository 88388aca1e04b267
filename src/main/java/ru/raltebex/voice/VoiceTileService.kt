package ru.raltebex.voice

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat

/** The quick-settings tile that connects and disconnects voice. */
class VoiceTileService : TileService() {
    override fun onStartListening() {
        val tile = qsTile ?: return
        tile.state = if (VoiceService.state == VoiceService.State.OFF) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = VoiceService.status
        tile.updateTile()
    }

    override fun onClick() {
        when {
            VoiceService.state != VoiceService.State.OFF -> VoiceService.command(this, VoiceService.ACTION_LEAVE)
            // A microphone service can't start without the permission or a nick: the app asks for them.
            Account.nick(this).isEmpty() || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED -> {
                VoiceService.status = "Открой RalteBex: нужны ник и доступ к микрофону"
                VoiceWidget.update(this)
            }
            else -> VoiceService.start(this)
        }
    }
}
