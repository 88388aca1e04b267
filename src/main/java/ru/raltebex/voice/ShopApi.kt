/*
 * Talks to the shop server over HTTP and turns its JSON replies into immutable data classes:
 * catalog, per-player purchases, purchase feed, favorites, gifts, promo pricing and orders. Every
 * JSON call goes through get or post into run, which throws ShopError on a non-2xx status and
 * otherwise returns the parsed object. GET calls given a saveAs name also write the reply to disk.
 * The matching saved* methods read it back through the same parser, at most one day old, so a copy
 * can be shown without the network. Cover images use a second OkHttp client that shares one
 * process-wide HTTP disk cache.
 */
package ru.raltebex.voice

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Клиент роутов /shop/* сервера.
class ShopApi(
    private val base: String = "https://shop.example",
    // Папка для сохранённых ответов и диск-кэша обложек; null — только сеть.
    cacheDir: File? = null,
) {
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Shared by all JSON calls; the images client is derived from it with newBuilder, so it keeps
     * these timeouts.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    // Картинки идут отдельным клиентом с диск-кэшем HTTP.
    private val images =
        if (cacheDir != null) http.newBuilder().cache(imageCache(cacheDir)).build() else http
    // Сохранённые ответы пишутся и читаются только для сервера по умолчанию.
    private val saved = cacheDir?.let { File(it, "shop") }
        ?.takeIf { base == "https://shop.example" }

    /**
     * After parseCatalog, paymentsEnabled is false when the server omits it, and socials is never
     * empty because DEFAULT_SOCIALS fills in.
     */
    data class Catalog(
        val paymentsEnabled: Boolean,
        val products: List<Product>,
        val socials: List<Social>,
        val deal: Deal?,
    ) {
        /**
         * Linear search that returns the first product with this id, or null when none matches.
         */
        fun product(id: String): Product? = products.find { it.id == id }
    }

    data class Product(
        val id: String,
        val title: String,
        val subtitle: String,
        val description: String,
        val price: Double,
        // null = скидки нет.
        val oldPrice: Double?,
        val badges: List<Badge>,
        // Когда кончается скидка.
        val saleEndsAt: Long?,
        val image: String?,
        val oncePerPlayer: Boolean,
        val giftable: Boolean,
        val variants: List<Variant>,
        val customAmount: CustomAmount?,
        val bundle: List<String>,
        val also: List<String>,
        // Число продаж; null, если сервер его не прислал или оно не больше нуля.
        val sold: Int?,
    ) {
        /**
         * needsChoice and isBundle are computed from the lists on each access, so they stay
         * consistent after copy().
         */
        val needsChoice: Boolean get() = variants.isNotEmpty() || customAmount != null
        val isBundle: Boolean get() = bundle.isNotEmpty()
    }

    data class Badge(val kind: String, val text: String)

    // Акция на один товар; endsAt — время её окончания.
    data class Deal(val productId: String, val endsAt: Long?)
    data class Variant(
        val id: String,
        val title: String,
        val days: Int?,
        val price: Double,
        // null = без скидки.
        val oldPrice: Double?,
        val badge: String?,
    )
    /**
     * Built by parseCatalog with min defaulting to 1, max to 15000 and default to min, so
     * {"min":5} yields min 5, max 15000, default 5 and no presets.
     */
    data class CustomAmount(val min: Int, val max: Int, val presets: List<Int>, val default: Int)
    data class Social(val id: String, val title: String, val subtitle: String, val url: String)

    data class My(
        // id товара -> время истечения (null, если срок не указан).
        val owned: Map<String, Long?>,
        // Ники получателей подарков из истории заказов, без повторов, не больше шести.
        val recentRecipients: List<String>,
        // История заказов.
        val orders: List<HistoryOrder>,
    )
    data class HistoryOrder(
        val id: String,
        val status: String,
        val amount: Double,
        val createdAt: Long?,
        val paidAt: Long?,
        val items: List<HistoryItem>,
    )
    data class HistoryItem(val title: String, val amount: Double, val gift: Boolean, val recipient: String?)

    // Лента покупок. Для подарка to = получатель.
    data class FeedItem(val nick: String, val title: String, val to: String?)

    data class Gift(val id: String, val from: String, val productId: String, val title: String, val days: Int?)
    data class Price(val total: Double, val discount: Double, val promoCode: String?)
    data class Created(val orderId: String, val url: String, val amount: Double)
    data class Order(val id: String, val productId: String, val status: String, val expiresAt: Long?, val items: List<OrderItem>)
    data class OrderItem(val productId: String, val gift: Boolean, val recipient: String?)
    data class CartItem(val productId: String, val variantId: String?, val amount: Int?, val gift: String?)
    data class Favorite(val productId: String, val notify: Boolean, val dropped: Double)
    data class PlayerCheck(val found: Boolean, val name: String?, val online: Boolean, val reason: String?)

    /**
     * code is the server's "error" field, or "http_<status>" when that is missing or the body is
     * not JSON; for example, a bare 502 gives "http_502". item is set only when the error body has
     * a non-null "item".
     */
    class ShopError(val code: String, val http: Int, val item: Int? = null) : Exception(code)

    /**
     * Successful replies are also saved as "catalog" for savedCatalog.
     */
    fun catalog(): Catalog = parseCatalog(get("/shop/catalog", saveAs = "catalog"))

    // Сохранённый каталог; null, если его нет или акция либо скидка в нём уже кончилась.
    fun savedCatalog(): Catalog? {
        // load gives null for a missing, unreadable or more than one day old file.
        val j = load("catalog") ?: return null
        val c = runCatching { parseCatalog(j) }.getOrNull() ?: return null
        val now = System.currentTimeMillis()
        // The whole saved copy is rejected once the deal or any product sale has ended, so expired
        // prices and timers are never shown from disk.
        if (c.deal?.endsAt?.let { it <= now } == true) return null
        if (c.products.any { p -> p.saleEndsAt?.let { it <= now } == true }) return null
        return c
    }

    private fun parseCatalog(o: JSONObject): Catalog {
        // Badges come from the "badges" array, dropping entries without text and defaulting kind
        // to "hit"; only when that yields nothing is the single "badge" string used, with kind
        // "new".
        val products = o.optJSONArray("products").objects().map { p ->
            val badges = p.optJSONArray("badges").objects()
                .mapNotNull { b -> b.optStringOrNull("text")?.let { Badge(b.optString("kind", "hit"), it) } }
                .ifEmpty { listOfNotNull(p.optStringOrNull("badge")?.let { Badge("new", it) }) }
            // getString("id") throws on a variant without an id, which fails the whole catalog
            // parse; optInt turns a non-numeric days into 0, while an absent or null days stays
            // null.
            val variants = p.optJSONArray("variants").objects().map { v ->
                Variant(
                    id = v.getString("id"),
                    title = v.optString("title"),
                    days = if (v.isNull("days")) null else v.optInt("days"),
                    price = v.optDouble("price"),
                    oldPrice = v.optDoubleOrNull("oldPrice"),
                    badge = v.optStringOrNull("badge"),
                )
            }
            // Presets are read with getInt, so one non-integer preset throws and fails the whole
            // parse.
            val custom = p.optJSONObject("customAmount")?.let { c ->
                val preset = c.optJSONArray("presets")
                CustomAmount(
                    min = c.optInt("min", 1), max = c.optInt("max", 15000),
                    presets = List(preset?.length() ?: 0) { i -> preset!!.getInt(i) },
                    default = c.optInt("default", c.optInt("min", 1)),
                )
            }
            // The product id is required via getString; oncePerPlayer and giftable default to
            // true; saleEndsAt is null when the string is absent, blank or matches neither time
            // pattern.
            Product(
                id = p.getString("id"),
                title = p.optString("title"),
                subtitle = p.optString("subtitle"),
                description = p.optString("description"),
                price = p.optDouble("price"),
                oldPrice = p.optDoubleOrNull("oldPrice"),
                badges = badges,
                saleEndsAt = p.optStringOrNull("saleEndsAt")?.parseTime(),
                image = p.optStringOrNull("image"),
                oncePerPlayer = p.optBoolean("oncePerPlayer", true),
                giftable = p.optBoolean("giftable", true),
                variants = variants,
                customAmount = custom,
                bundle = p.optJSONArray("bundle").strings(),
                also = p.optJSONArray("also").strings(),
                sold = if (p.isNull("sold")) null else p.optInt("sold").takeIf { it > 0 },
            )
        }
        val socials = o.optJSONArray("socials").objects().map { s ->
            Social(s.optString("id"), s.optString("title"), s.optString("subtitle"), s.optString("url"))
        }.filter { it.url.startsWith("https://") }
        // Купон может ссылаться только на товар, который есть в каталоге.
        val deal = o.optJSONObject("deal")
            ?.let { d -> d.optStringOrNull("productId")?.let { Deal(it, d.optStringOrNull("endsAt")?.parseTime()) } }
            ?.takeIf { d -> products.any { it.id == d.productId } }
        return Catalog(o.optBoolean("paymentsEnabled"), products, socials.ifEmpty { DEFAULT_SOCIALS }, deal)
    }

    /**
     * Saved under a per-nick file name, so several players on one device keep separate copies; for
     * example, nick "Ab" is stored as "my_6162".
     */
    fun my(nick: String, token: String): My = parseMy(get("/shop/my", nick, token, saveAs = "my_${nick.key()}"))

    // Сохранённый ответ /shop/my для ника.
    fun savedMy(nick: String): My? = load("my_${nick.key()}")?.let { runCatching { parseMy(it) }.getOrNull() }

    private fun parseMy(o: JSONObject): My {
        val items = o.optJSONObject("items")
        // Each id in owned maps to items[id].expiresAt parsed as a time, or to null when items has
        // no entry or no readable time for it; repeated ids collapse into one key.
        val owned = buildMap {
            val arr = o.optJSONArray("owned")
            for (i in 0 until (arr?.length() ?: 0)) {
                val id = arr!!.getString(i)
                val item = items?.optJSONObject(id)
                put(id, item?.optStringOrNull("expiresAt")?.parseTime())
            }
        }
        // Недавние получатели: ники из позиций-подарков в порядке заказов,
        // без повторов без учёта регистра.
        val orders = o.optJSONArray("orders").objects()
        // The first spelling seen is kept for each name, so "Bob" followed by "bob" keeps "Bob";
        // take(6) caps the list after deduplication.
        val recipients = orders
            .flatMap { it.optJSONArray("items").objects() }
            .filter { it.optBoolean("gift") }
            .mapNotNull { it.optStringOrNull("recipient") }
            .distinctBy { it.lowercase() }
            .take(6)
        // Order and item amounts default to 0.0 when absent.
        return My(owned, recipients, orders.map { ho ->
            HistoryOrder(
                id = ho.optString("id"),
                status = ho.optString("status"),
                amount = ho.optDouble("amount", 0.0),
                createdAt = ho.optStringOrNull("createdAt")?.parseTime(),
                paidAt = ho.optStringOrNull("paidAt")?.parseTime(),
                items = ho.optJSONArray("items").objects().map { hi ->
                    HistoryItem(hi.optString("title"), hi.optDouble("amount", 0.0), hi.optBoolean("gift"),
                        hi.optStringOrNull("recipient"))
                },
            )
        })
    }

    /**
     * The reply is saved whole as "feed", but only its "items" array is parsed.
     */
    fun feed(): List<FeedItem> = parseFeed(get("/shop/feed", saveAs = "feed").optJSONArray("items"))

    fun savedFeed(): List<FeedItem>? = load("feed")?.let { runCatching { parseFeed(it.optJSONArray("items")) }.getOrNull() }

    /**
     * A missing items array parses to an empty list; to is kept only when gift is true, so a "to"
     * on an ordinary purchase is ignored.
     */
    private fun parseFeed(arr: JSONArray?): List<FeedItem> = arr.objects().map { s ->
        FeedItem(
            nick = s.optString("nick"),
            title = s.optString("title"),
            to = if (s.optBoolean("gift")) s.optStringOrNull("to") else null,
        )
    }

    // Отложенные товары (wishlist).
    fun favorites(nick: String, token: String): List<Favorite> =
        parseFavorites(get("/shop/favorites", nick, token, saveAs = "fav_${nick.key()}"))

    fun savedFavorites(nick: String): List<Favorite>? =
        load("fav_${nick.key()}")?.let { runCatching { parseFavorites(it) }.getOrNull() }

    /**
     * notify defaults to true when absent, and dropped is forced to 0.0 if it comes out NaN.
     */
    private fun parseFavorites(o: JSONObject): List<Favorite> = o.optJSONArray("items").objects().map { f ->
        Favorite(f.optString("productId"), f.optBoolean("notify", true), f.optDouble("dropped", 0.0).nanToZero())
    }

    /**
     * on=false sends the same request with "on": false; notify is left out of the body when null.
     * The reply is not used, but a non-2xx status still throws ShopError through run.
     */
    fun setFavorite(nick: String, token: String, productId: String, on: Boolean = true, notify: Boolean? = null) {
        post("/shop/favorites", JSONObject().put("productId", productId).put("on", on).apply {
            if (notify != null) put("notify", notify)
        }, nick, token)
    }

    // Проверка ника получателя подарка на сервере.
    fun checkPlayer(nick: String, token: String, friend: String): PlayerCheck {
        // HttpUrl builds the query, so the friend's nick is percent-encoded, while the caller's
        // own nick and token go in headers. The request bypasses get, so the reply is never saved.
        val url = "$base/shop/players/check".toHttpUrl().newBuilder().addQueryParameter("nick", friend).build()
        val o = run(Request.Builder().url(url).header("X-Gamertag", nick).header("X-Auth-Token", token).get().build())
        return PlayerCheck(o.optBoolean("found"), o.optStringOrNull("name"),
            o.optBoolean("online"), o.optStringOrNull("reason"))
    }

    /**
     * Not saved to disk; days that are absent, null, or 0 or less become null.
     */
    fun gifts(nick: String, token: String): List<Gift> =
        get("/shop/gifts", nick, token).optJSONArray("items").objects().map { g ->
            Gift(g.optString("id"), g.optString("from"), g.optString("productId"), g.optString("title"),
                if (g.isNull("days")) null else g.optInt("days").takeIf { it > 0 })
        }

    // Проверка промокода: итог и скидка по корзине.
    fun price(nick: String, token: String, items: List<CartItem>, promo: String): Price {
        // promoCode is always sent, even when blank, unlike createOrder; nothing in the result is
        // saved.
        val body = JSONObject().put("items", items.toJson()).put("promoCode", promo)
        val o = post("/shop/promo/check", body, nick, token)
        return Price(o.optDouble("total"), o.optDouble("discount", 0.0), o.optStringOrNull("promoCode"))
    }

    fun createOrder(nick: String, token: String, items: List<CartItem>, email: String, promo: String?): Created {
        val body = JSONObject().put("items", items.toJson()).put("email", email).put("source", "app")
        // A null or blank promo code is left out of the body.
        if (!promo.isNullOrBlank()) body.put("promoCode", promo)
        val o = post("/shop/orders", body, nick, token)
        // getString throws JSONException when the reply lacks orderId or confirmationUrl,
        // including a 2xx reply with a non-JSON body, which run turns into an empty object.
        return Created(o.getString("orderId"), o.getString("confirmationUrl"), o.optDouble("amount"))
    }

    fun order(nick: String, token: String, orderId: String): Order {
        // A non-2xx reply throws ShopError, and a reply without "id" throws JSONException.
        val o = get("/shop/orders/$orderId", nick, token)
        return Order(
            id = o.getString("id"), productId = o.optString("productId"), status = o.optString("status"),
            expiresAt = o.optStringOrNull("expiresAt")?.parseTime(),
            items = o.optJSONArray("items").objects().map { oi ->
                OrderItem(oi.optString("productId"), oi.optBoolean("gift"), oi.optStringOrNull("recipient"))
            },
        )
    }

    // Картинка только из диск-кэша, без сети.
    fun savedImage(url: String): Bitmap? = image(url, onlyCache = true)

    // При skipUnchanged ответ сети 304 даёт null.
    fun image(url: String, skipUnchanged: Boolean = false): Bitmap? = image(url, onlyCache = false, skipUnchanged)

    /**
     * Images do not go through run, so a bad status gives null rather than ShopError, but network
     * errors from execute still throw IOException.
     */
    private fun image(url: String, onlyCache: Boolean, skipUnchanged: Boolean = false): Bitmap? {
        // FORCE_CACHE makes OkHttp answer from the cache only; a cache miss comes back as an
        // unsuccessful 504, which the check below turns into null.
        val req = Request.Builder().url(url)
            .apply { if (onlyCache) cacheControl(CacheControl.FORCE_CACHE) }
            .build()
        // networkResponse is null for a pure cache hit, so only a network revalidation answering
        // 304 counts as unchanged; BitmapFactory returns null for bytes it cannot decode.
        return images.newCall(req).execute().use { r ->
            if (!r.isSuccessful) null
            else if (skipUnchanged && r.networkResponse?.code == 304) null
            else r.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
    }

    // --- сохранённые ответы: файл на имя, с отсечкой по возрасту ---

    private fun save(name: String, o: JSONObject) {
        // Nothing is written without a cache folder or when base is not the default server.
        val dir = saved ?: return
        // Any failure is swallowed, so a disk problem never breaks the network call that produced
        // the data.
        runCatching {
            dir.mkdirs()
            // finishWrite commits the new content and failWrite restores the previous one, so
            // readFully in load gets either the old or the new complete reply.
            val atomic = AtomicFile(File(dir, name))
            val out = atomic.startWrite()
            try {
                out.write(o.toString().toByteArray(Charsets.UTF_8)); atomic.finishWrite(out)
            } catch (e: Exception) { atomic.failWrite(out); throw e }
        }
    }

    /**
     * Age comes from the file's modification time; a missing file reports 0, so it is always older
     * than the limit and yields null.
     */
    private fun load(name: String): JSONObject? {
        val dir = saved ?: return null
        val file = File(dir, name)
        if (System.currentTimeMillis() - file.lastModified() > SAVED_MAX_AGE_MS) return null
        // A damaged file or invalid JSON yields null instead of throwing.
        return runCatching { JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8)) }.getOrNull()
    }

    // Имя файла по нику: hex от UTF-8 байтов ника в нижнем регистре.
    private fun String.key(): String = lowercase().toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }

    private fun Double.nanToZero() = if (isNaN()) 0.0 else this
    /**
     * A null array gives an empty list, and blank entries are dropped, so ["a", ""] gives ["a"].
     */
    private fun JSONArray?.strings(): List<String> = List(this?.length() ?: 0) { this!!.optString(it) }.filter { it.isNotBlank() }

    /**
     * Non-object elements are skipped rather than failing the parse, and a null array gives an
     * empty list.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        List(this?.length() ?: 0) { this!!.optJSONObject(it) }.filterNotNull()

    /**
     * Absent, JSON null and blank values all become null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
    /**
     * optDouble yields NaN for a non-numeric value, which becomes null here, so "oldPrice": "x"
     * means no discount.
     */
    private fun JSONObject.optDoubleOrNull(name: String): Double? =
        if (isNull(name)) null else optDouble(name).takeIf { !it.isNaN() }

    // Пробуем форматы по очереди; не разобрали ни одним — null.
    private fun String.parseTime(): Long? = TIME_PATTERNS.firstNotNullOfOrNull { pattern ->
        runCatching { SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(this)?.time }.getOrNull()
    }

    /**
     * variantId and amount are added only when set and gift only when non-blank, so productId "p"
     * with amount 50 becomes {"productId":"p","amount":50}.
     */
    private fun List<CartItem>.toJson(): JSONArray = JSONArray().also { a ->
        for (it in this) a.put(JSONObject().put("productId", it.productId).apply {
            it.variantId?.let { v -> put("variantId", v) }
            it.amount?.let { n -> put("amount", n) }
            if (!it.gift.isNullOrBlank()) put("gift", it.gift)
        })
    }

    /**
     * The auth headers are added only when both nick and token are given, so catalog and feed
     * requests go without them.
     */
    private fun request(url: String, nick: String?, token: String?): Request.Builder = Request.Builder()
        .url(base + url)
        .apply { if (nick != null && token != null) header("X-Gamertag", nick).header("X-Auth-Token", token) }

    private fun get(url: String, nick: String? = null, token: String? = null, saveAs: String? = null): JSONObject {
        val o = run(request(url, nick, token).get().build())
        // This runs only after run has returned, so a failed request never overwrites the last
        // good saved reply.
        saveAs?.let { save(it, o) }
        return o
    }

    private fun post(url: String, body: JSONObject, nick: String, token: String): JSONObject =
        run(request(url, nick, token).post(body.toString().toRequestBody(json)).build())

    /**
     * Used for both GET and POST; the body is read fully before the status check so that the
     * server's error JSON can feed ShopError.
     */
    private fun run(req: Request): JSONObject = http.newCall(req).execute().use { r ->
        val body = r.body?.string().orEmpty()
        // An empty or non-JSON body becomes an empty object, so a successful non-JSON reply
        // reaches callers as {} and their opt* calls fall back to defaults.
        val o = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        if (!r.isSuccessful) throw ShopError(
            code = o.optString("error", "http_${r.code}"),
            http = r.code,
            item = o.takeIf { it.has("item") && !it.isNull("item") }?.optInt("item"),
        )
        o
    }

    companion object {
        // Сохранённый ответ старше суток не читаем.
        private val SAVED_MAX_AGE_MS = 24 * 60 * 60 * 1000L

        // ISO-8601 с долями секунды и без; паттерн XXX принимает и "+03:00", и "Z".
        private val TIME_PATTERNS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")

        /**
         * Fallback that parseCatalog uses when the server sends no social with an https url.
         */
        val DEFAULT_SOCIALS = listOf(Social("telegram", "Telegram-канал", "Новости и обновления", "https://t.me/example_channel"))

        // Один диск-кэш картинок на процесс.
        @Volatile
        private var imageCacheInstance: Cache? = null

        /**
         * Double-checked locking on the companion with a volatile field, so concurrently built
         * ShopApi instances share one Cache; the folder from the first call wins, and later
         * cacheDir values are ignored for images.
         */
        private fun imageCache(dir: File): Cache =
            imageCacheInstance ?: synchronized(this) {
                // The limit is 10 × 1024 × 1024 = 10,485,760 bytes, kept in the shop-img
                // subfolder.
                imageCacheInstance ?: Cache(File(dir, "shop-img"), 10L * 1024 * 1024)
                    .also { imageCacheInstance = it }
            }
    }
}
