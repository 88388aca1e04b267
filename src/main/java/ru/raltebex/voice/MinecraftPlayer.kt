package ru.raltebex.voice

/**
 * Снимок Minecraft-состояния одного игрока: позиция, состояние микрофона
 * и окружение, по которому выбирается голосовой эффект.
 */
data class MinecraftPlayer(
    val name: String,
    val dimension: String,
    val x: Double, val y: Double, val z: Double,
    val isMuted: Boolean,
    val isDeafened: Boolean,
    val isTalking: Boolean,
    val voiceRadius: Double,
    val isBroadcasting: Boolean,
    val micVolume: Double,
    val isUnderWater: Boolean,
    val isInCave: Boolean,
    val isInMountain: Boolean,
    val isBuried: Boolean,
)
