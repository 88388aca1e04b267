package ru.raltebex.voice

/** Звуковой эффект окружения игрока (под водой / пещера / гора / под землёй). */
enum class VoiceEffect { NONE, UNDERWATER, CAVE, MOUNTAIN, BURIED }
