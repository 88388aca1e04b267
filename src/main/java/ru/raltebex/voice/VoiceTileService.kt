package ru.raltebex.voice

import android.service.quicksettings.TileService

/** The quick-settings tile that connects and disconnects voice. */
class VoiceTileService : TileService()
