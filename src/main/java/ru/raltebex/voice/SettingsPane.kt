package ru.raltebex.voice

import ru.raltebex.voice.databinding.ActivityMainBinding

/** The settings pane and the voice pane's code card. */
class SettingsPane(private val activity: MainActivity, private val b: ActivityMainBinding, private val safety: Safety)
