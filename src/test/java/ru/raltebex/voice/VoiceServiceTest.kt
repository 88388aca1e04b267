/*
 * Drives VoiceService end to end against the GameServer stub. Steve joins through MainActivity's
 * voice pane, and plain Peer clients act as the other players. connect() clicks Connect, then
 * builds the service from the start intent Robolectric recorded, and waits until the server has
 * Steve in voice. Results are checked three ways: through the server's room, through the
 * participant rows, and through heard(), which sends a tone into a peer's renderer and measures
 * what WrittenTrack caught. waitFor idles the main looper between checks, so work posted to the
 * main thread runs while the test waits.
 */
package ru.raltebex.voice

import android.Manifest
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.webrtc.audio.JavaAudioDeviceModule
import ru.raltebex.voice.stub.GameServer
import ru.raltebex.voice.stub.hostApp
import java.util.concurrent.CopyOnWriteArrayList

/** A plain signaling client in the room, recording what it hears. */
class Peer(nick: String, base: String) : SignalingClient.Listener {
    /**
     * Three kinds of record share this list: a String for a disconnect reason, a List for an ICE
     * candidate and a Pair for a minecraft-update. Tests tell them apart by type. Callbacks may
     * add entries while the test thread reads them.
     */
    val got = CopyOnWriteArrayList<Any>()
    /**
     * The client connects as soon as it is built. "code" is enough here, because the stub takes
     * any non-empty token.
     */
    val client = SignalingClient(base, this).also { it.connect(nick, "code") }
    override fun onConnected() {}
    override fun onDisconnected(reason: String) { got.add(reason) }
    override fun onParticipants(list: List<String>) {}
    override fun onPeerJoined(gamertag: String) {}
    override fun onPeerLeft(gamertag: String) {}
    override fun onOffer(from: String, sdp: String) {}
    override fun onAnswer(from: String, sdp: String) {}
    override fun onIceCandidate(from: String, sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
        got.add(listOf(from, sdpMid, sdpMLineIndex, candidate))
    }
    override fun onMinecraftUpdate(players: List<MinecraftPlayer>, maxDistance: Double) { got.add(players to maxDistance) }
    override fun onError(message: String) {}
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WrittenTrack::class])
class VoiceServiceTest {
    private val server = GameServer()
    private val app = RuntimeEnvironment.getApplication()
    private val peers = mutableListOf<Peer>()
    /**
     * This is set by connect() and destroyed in tearDown; tests that never connect leave it null.
     */
    private var service: ServiceController<VoiceService>? = null

    @Before fun setUp() {
        server.start()
        hostApp(server)
    }

    @After fun tearDown() {
        service?.destroy()
        // Peers leave before the server shuts down, so its shutdown does not have to end their
        // sockets for them.
        peers.forEach { it.client.disconnect() }
        server.shutdown()
    }

    /**
     * Up to 600 checks with 25 ms between them, about 15 s, and then the test fails with [what].
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(25)
        }
        fail(what)
    }

    /**
     * Waiting until the server has the nick in voice makes sure players who join later are told
     * about this one.
     */
    private fun peer(nick: String) = Peer(nick, server.base).also { p ->
        peers += p
        waitFor("$nick in voice") { nick in server.inVoice() }
    }

    /** Steve connects from MainActivity's voice pane, as a user would. */
    private fun connect(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The padded nick checks that the app stores it trimmed.
        activity.binding.nickInput.setText(" Steve ")
        activity.binding.connectBtn.performClick()
        // Robolectric records the start request instead of running the service, so the next line
        // builds it by hand from that intent.
        waitFor("start asked") { shadowOf(app).peekNextStartedService() != null }
        service = Robolectric.buildService(VoiceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("connected") { VoiceService.state == VoiceService.State.CONNECTED && "Steve" in server.inVoice() }
        return activity
    }

    /**
     * Each row's first child is the name, and its second child is the local mute control clicked
     * in the Minecraft test.
     */
    private fun rows(a: MainActivity) = (0 until a.binding.participantsList.childCount)
        .map { a.binding.participantsList.getChildAt(it) as LinearLayout }

    private fun heard(nick: String, freq: Double = 100.0): Double {
        WrittenTrack.written.clear()
        // 4800 frames of a mono 16-bit tone at 48 kHz. getValue throws if the nick has no
        // renderer.
        VoiceService.renderers.getValue(nick).onData(pcm(tone(freq)), 16, 48000, 1, 4800, 0)
        return rms(WrittenTrack.written) / rms(tone(freq).toList())
    }

    @Test
    fun connectingShowsOthersAndLeavingEnds() {
        peer("Alex")
        val herobrine = peer("Herobrine")
        val a = connect()
        assertEquals("Steve", Account.prefs(app).getString("nick", ""))
        waitFor("rows") { rows(a).map { (it.getChildAt(0) as TextView).text } == listOf("Alex", "Herobrine") }
        // Steve counts together with the two peers.
        assertEquals("В голосе: 3", a.binding.serverOnline.text.toString())
        herobrine.client.disconnect()
        waitFor("leave shown") { VoiceService.participants == listOf("Alex") && rows(a).size == 1 }
        // Herobrine's renderer goes away when he leaves.
        assertEquals(setOf("Alex"), VoiceService.renderers.keys)
        // A second click asks to leave. That intent goes to the same service with start id 2.
        a.binding.connectBtn.performClick()
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor("left") { "Steve" !in server.inVoice() }
        assertEquals(VoiceService.State.OFF, VoiceService.state)
        assertTrue(VoiceService.renderers.isEmpty() && rows(a).isEmpty())
    }

    @Test
    fun minecraftUpdateSetsVolumeAndEffectAndLocalMuteSilences() {
        peer("Alex")
        val a = connect()
        // An empty change leaves the world as it is, but makes the server send its world state to
        // the room.
        server.updatePlayer("Alex", JSONObject())
        // Alex stands 5.8 blocks away of 15.
        waitFor("near") { heard("Alex") in 0.5..0.7 }
        // There is no effect yet, so 6 kHz gets through.
        assertTrue(heard("Alex", 6000.0) > 0.5)
        server.updatePlayer("Alex", JSONObject("""{"data": {"isUnderWater": true}}"""))
        waitFor("under water") { heard("Alex", 6000.0) < 0.05 }
        server.updatePlayer("Alex", JSONObject("""{"dimension": "minecraft:the_nether"}"""))
        // In another dimension the level is exactly 0.
        waitFor("other dimension") { heard("Alex") == 0.0 }
        // Broadcasting is heard at any distance, without effects.
        server.updatePlayer("Alex", JSONObject(
            """{"dimension": "minecraft:overworld", "location": {"x": 900, "y": 64, "z": 0}, "data": {"isBroadcasting": true}}"""
        ))
        // isUnderWater stays true from the earlier merge, so getting 6 kHz through here shows
        // broadcasting overriding the underwater effect.
        waitFor("broadcast") { heard("Alex", 6000.0) > 0.9 }
        rows(a)[0].getChildAt(1).performClick()
        // The mute control silences Alex completely, and the next click brings him back.
        assertEquals(0.0, heard("Alex"), 0.0)
        rows(a)[0].getChildAt(1).performClick()
        assertTrue(heard("Alex") > 0.5)
    }

    @Test
    fun loudSamplesSendVoiceDetection() {
        connect()
        // array() gives the buffer's backing bytes, 9600 of them for 4800 samples.
        val loud = pcm(tone(440.0)).array()
        // 2 is AudioFormat.ENCODING_PCM_16BIT, here with one channel at 48 kHz.
        service!!.get().detector.onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples(2, 1, 48000, loud))
        waitFor("voice-detection") {
            // The server records voice-detection messages only from a socket that has joined.
            server.voiceDetections.any { it.optString("gamertag") == "Steve" && it.optBoolean("isTalking") }
        }
    }

    @Test
    fun signalingParsesMinecraftUpdateAndIce() {
        val alex = peer("Alex")
        val hero = peer("Herobrine")
        // The server relays these to Alex with "from" set to Herobrine.
        hero.client.sendIce("Alex", "0", 1, "candidate:1 1 udp 1 127.0.0.1 5000 typ host")
        hero.client.sendIce("Alex", null, 0, "candidate:2")
        waitFor("ice") { alex.got.count { it is List<*> } == 2 }
        assertEquals(
            listOf(listOf("Herobrine", "0", 1, "candidate:1 1 udp 1 127.0.0.1 5000 typ host"), listOf("Herobrine", null, 0, "candidate:2")),
            alex.got.filterIsInstance<List<*>>()
        )
        server.setMaxDistance(20.0)
        server.updatePlayer("Herobrine", JSONObject("""{"data": {"isBuried": true, "micVolume": 0.5, "voiceRadius": 8}}"""))
        // setMaxDistance already sent an update, so the wait is for the one showing a buried
        // player.
        waitFor("update") { alex.got.any { it is Pair<*, *> && (it.first as List<*>).any { p -> (p as MinecraftPlayer).isBuried } } }
        val (players, max) = alex.got.last() as Pair<*, *>
        assertEquals(20.0, max)
        val h = (players as List<*>).filterIsInstance<MinecraftPlayer>().single { it.name == "Herobrine" }
        // The position is not in the change, so it comes from the server's world data and survives
        // the merge.
        assertEquals(listOf(-8.0, 64.0, 6.0, 0.5, 8.0), listOf(h.x, h.y, h.z, h.micVolume, h.voiceRadius))
        assertEquals("minecraft:overworld", h.dimension)
        // A quick reconnect: the left socket's close comes after the new connect and must not end it.
        alex.client.disconnect()
        alex.client.connect("Alex", "code")
        alex.got.clear()
        // The server relays only to sockets in the room, and a candidate sent before the rejoin
        // would be lost, so each check sends it again.
        waitFor("rejoined") { hero.client.sendIce("Alex", null, 0, "again"); listOf("Herobrine", null, 0, "again") in alex.got }
        // No String record means onDisconnected was never called for the old socket.
        assertTrue(alex.client.isOpen && alex.got.none { it is String })
    }
}
