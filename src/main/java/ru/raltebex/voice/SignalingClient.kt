/*
 * Keeps one WebSocket to the signaling server, sends JSON messages keyed by "type" and turns
 * incoming ones into Listener calls. After connect, the socket's onOpen sends a join with the nick
 * and then calls onConnected. From then on, each message passes through handle, which dispatches
 * on its type; parseMinecraft builds the player list for minecraft-update. The outgoing helpers
 * stamp the gamertag saved by connect into "from" or "gamertag". All of them go through send and
 * do nothing once disconnect has cleared the socket.
 */
package ru.raltebex.voice

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * WebSocket-клиент к сигнальному серверу голосового чата:
 * join → offer/answer → ice-candidate → participants-list/join/leave.
 */
class SignalingClient(private val serverBase: String = "https://game.example", private val listener: Listener) {

    /**
     * onDisconnected fires from a socket close, from a socket failure and from a "server-shutdown"
     * message.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onParticipants(list: List<String>)
        fun onPeerJoined(gamertag: String)
        fun onPeerLeft(gamertag: String)
        fun onOffer(from: String, sdp: String)
        fun onAnswer(from: String, sdp: String)
        fun onIceCandidate(from: String, sdpMid: String?, sdpMLineIndex: Int, candidate: String)
        fun onMinecraftUpdate(players: List<MinecraftPlayer>, maxDistance: Double)
        fun onError(message: String)
    }

    companion object {
        private const val TAG = "RushSignaling"
        /**
         * Used as OkHttp's ping interval, so pings go out every 25 seconds without calls to
         * sendHeartbeat; an unanswered ping ends the socket in onFailure.
         */
        private const val HEARTBEAT_SECONDS = 25L
    }

    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * A read timeout of 0 means no timeout, so a silent but live socket is only watched by the
     * pings.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // сокет долгоживущий
        .pingInterval(HEARTBEAT_SECONDS, TimeUnit.SECONDS)
        .build()

    private var socket: WebSocket? = null
    /** The last connect's listener: callbacks of an earlier socket are dropped, so its late close can't end a new one. */
    @Volatile private var current: WebSocketListener? = null
    /**
     * Empty until the first connect; every outgoing offer, answer, ice and voice message carries
     * it.
     */
    private var gamertag: String = ""
    /**
     * Set true only in onOpen of the current listener; close, failure and disconnect reset it.
     */
    @Volatile var isOpen = false
        private set

    /**
     * An empty or null authToken leaves the authToken key out of the join message.
     */
    fun connect(nick: String, authToken: String?) {
        gamertag = nick
        val request = Request.Builder().url(Protocol.wsUrl(serverBase)).build()
        // The also block runs on the listener before newWebSocket receives it, so current already
        // points at it when onOpen fires.
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (this !== current) return
                isOpen = true
                Log.i(TAG, "Соединение открыто, представляюсь как $nick")
                // The join is queued before onConnected, so anything the listener sends from that
                // callback follows the join.
                send(JSONObject().apply {
                    put("type", "join")
                    put("gamertag", nick)
                    if (!authToken.isNullOrEmpty()) put("authToken", authToken)
                })
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (this !== current) return
                // The try also wraps the listener calls made inside handle, so an exception from a
                // callback is logged as an unreadable message and dropped.
                try { handle(JSONObject(text)) } catch (e: Exception) {
                    Log.w(TAG, "Не разобрал сообщение: $text", e)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this !== current) return
                isOpen = false
                Log.i(TAG, "Закрыто: $code $reason")
                // An empty close reason becomes the code text, e.g. code 1000 with no reason gives
                // "код 1000".
                listener.onDisconnected(reason.ifEmpty { "код $code" })
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (this !== current) return
                isOpen = false
                Log.w(TAG, "Обрыв связи", t)
                listener.onDisconnected(t.message ?: "обрыв связи")
            }
        }.also { current = it })
    }

    /**
     * Sends leave while the socket is still set, then closes with 1000, the normal-closure code.
     */
    fun disconnect() {
        try {
            send(JSONObject().put("type", "leave").put("gamertag", gamertag))
        } catch (_: Exception) {}
        socket?.close(1000, "Пользователь вышел")
        // After this, every send is a no-op. A late onClosed or onFailure may still report a
        // disconnect, until the next connect.
        socket = null
        isOpen = false
    }

    /**
     * Each message is the object's toString.
     */
    private fun send(o: JSONObject) { socket?.send(o.toString()) }

    /**
     * The SDP is nested as {"type":"offer","sdp":...}; sendAnswer uses the same shape under
     * "answer".
     */
    fun sendOffer(to: String, sdp: String) = send(JSONObject().apply {
        put("type", "offer"); put("to", to); put("from", gamertag)
        put("offer", JSONObject().put("type", "offer").put("sdp", sdp))
    })

    fun sendAnswer(to: String, sdp: String) = send(JSONObject().apply {
        put("type", "answer"); put("to", to); put("from", gamertag)
        put("answer", JSONObject().put("type", "answer").put("sdp", sdp))
    })

    fun sendIce(to: String, sdpMid: String?, index: Int, candidate: String) = send(JSONObject().apply {
        put("type", "ice-candidate"); put("to", to); put("from", gamertag)
        put("candidate", JSONObject().apply {
            put("candidate", candidate)
            // org.json drops a key whose value is put as null, so a null sdpMid is sent as no key;
            // handle maps a missing or empty sdpMid back to null.
            put("sdpMid", sdpMid)
            put("sdpMLineIndex", index)
        })
    })

    fun sendVoiceDetection(isTalking: Boolean, volumeDb: Double) = send(JSONObject().apply {
        put("type", "voice-detection"); put("gamertag", gamertag)
        put("isTalking", isTalking); put("volume", volumeDb)
    })

    /**
     * Carries only the type, with no gamertag.
     */
    fun sendHeartbeat() = send(JSONObject().put("type", "heartbeat"))

    // region Входящие сообщения

    private fun handle(o: JSONObject) {
        // A missing or unknown type yields "" or an unmatched value, and the message is ignored.
        when (o.optString("type")) {
            "participants-list" -> {
                // A missing list still reports an empty participants list. Empty entries are
                // dropped, e.g. ["a",""] gives ["a"].
                val arr = o.optJSONArray("list") ?: JSONArray()
                val list = (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
                listener.onParticipants(list)
            }
            "join" -> o.optString("gamertag").takeIf { it.isNotEmpty() }?.let { listener.onPeerJoined(it) }
            "leave" -> o.optString("gamertag").takeIf { it.isNotEmpty() }?.let { listener.onPeerLeft(it) }
            "offer" -> listener.onOffer(o.optString("from"), o.optJSONObject("offer")?.optString("sdp") ?: "")
            "answer" -> listener.onAnswer(o.optString("from"), o.optJSONObject("answer")?.optString("sdp") ?: "")
            "ice-candidate" -> {
                // An ice message without a candidate object is ignored; a missing sdpMLineIndex
                // becomes 0.
                val c = o.optJSONObject("candidate") ?: return
                listener.onIceCandidate(
                    o.optString("from"),
                    c.optString("sdpMid").takeIf { it.isNotEmpty() },
                    c.optInt("sdpMLineIndex", 0),
                    c.optString("candidate")
                )
            }
            "minecraft-update" -> parseMinecraft(o)
            "server-shutdown" -> listener.onDisconnected("сервер перезапускается")
            "error" -> listener.onError(o.optString("message", "Ошибка сервера"))
        }
    }

    /**
     * Without data or players no update is reported at all. Entries that are not objects, or that
     * lack location, are skipped. A missing data object gives false flags, voiceRadius 0.0 and
     * micVolume 1.0.
     */
    private fun parseMinecraft(o: JSONObject) {
        val data = o.optJSONObject("data") ?: return
        // Falls back to 15.0 whether config or its maxDistance is absent.
        val maxDist = data.optJSONObject("config")?.optDouble("maxDistance", 15.0) ?: 15.0
        val arr = data.optJSONArray("players") ?: return
        val players = ArrayList<MinecraftPlayer>(arr.length())
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            val loc = p.optJSONObject("location") ?: continue
            val d = p.optJSONObject("data") ?: JSONObject()
            players.add(
                MinecraftPlayer(
                    name = p.optString("name"),
                    dimension = p.optString("dimension"),
                    x = loc.optDouble("x", 0.0), y = loc.optDouble("y", 0.0), z = loc.optDouble("z", 0.0),
                    isMuted = d.optBoolean("isMuted"),
                    isDeafened = d.optBoolean("isDeafened"),
                    isTalking = d.optBoolean("isTalking"),
                    voiceRadius = d.optDouble("voiceRadius", 0.0),
                    isBroadcasting = d.optBoolean("isBroadcasting"),
                    micVolume = d.optDouble("micVolume", 1.0),
                    isUnderWater = d.optBoolean("isUnderWater"),
                    isInCave = d.optBoolean("isInCave"),
                    isInMountain = d.optBoolean("isInMountain"),
                    isBuried = d.optBoolean("isBuried")
                )
            )
        }
        // Called even when every entry was skipped, with an empty list.
        listener.onMinecraftUpdate(players, maxDist)
    }

    // endregion
}
