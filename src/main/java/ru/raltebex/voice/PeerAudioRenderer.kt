/*
 * Plays one peer's remote WebRTC voice through its own AudioTrack, applying a per-peer
 * voice-effect filter and volume to every sample. onData drives the path: ensureTrack builds or
 * rebuilds the track to match the incoming sample rate and channel count and reconfigures the
 * filter, then the 16-bit little-endian samples are decoded, filtered, scaled, clamped and
 * written. setVolume and setEffect can be called from other threads, which is why volume, effect
 * and released are volatile. After release(), onData and ensureTrack return early, so no new track
 * is created.
 */
package ru.raltebex.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.webrtc.AudioTrackSink

/**
 * Приёмник удалённого голоса одного собеседника: громкость, фильтры voice-effect
 * и воспроизведение через [AudioTrack].
 */
class PeerAudioRenderer(private val peer: String) : AudioTrackSink {

    companion object {
        private const val TAG = "RushPeerAudio"
    }

    /** 0..1 — громкость этого собеседника. */
    @Volatile private var volume: Double = 1.0
    /** Активный голосовой эффект. */
    @Volatile private var effect: VoiceEffect = VoiceEffect.NONE
    /** Флаг освобождения — после release колбэки не дёргают разрушенный filter/track. */
    @Volatile private var released = false

    private var track: AudioTrack? = null
    private var trackSampleRate = 0
    private var trackChannels = 0
    private val filter = BiquadChain()

    fun setVolume(v: Double) { volume = v.coerceIn(0.0, 1.0) }

    fun setEffect(e: VoiceEffect, sampleRate: Int) {
        if (effect == e) return
        effect = e
        // When the caller passes zero or a negative rate, the current track's rate is used. Before
        // any track exists, that rate is 0, and ensureTrack reconfigures the filter with the real
        // rate once audio arrives.
        filter.configure(e, if (sampleRate > 0) sampleRate else trackSampleRate)
    }

    // org.webrtc.AudioTrackSink — обрабатывается только PCM 16-bit (interleaved).
    override fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    ) {
        // Frames that are not 16-bit PCM are silently dropped.
        if (released || bitsPerSample != 16) return
        try {
            ensureTrack(sampleRate, numberOfChannels)
            val t = track ?: return
            // For example, 480 frames of stereo give 960 interleaved samples.
            val totalSamples = numberOfFrames * numberOfChannels
            val samples = ShortArray(totalSamples)
            // duplicate() leaves the caller's buffer position untouched. If the buffer is short,
            // the loop stops early and the unread samples stay zero.
            val bb = audioData.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until totalSamples) {
                if (bb.remaining() < 2) break
                samples[i] = bb.short
            }
            val vol = volume
            // Фильтр и громкость применяются к каждому сэмплу
            for (i in 0 until totalSamples) {
                val s = samples[i] / 32768.0
                // Clamping to ±1 keeps toShort from wrapping. For example, a filter output of 0.5
                // at volume 0.5 gives 0.25 × 32767, which is 8191.
                samples[i] = ((filter.process(s) * vol).coerceIn(-1.0, 1.0) * 32767.0).toInt().toShort()
            }
            // A non-blocking write never stalls the WebRTC audio thread, but samples that do not
            // fit in the track buffer are not queued.
            t.write(samples, 0, totalSamples, AudioTrack.WRITE_NON_BLOCKING)
        } catch (e: Exception) {
            Log.w(TAG, "Сбой обработки звука для $peer", e)
        }
    }

    // Synchronized with releaseTrack, so a track built while release() runs is released too, not leaked.
    @Synchronized private fun ensureTrack(sampleRate: Int, channels: Int) {
        // The track is rebuilt only when the incoming sample rate or channel count changes, and never after release.
        if (released || track != null && trackSampleRate == sampleRate && trackChannels == channels) return
        releaseTrack()
        // Any channel count of two or more gets the stereo mask.
        val channelMask = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(4096)
        val newTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .build()
            )
            .setBufferSizeInBytes(minBufferSize * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        newTrack.play()
        track = newTrack
        trackSampleRate = sampleRate
        trackChannels = channels
        // The filter's coefficients depend on the sample rate, so they are recomputed for each new
        // track.
        filter.configure(effect, sampleRate)
        Log.i(TAG, "Свой проигрыватель для $peer: $sampleRate Гц, каналов $channels")
    }

    @Synchronized private fun releaseTrack() {
        runCatching { track?.stop() }
        runCatching { track?.release() }
        track = null
    }

    fun release() {
        // The flag is set before the track is freed, so a concurrent ensureTrack sees it and does
        // not build a new track.
        released = true
        releaseTrack()
    }
}
