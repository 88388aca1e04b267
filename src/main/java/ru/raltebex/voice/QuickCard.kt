package ru.raltebex.voice

import ru.raltebex.voice.databinding.ActivityMainBinding

/** The voice pane's quick card: the home-screen widget and the quick-settings tile. */
class QuickCard(private val activity: MainActivity, private val b: ActivityMainBinding)
