package ru.raltebex.voice

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Протокол сигнального сервера.
 */
object Protocol {
    const val JOIN = "join"
    const val LEAVE = "leave"
    const val OFFER = "offer"
    const val ANSWER = "answer"
    const val ICE = "ice-candidate"
    const val PTT_UPDATE = "ptt-update"
    const val HEARTBEAT = "heartbeat"

    const val PTT_STATUS = "ptt-status"
    const val PARTICIPANTS_LIST = "participants-list"
    const val MINECRAFT_UPDATE = "minecraft-update"
    const val VOICE_DETECTION = "voice-detection"
    const val VOICE_STATS = "voice-stats"
    const val SERVER_SHUTDOWN = "server-shutdown"
    const val ERROR = "error"

    const val REQUEST_PARTICIPANTS = "request-participants"

    /** Сервер по умолчанию. В отладочной сборке может быть переопределён (см. [serverBase]). */
    const val DEFAULT_SERVER = "https://voice-server.example"

    /**
     * Базовый URL сигнального сервера. В отладочной сборке берётся из настройки
     * `debugServerBase`, если она задана и не пуста; иначе — [DEFAULT_SERVER].
     */
    fun serverBase(context: Context): String {
        // Only debuggable builds read the override.
        val debug = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (debug) {
            val override = context.getSharedPreferences("raltebex", Context.MODE_PRIVATE)
                .getString("debugServerBase", null)
            // A missing or blank value falls back to DEFAULT_SERVER.
            if (!override.isNullOrBlank()) return override
        }
        return DEFAULT_SERVER
    }

    /** ws(s)://host по http(s):// из [httpBase]. */
    fun wsUrl(httpBase: String): String =
        httpBase.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
}

/** Голосовой эффект по окружению игрока; при трансляции эффект не применяется. */
fun effectFor(player: MinecraftPlayer): VoiceEffect = when {
    // Branch order sets priority. Broadcasting disables every effect, and underwater wins over
    // cave, mountain and buried.
    player.isBroadcasting -> VoiceEffect.NONE
    player.isUnderWater -> VoiceEffect.UNDERWATER
    player.isInCave -> VoiceEffect.CAVE
    player.isInMountain -> VoiceEffect.MOUNTAIN
    player.isBuried -> VoiceEffect.BURIED
    else -> VoiceEffect.NONE
}
