package ru.raltebex.voice

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Локальная голосовая активация (VAD).
 * Считает уровень сигнала прямо на потоке захвата микрофона через SamplesReadyCallback
 * JavaAudioDeviceModule.
 */
class VoiceDetector(
    private val onStateChanged: (isTalking: Boolean, volumeDb: Double) -> Unit
) : JavaAudioDeviceModule.SamplesReadyCallback {

    companion object {
        private const val TAG = "RushVoiceDetector"

        /** Порог включения передачи, дБ. */
        private const val START_DB = -45.0
        /** Порог отпускания (гистерезис), дБ — ниже порога включения. */
        private const val STOP_DB = -52.0
        /** Сколько мс тишины держать "говорит" — чтобы не мигал между словами. */
        private const val HANG_MS = 500L
    }

    /**
     * Runs on the audio capture thread. onStateChanged is also called there, and only on
     * transitions.
     */
    @Volatile private var talking = false
    @Volatile private var lastLoudAt = 0L

    /** Пока false, уровень не измеряется и состояние не меняется. */
    @Volatile var enabled = true

    override fun onWebRtcAudioRecordSamplesReady(audioSamples: JavaAudioDeviceModule.AudioSamples) {
        // While disabled, the current state is frozen and may stay "talking".
        if (!enabled) return
        try {
            val level = levelDb(audioSamples.getData())
            val now = System.currentTimeMillis()

            // Hysteresis: start above -45 dB, and stop only below -52 dB after 500 ms without loud
            // input. At -48 dB the current state is kept either way.
            if (level > START_DB) {
                lastLoudAt = now
                if (!talking) { talking = true; onStateChanged(true, level) }
            } else if (talking && level < STOP_DB && now - lastLoudAt > HANG_MS) {
                talking = false
                onStateChanged(false, level)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Не смог измерить уровень звука", e)
        }
    }

    /** Среднеквадратичный уровень 16-битного PCM в дБ относительно полной шкалы. */
    private fun levelDb(data: ByteArray): Double {
        // -100 dB stands for silence, both for empty input and for near-zero RMS.
        if (data.size < 2) return -100.0
        val shorts = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        var sum = 0.0
        var count = 0
        // A trailing odd byte is ignored.
        while (shorts.remaining() >= 2) {
            // Samples are normalised to about ±1. With all samples at ±16384, RMS is about 0.5,
            // giving roughly -6 dB.
            val s = shorts.short.toDouble() / 32767.0
            sum += s * s
            count++
        }
        if (count == 0) return -100.0
        val rms = sqrt(sum / count)
        // Prevents log10(0), which would give negative infinity.
        if (rms <= 1e-7) return -100.0
        return 20.0 * log10(rms)
    }
}
