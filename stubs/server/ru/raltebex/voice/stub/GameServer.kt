/*
 * A stand-in for the game server, for tests and the start only; it is not the real server.
 * On 127.0.0.1, built on okhttp's MockWebServer, it serves ShopApi's /shop/... routes, the catalog's
 * placeholder images, a plain /pay/<id> page and SignalingClient's WebSocket at the same base.
 * Every answer is computed from its input and its data file gameserver.json (catalog, promo codes,
 * known players, world state): orders are priced from the catalog and checked item by item,
 * favourites, gifts, owned goods and the feed come from the orders, minecraft-update from the world
 * state. Payment is a billing stand-in: an order stays pending until a test calls markPaid; the
 * pay page never pays. It can't see the game, where a code gets linked to a nick, so it takes any
 * non-empty token and refuses a signed-in request without one; the world changes only by a test's
 * call (updatePlayer, setMaxDistance).
 */
package ru.raltebex.voice.stub

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.time.Instant
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.roundToLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

class GameServer {
    private class Refused(val code: String, val status: Int = 400, val item: Int? = null) : Exception(code)

    private val lock = Any()
    private val data = JSONObject(GameServer::class.java.classLoader!!.getResource("gameserver.json")!!.readText())
    private val products = data.getJSONArray("products").objects().associateBy { it.getString("id") }
    private val world = data.getJSONObject("world")
    private var maxDistance = data.getDouble("maxDistance")
    private val dealEndsAt = System.currentTimeMillis() + data.getJSONObject("deal").getLong("hours") * 3_600_000
    private val server = MockWebServer()
    private val room = LinkedHashMap<String, WebSocket>()  // nick -> socket, in voice now
    private val joined = LinkedHashSet<String>()
    private val favs = HashMap<String, LinkedHashMap<String, JSONObject>>()  // lowercase nick -> product -> {notify, price}
    private val orderList = ArrayList<JSONObject>()
    private val detections = ArrayList<JSONObject>()

    lateinit var base: String
        private set
    val voiceDetections: List<JSONObject> get() = synchronized(lock) { detections.toList() }
    val orders: List<JSONObject> get() = synchronized(lock) { orderList.toList() }
    fun inVoice(): List<String> = synchronized(lock) { room.keys.toList() }

    init {
        for (n in world.keys()) world.getJSONObject(n).put("data", JSONObject(DEFAULTS).merge(world.getJSONObject(n).optJSONObject("data")))
    }

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Upgrade").equals("websocket", true)) MockResponse().withWebSocketUpgrade(Peer())
                else synchronized(lock) {
                    try { http(request) } catch (e: Refused) { fail(e.code, e.status, e.item) } catch (e: Exception) {
                        e.printStackTrace(); fail("server_error", 500)
                    }
                }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}"
        return base
    }

    /** Also ends the open sockets: the clients see a failure. */
    fun shutdown() = server.shutdown()

    /** The billing stand-in: only a test's own call pays an order. */
    fun markPaid(orderId: String): Unit = synchronized(lock) {
        val o = orderList.find { it.getString("id") == orderId } ?: throw IllegalArgumentException(orderId)
        o.put("status", "paid").put("paidAt", System.currentTimeMillis())
    }

    fun setPrice(productId: String, variantId: String?, price: Double): Unit = synchronized(lock) {
        val p = products.getValue(productId)
        (if (variantId == null) p else p.getJSONArray("variants").objects().first { it.getString("id") == variantId }).put("price", price)
    }

    fun updatePlayer(name: String, change: JSONObject): Unit = synchronized(lock) {
        val key = world.keys().asSequence().find { it.equals(name, true) } ?: name.also {
            world.put(it, JSONObject().put("dimension", "minecraft:overworld")
                .put("location", JSONObject().put("x", 0.0).put("y", 64.0).put("z", 0.0)).put("data", JSONObject(DEFAULTS)))
        }
        world.getJSONObject(key).merge(change)
        sendWorld()
    }

    fun setMaxDistance(d: Double): Unit = synchronized(lock) { maxDistance = d; sendWorld() }

    // region HTTP

    private fun http(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val seg = url.pathSegments
        when (seg[0]) {
            "img" -> return image(r, seg.getOrElse(1) { "" }.removeSuffix(".png"))
            "pay" -> return payPage(seg.getOrElse(1) { "" })
        }
        when (url.encodedPath) {
            "/shop/catalog" -> return ok(catalog())
            "/shop/feed" -> return ok(JSONObject().put("items", JSONArray(paidItems().sortedByDescending { it.first.getLong("paidAt") }
                .take(20).map { (o, i) -> JSONObject().put("nick", o.getString("nick")).put("title", i.getString("title"))
                    .put("gift", i.has("gift")).put("to", i.opt("gift")) })))
        }
        val nick = r.getHeader("X-Gamertag")?.trim().orEmpty()
        if (nick.isEmpty() || r.getHeader("X-Auth-Token").isNullOrEmpty()) throw Refused("auth_required", 401)
        val body = if (r.method == "POST") JSONObject(r.body.readUtf8().ifBlank { "{}" }) else JSONObject()
        return ok(when {
            url.encodedPath == "/shop/my" -> my(nick)
            url.encodedPath == "/shop/favorites" -> {
                if (r.method == "POST") setFavorite(nick, body)
                favorites(nick)
            }
            url.encodedPath == "/shop/players/check" -> check(url.queryParameter("nick").orEmpty().trim())
            url.encodedPath == "/shop/gifts" -> JSONObject().put("items", JSONArray(paidItems().filter { (_, i) -> i.optString("gift").equals(nick, true) }
                .map { (o, i) -> JSONObject().put("id", "${o.getString("id")}-${i.getInt("index")}").put("from", o.getString("nick"))
                    .put("productId", i.getString("productId")).put("title", i.getString("title")).put("days", i.opt("days")) }))
            url.encodedPath == "/shop/promo/check" -> {
                val total = priced(nick, body.optJSONArray("items")).sumOf { it.getDouble("price") }
                val (code, discount) = promo(body.optString("promoCode"), total)
                JSONObject().put("total", round(total - discount)).put("discount", discount).put("promoCode", code)
            }
            url.encodedPath == "/shop/orders" && r.method == "POST" -> createOrder(nick, body)
            seg.size == 3 && seg[1] == "orders" -> {
                val o = orderList.find { it.getString("id") == seg[2] && it.getString("nick").equals(nick, true) }
                    ?: throw Refused("order_not_found", 404)
                val items = o.getJSONArray("items").objects()
                JSONObject().put("id", o.getString("id")).put("productId", items[0].getString("productId"))
                    .put("status", o.getString("status")).put("expiresAt", expiry(o, items[0])?.let(::iso))
                    .put("items", JSONArray(items.map { JSONObject().put("productId", it.getString("productId"))
                        .put("gift", it.has("gift")).put("recipient", it.opt("gift")) }))
            }
            else -> throw Refused("not_found", 404)
        })
    }

    private fun catalog(): JSONObject = JSONObject().put("paymentsEnabled", data.getBoolean("paymentsEnabled"))
        .put("products", JSONArray(products.values.map { p ->
            JSONObject(p.toString()).put("price", priceNow(p)).put("image", "$base/img/${p.getString("id")}.png")
                .put("sold", paidItems().count { it.second.getString("productId") == p.getString("id") })
        }))
        .put("socials", data.getJSONArray("socials"))
        .put("deal", JSONObject().put("productId", data.getJSONObject("deal").getString("productId")).put("endsAt", iso(dealEndsAt)))

    private fun my(nick: String): JSONObject {
        val owned = owned(nick)
        return JSONObject().put("owned", JSONArray(owned.keys))
            .put("items", JSONObject().apply { owned.forEach { (id, end) -> put(id, JSONObject().put("expiresAt", end?.let(::iso))) } })
            .put("orders", JSONArray(orderList.filter { it.getString("nick").equals(nick, true) }.reversed().map { o ->
                JSONObject().put("id", o.getString("id")).put("status", o.getString("status")).put("amount", o.getDouble("amount"))
                    .put("createdAt", iso(o.getLong("createdAt"))).put("paidAt", o.optLong("paidAt").takeIf { it > 0 }?.let(::iso))
                    .put("items", JSONArray(o.getJSONArray("items").objects().map {
                        JSONObject().put("title", it.getString("title")).put("amount", it.getDouble("price"))
                            .put("gift", it.has("gift")).put("recipient", it.opt("gift"))
                    }))
            }))
    }

    /** Owned goods (not consumables such as coins) from paid orders, with the end of their days. */
    private fun owned(nick: String): Map<String, Long?> {
        val now = System.currentTimeMillis()
        val owned = LinkedHashMap<String, Long?>()
        for ((o, i) in paidItems()) {
            val id = i.getString("productId")
            if (!(i.optString("gift").ifEmpty { o.getString("nick") }).equals(nick, true) || products[id]?.has("customAmount") != false) continue
            // Days bought while still owned add to the end.
            owned[id] = if (i.has("days")) maxOf(owned[id] ?: 0, o.getLong("paidAt")) + i.getLong("days") * DAY else null
        }
        return owned.filterValues { it == null || it > now }
    }

    private fun favorites(nick: String) = JSONObject().put("items", JSONArray(favs[nick.lowercase()].orEmpty().mapNotNull { (id, f) ->
        val now = products[id]?.let(::priceNow) ?: return@mapNotNull null
        JSONObject().put("productId", id).put("notify", f.getBoolean("notify")).put("dropped", maxOf(0.0, round(f.getDouble("price") - now)))
    }))

    private fun setFavorite(nick: String, body: JSONObject) {
        val id = body.optString("productId")
        val p = products[id] ?: throw Refused("unknown_product")
        val mine = favs.getOrPut(nick.lowercase()) { LinkedHashMap() }
        if (!body.optBoolean("on", true)) { mine.remove(id); return }
        val f = mine.getOrPut(id) { JSONObject().put("price", priceNow(p)).put("notify", true) }
        if (body.has("notify")) f.put("notify", body.getBoolean("notify"))
    }

    private fun check(friend: String): JSONObject {
        val name = (data.getJSONArray("players").strings() + joined).find { it.equals(friend, true) }
        return JSONObject().put("found", name != null).put("name", name)
            .put("online", room.keys.any { it.equals(friend, true) })
            .put("reason", if (name == null) "Игрок с таким ником не заходил на сервер" else null)
    }

    /** The items priced from the catalog now, checked one by one; an error names its item. */
    private fun priced(nick: String, items: JSONArray?): List<JSONObject> {
        if (items == null || items.length() == 0) throw Refused("empty_cart")
        return items.objects().mapIndexed { index, it ->
            fun no(code: String): Nothing = throw Refused(code, 400, index)
            val p = products[it.optString("productId")] ?: no("unknown_product")
            val variants = p.optJSONArray("variants").objects()
            val v = if (variants.isEmpty()) null else variants.find { v -> v.getString("id") == it.optString("variantId") } ?: no("unknown_variant")
            val custom = p.optJSONObject("customAmount")
            val n = it.optInt("amount", -1)
            if (custom != null && n !in custom.getInt("min")..custom.getInt("max")) no("amount_out_of_range")
            val gift = it.optString("gift").trim().takeIf { g -> g.isNotEmpty() }?.let { g ->
                if (!p.optBoolean("giftable", true)) no("not_giftable")
                check(g).optString("name").ifEmpty { no("unknown_recipient") }
            }
            if (p.optBoolean("oncePerPlayer", true) && p.getString("id") in owned(gift ?: nick)) no("already_owned")
            JSONObject().put("index", index).put("productId", p.getString("id")).put("variantId", v?.getString("id"))
                .put("amount", if (custom != null) n else null).put("gift", gift).put("days", v?.opt("days"))
                .put("title", p.getString("title") + (v?.let { " — " + it.getString("title") } ?: if (custom != null) " × $n" else ""))
                .put("price", round(v?.getDouble("price") ?: (p.getDouble("price") * (if (custom != null) n else 1))))
        }
    }

    private fun promo(code: String?, total: Double): Pair<String?, Double> {
        if (code.isNullOrBlank()) return null to 0.0
        val table = data.getJSONObject("promo")
        val key = table.keys().asSequence().find { it.equals(code.trim(), true) } ?: throw Refused("unknown_promo")
        return key to round(total * table.getDouble(key) / 100)
    }

    private fun createOrder(nick: String, body: JSONObject): JSONObject {
        if (!data.getBoolean("paymentsEnabled")) throw Refused("payments_disabled")
        val items = priced(nick, body.optJSONArray("items"))
        val email = body.optString("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refused("bad_email")
        val total = items.sumOf { it.getDouble("price") }
        val (code, discount) = promo(body.optString("promoCode"), total)
        val id = "ord${orderList.size + 1}"
        val amount = round(total - discount)
        orderList.add(JSONObject().put("id", id).put("nick", nick).put("items", JSONArray(items)).put("amount", amount)
            .put("status", "pending").put("email", email).put("promoCode", code).put("createdAt", System.currentTimeMillis()))
        return JSONObject().put("orderId", id).put("confirmationUrl", "$base/pay/$id").put("amount", amount)
    }

    private fun image(r: RecordedRequest, id: String): MockResponse {
        val color = products[id]?.optString("color")?.removePrefix("#")?.toIntOrNull(16) ?: throw Refused("not_found", 404)
        val tag = "\"$id-$color\""
        if (r.getHeader("If-None-Match") == tag) return MockResponse().setResponseCode(304).setHeader("ETag", tag)
        return MockResponse().setHeader("Content-Type", "image/png").setHeader("ETag", tag).setHeader("Cache-Control", "no-cache")
            .setBody(okio.Buffer().write(png(color)))
    }

    private fun payPage(id: String): MockResponse {
        val o = orderList.find { it.getString("id") == id }
        val text = if (o == null) "Заказ не найден." else if (o.getString("status") == "paid") "Заказ $id оплачен."
            else "Заказ $id на ${o.getDouble("amount")} ₽ ждёт оплаты. Это страница заглушки сервера: здесь оплатить нельзя."
        return MockResponse().setResponseCode(if (o == null) 404 else 200).setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<!doctype html><html><body><h1>Оплата</h1><p>$text</p></body></html>")
    }

    // endregion

    // region WebSocket

    private inner class Peer : WebSocketListener() {
        var nick: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
            when (m.optString("type")) {
                "join" -> join(webSocket, m)
                "leave" -> leave(webSocket)
                "offer", "answer", "ice-candidate" -> nick?.let { room[m.optString("to")]?.send(m.put("from", it).toString()) }
                "voice-detection" -> if (nick != null) detections.add(m)
                // "heartbeat" only keeps the socket in use.
            }
        }

        // Answering the client's close lets shutdown() finish.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(lock) { leave(webSocket) }

        private fun join(webSocket: WebSocket, m: JSONObject) {
            val name = m.optString("gamertag").trim()
            if (name.isEmpty() || m.optString("authToken").isEmpty()) {
                webSocket.send(JSONObject().put("type", "error").put("message", "Нужен ник и код привязки").toString())
                return
            }
            leave(webSocket)
            // The same nick from a new socket replaces the old one.
            room.remove(name)?.close(1000, "Вход с другого устройства")
            nick = name
            joined.add(name)
            webSocket.send(JSONObject().put("type", "participants-list").put("list", JSONArray(room.keys)).toString())
            room.values.forEach { it.send(JSONObject().put("type", "join").put("gamertag", name).toString()) }
            room[name] = webSocket
            sendWorld()
        }

        private fun leave(webSocket: WebSocket) {
            val name = nick ?: return
            nick = null
            if (room[name] !== webSocket) return
            room.remove(name)
            room.values.forEach { it.send(JSONObject().put("type", "leave").put("gamertag", name).toString()) }
            sendWorld()
        }
    }

    /** minecraft-update to everyone in voice: the players in voice that the world state has. */
    private fun sendWorld() {
        val players = room.keys.mapNotNull { n ->
            world.keys().asSequence().find { it.equals(n, true) }?.let { JSONObject(world.getJSONObject(it).toString()).put("name", n) }
        }
        val msg = JSONObject().put("type", "minecraft-update").put("data", JSONObject()
            .put("config", JSONObject().put("maxDistance", maxDistance)).put("players", JSONArray(players))).toString()
        room.values.forEach { it.send(msg) }
    }

    // endregion

    private fun paidItems(): List<Pair<JSONObject, JSONObject>> =
        orderList.filter { it.getString("status") == "paid" }.flatMap { o -> o.getJSONArray("items").objects().map { o to it } }

    private fun priceNow(p: JSONObject): Double =
        p.optJSONArray("variants").objects().minOfOrNull { it.getDouble("price") } ?: p.getDouble("price")

    private fun expiry(o: JSONObject, item: JSONObject): Long? =
        if (o.has("paidAt") && item.has("days")) o.getLong("paidAt") + item.getLong("days") * DAY else null

    private fun ok(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    private fun fail(code: String, status: Int, item: Int? = null) =
        ok(JSONObject().put("error", code).put("item", item)).setResponseCode(status)

    private companion object {
        const val DAY = 86_400_000L
        const val DEFAULTS = """{"isMuted":false,"isDeafened":false,"isTalking":false,"voiceRadius":0.0,"isBroadcasting":false,
            "micVolume":1.0,"isUnderWater":false,"isInCave":false,"isInMountain":false,"isBuried":false}"""

        fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
        fun round(v: Double) = (v * 100).roundToLong() / 100.0
        fun JSONArray?.objects(): List<JSONObject> = List(this?.length() ?: 0) { this!!.getJSONObject(it) }
        fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

        /** Merges [change] into this, one level deeper for nested objects ("location", "data"). */
        fun JSONObject.merge(change: JSONObject?): JSONObject = apply {
            for (k in change?.keys() ?: return@apply) {
                val v = change.get(k)
                if (v is JSONObject && optJSONObject(k) != null) getJSONObject(k).merge(v) else put(k, v)
            }
        }

        /** A plain solid-colour 16x16 PNG. */
        fun png(rgb: Int): ByteArray {
            val raw = ByteArrayOutputStream()
            DeflaterOutputStream(raw).use { z -> repeat(16) { z.write(0); repeat(16) { z.write(rgb shr 16); z.write(rgb shr 8); z.write(rgb) } } }
            val out = ByteArrayOutputStream()
            val d = DataOutputStream(out)
            d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                val crc = CRC32().apply { update(type.toByteArray()); update(body) }
                d.writeInt(body.size); d.write(type.toByteArray()); d.write(body); d.writeInt(crc.value.toInt())
            }
            chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(16); writeInt(16); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
            chunk("IDAT", raw.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

/** Marks the app debuggable and points it (prefs "raltebex" debugServerBase) at the server. */
fun hostApp(server: GameServer) {
    val app = RuntimeEnvironment.getApplication()
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    app.getSharedPreferences("raltebex", Context.MODE_PRIVATE).edit().putString("debugServerBase", server.base).commit()
}
