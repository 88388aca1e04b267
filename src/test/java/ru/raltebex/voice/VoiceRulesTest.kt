/*
 * Tests the voice rules in isolation: which effect effectFor picks for a player, how BiquadChain
 * shapes sound for each effect, and how PeerAudioRenderer turns incoming PCM into AudioTrack
 * writes. Frequency response is measured by feeding tone() samples through the code and comparing
 * RMS levels with rms(). Renderer output is caught by the WrittenTrack shadow. tone, pcm, rms and
 * WrittenTrack are top-level, so VoiceServiceTest uses them too.
 */
package ru.raltebex.voice

import android.media.AudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/** Keeps what PeerAudioRenderer writes: Robolectric's own shadow sees byte writes only. */
@Implements(AudioTrack::class)
class WrittenTrack : ShadowAudioTrack() {
    /**
     * Every sample in the range is reported as written, so the caller never sees a short write.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        written += data.copyOfRange(offset, offset + size).toList()
        return size
    }

    /**
     * A single list shared by every track and every test, so each test clears it before it reads.
     */
    companion object { val written = mutableListOf<Short>() }
}

/**
 * The default of 4800 samples is 0.1 s at 48 kHz, for example ten full cycles of a 100 Hz tone,
 * with a peak of 16000.
 */
fun tone(freq: Double, n: Int = 4800) = ShortArray(n) { (16000 * sin(2 * PI * freq * it / 48000)).toInt().toShort() }

/**
 * Two little-endian bytes per sample. After flip() the buffer reads from position 0 up to size *
 * 2.
 */
fun pcm(s: ShortArray): ByteBuffer =
    ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { s.forEach { putShort(it) }; flip() }

/** RMS of the second half, past the filters' settling. */
fun rms(s: List<Short>) = s.drop(s.size / 2).let { h -> sqrt(h.sumOf { it.toDouble() * it } / h.size) }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WrittenTrack::class])
class VoiceRulesTest {
    /**
     * Each flag named in [on] switches on the matching boolean, and every other value is fixed.
     */
    private fun player(vararg on: String) = MinecraftPlayer(
        "Alex", "minecraft:overworld", 0.0, 0.0, 0.0, false, false, false, 0.0,
        "broadcast" in on, 1.0, "water" in on, "cave" in on, "mountain" in on, "buried" in on
    )

    @Test
    fun effectForKeepsItsOrder() {
        // Broadcast wins over everything and gives no effect. After it come water, cave, mountain
        // and buried, in that order.
        assertEquals(VoiceEffect.NONE, effectFor(player("broadcast", "water", "buried")))
        assertEquals(VoiceEffect.UNDERWATER, effectFor(player("water", "cave", "mountain", "buried")))
        assertEquals(VoiceEffect.CAVE, effectFor(player("cave", "mountain", "buried")))
        assertEquals(VoiceEffect.MOUNTAIN, effectFor(player("mountain", "buried")))
        assertEquals(VoiceEffect.BURIED, effectFor(player("buried")))
        assertEquals(VoiceEffect.NONE, effectFor(player()))
    }

    /** Gain of [effect] at 100 Hz, 700 Hz and 6 kHz. */
    private fun gains(effect: VoiceEffect) = listOf(100.0, 700.0, 6000.0).map { f ->
        val chain = BiquadChain().apply { configure(effect, 48000) }
        val input = tone(f)
        // A gain of 1.0 means the tone comes out at the same level. A fresh chain for each
        // frequency keeps filter state from carrying over.
        rms(input.map { chain.process(it.toDouble()).toInt().toShort() }) / rms(input.toList())
    }

    @Test
    fun biquadChainShapesEachEffect() {
        // This is exact equality, so with no effect every sample must come back unchanged after
        // the trip through Double, Int and Short.
        assertEquals(listOf(1.0, 1.0, 1.0), gains(VoiceEffect.NONE))
        for (muffled in listOf(VoiceEffect.UNDERWATER, VoiceEffect.BURIED)) {
            val (low, _, high) = gains(muffled)
            // Muffled effects keep the 100 Hz tone above 0.7 and cut the 6 kHz tone below 0.01.
            assertTrue("$muffled $low", low > 0.7)
            assertTrue("$muffled $high", high < 0.01)
        }
        val cave = gains(VoiceEffect.CAVE)
        val mountain = gains(VoiceEffect.MOUNTAIN)
        // The cave effect raises 700 Hz by more than 1.5 and keeps 6 kHz. The mountain effect cuts
        // 100 Hz below 0.1 and keeps 6 kHz.
        assertTrue("$cave", cave[1] > 1.5 && cave[2] > 0.9)
        assertTrue("$mountain", mountain[0] < 0.1 && mountain[2] > 0.9)
    }

    @Test
    fun rendererTakes16BitPcmAndPadsShortBuffers() {
        WrittenTrack.written.clear()
        val r = PeerAudioRenderer("Alex")
        // A call with 8 where the later call passes 16 writes nothing to the track.
        r.onData(pcm(shortArrayOf(1000, 2000)), 8, 48000, 1, 2, 0)
        assertEquals(emptyList<Short>(), WrittenTrack.written)
        r.setVolume(0.5)
        // Four frames declared, two given: the rest is silence.
        r.onData(pcm(shortArrayOf(16384, -16384)), 16, 48000, 1, 4, 0)
        // At half volume, 16384 and -16384 come out as 8191 and -8191, one step short of an exact
        // half, and the test pins those values.
        assertEquals(listOf<Short>(8191, -8191, 0, 0), WrittenTrack.written)
        r.release()
    }
}
