package ru.raltebex.voice

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.raltebex.voice.databinding.ActivityMainBinding
import ru.raltebex.voice.databinding.ItemProductBinding

/** The shop pane. */
class ShopScreen(val activity: MainActivity, private val b: ActivityMainBinding) {
    val prefs: SharedPreferences = Account.prefs(activity)
    val api = ShopApi(apiBase(activity), activity.cacheDir)
    val scope = MainScope()
    var loadedAt = 0L
    var catalog: ShopApi.Catalog? = null
    var my: ShopApi.My? = null
    var favorites: List<ShopApi.Favorite> = emptyList()
    private var feed: List<ShopApi.FeedItem> = emptyList()
    private var gifts: List<ShopApi.Gift> = emptyList()
    // The last catalog failure; shown with a retry while the catalog already shown stays.
    private var error: String? = null
    // The pending order's state, or that it was paid.
    private var notice: String? = null
    /** The nick the shown answers belong to: another nick reloads them. */
    private var loadedFor: String? = null
    private var loading: Job? = null
    // Rows are drawn anew on each redraw; this keeps their images from being fetched again.
    private val images = HashMap<String, Bitmap>()

    /** The signed-in pair for the shop's calls, or null before a nick is set on the voice pane. */
    val who: Pair<String, String>? get() = Account.who(activity)

    /** Shows the saved answers, then loads all fresh ones at once and draws them in one go. */
    fun load() {
        loading?.cancel()
        val w = who
        // Another nick's answers are dropped, so that this nick's are read as on a first load.
        if (w?.first != loadedFor) { my = null; favorites = emptyList(); gifts = emptyList() }
        loadedFor = w?.first
        loading = scope.launch {
            // Read off the main thread, kept on it, where redraw reads them.
            if (catalog == null) catalog = withContext(Dispatchers.IO) { api.savedCatalog() }
            if (w != null && my == null) my = withContext(Dispatchers.IO) { api.savedMy(w.first) }
            if (feed.isEmpty()) feed = withContext(Dispatchers.IO) { api.savedFeed() }.orEmpty()
            if (w != null && favorites.isEmpty()) favorites = withContext(Dispatchers.IO) { api.savedFavorites(w.first) }.orEmpty()
            redraw()
            val cat = async(Dispatchers.IO) { loadCatalog() }
            val m = async(Dispatchers.IO) { loadMy(w) }
            val fd = async(Dispatchers.IO) { loadFeed() }
            val favs = async(Dispatchers.IO) { loadFavorites(w) }
            val gf = async(Dispatchers.IO) { w?.let { runCatching { fetchGifts(this@ShopScreen, it) }.getOrNull() } }
            awaitLoads(m, fd, favs)
            val fresh = cat.await().onSuccess { catalog = it; error = null }.onFailure { error = errorText(it) }
            my = m.await() ?: my.takeIf { w != null }
            fd.await()?.let { feed = it }
            favorites = favs.await() ?: favorites.takeIf { w != null }.orEmpty()
            gf.await()?.let { g ->
                gifts = g
                // Gifts seen here are not announced again by ShopWorker.
                val seen = prefs.getStringSet(ShopWorker.GIFTS_SEEN, emptySet())!!
                prefs.edit().putStringSet(ShopWorker.GIFTS_SEEN, seen + g.map { it.id }).apply()
            }
            redraw()
            // Set once the fresh answers are drawn.
            if (fresh.isSuccess) loadedAt = System.currentTimeMillis()
        }
    }

    /** Draws the pane again from what is loaded. */
    fun redraw() {
        val w = who
        val c = catalog
        val head = b.shopHeader
        val list = b.shopList
        head.removeAllViews()
        list.removeAllViews()
        error?.let {
            text(head, it, R.color.danger)
            head.addView(MaterialButton(activity).apply { text = "Повторить"; setOnClickListener { load() } })
        }
        notice?.let { text(head, it, R.color.success) }
        if (gifts.isNotEmpty()) {
            text(head, "Тебе подарили: " + gifts.joinToString("; ") { "«${it.title}» от ${it.from}" }, R.color.success)
        }
        if (w == null) text(head, "Укажи ник на вкладке «Голос», чтобы видеть покупки и избранное.", R.color.text_muted)
        if (c == null) {
            if (error == null) text(list, "Загрузка…", R.color.text_muted)
        } else {
            if (!c.paymentsEnabled) text(head, "Оплата сейчас недоступна: купить ничего нельзя.", R.color.danger)
            c.deal?.let { d ->
                text(list, "Акция: «${c.product(d.productId)?.title}»" + (d.endsAt?.let { " — до ${date(it)}" } ?: ""), R.color.danger)
            }
            for (p in c.products) list.addView(row(p, c.paymentsEnabled, w))
        }
        renderCart(list)
        if (feed.isNotEmpty()) {
            text(list, "Недавние покупки", R.color.text)
            for (f in feed) text(list, "${f.nick} — «${f.title}»" + (f.to?.let { " (подарок для $it)" } ?: ""), R.color.text_muted)
        }
        activity.applyFonts(b.shopPane)
    }

    private fun row(p: ShopApi.Product, canPay: Boolean, w: Pair<String, String>?): View {
        val r = ItemProductBinding.inflate(activity.layoutInflater, b.shopList, false)
        r.productTitle.text = p.title
        r.productSubtitle.show(p.subtitle)
        r.productPrice.text = (if (p.needsChoice) "от " else "") + money(p.price)
        r.productOldPrice.show(p.oldPrice?.let { money(it) })
        r.productOldPrice.paintFlags = r.productOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        r.productBadge.show(p.badges.joinToString(" · ") { it.text })
        val owned = my?.owned.orEmpty()
        r.productState.show(listOfNotNull(
            if (p.id in owned) "Есть у тебя" + (owned[p.id]?.let { " до ${date(it)}" } ?: "") else null,
            p.sold?.let { "Продано: $it" },
        ).joinToString(" · "))
        r.productBuy.isEnabled = canPay
        r.productBuy.setOnClickListener { openProduct(p) }
        r.productImage.setBackgroundColor(color(R.color.chip))
        p.image?.let { image(r.productImage, it) }
        if (w != null) favoriteControls(r.productState.parent as LinearLayout, w, p)
        return r.root
    }

    private fun favoriteControls(col: LinearLayout, w: Pair<String, String>, p: ShopApi.Product) {
        val fav = favorites.find { it.productId == p.id }
        col.addView(CheckBox(activity).apply {
            text = "В избранном"
            isChecked = fav != null
            setOnCheckedChangeListener { _, on -> scope.launch { toggleFavoriteRow(w, p, on); redraw() } }
        })
        if (fav != null) col.addView(CheckBox(activity).apply {
            text = "Сообщить, когда подешевеет"
            isChecked = fav.notify
            setOnCheckedChangeListener { _, on ->
                scope.launch { setNotify(w, p, on) }
            }
        })
    }

    private fun image(view: ImageView, url: String) {
        images[url]?.let { view.setImageBitmap(it); return }
        scope.launch {
            val saved = withContext(Dispatchers.IO) { runCatching { loadSavedImage(url) }.getOrNull() }
            saved?.let { view.setImageBitmap(it); images[url] = it }
            withContext(Dispatchers.IO) { runCatching { loadFreshImage(url, saved) }.getOrNull() }
                ?.let { view.setImageBitmap(it); images[url] = it }
        }
    }

    private fun text(parent: LinearLayout, s: String, colorId: Int) {
        parent.addView(TextView(activity).apply { text = s; setTextColor(color(colorId)); setPadding(0, 8, 0, 8) })
    }

    private fun TextView.show(s: String?) {
        text = s
        visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun date(t: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(t))

    /** One cart line: a product with its choice, kept in prefs by [key]. */
    data class Line(val productId: String, val variantId: String?, val amount: Int?, val gift: String) {
        val key: String get() = listOf(productId, variantId.orEmpty(), amount?.toString().orEmpty(), gift.lowercase()).joinToString("|")

        fun toItem() = ShopApi.CartItem(productId, variantId, amount, gift.ifBlank { null })
    }

    fun color(id: Int): Int = ContextCompat.getColor(activity, id)

    /** As ShopWorker's notifications write it. */
    fun money(v: Double): String = ShopWorker.money(v)

    /** A short Russian message for a failed shop call. */
    fun errorText(e: Throwable): String = when {
        e is ShopApi.ShopError -> ERRORS[e.code]
            ?: if (e.code.startsWith("http_")) "Сервер ответил ошибкой ${e.http}. Попробуй позже." else "Ошибка магазина: ${e.code}"
        e is IOException -> "Нет связи с сервером. Проверь интернет."
        else -> "Что-то пошло не так. Попробуй ещё раз."
    }

    /** Opens the order's payment page. */
    fun openPayment(url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Switches the favourite's price-drop notice on the server, then here, and redraws. */
    suspend fun setNotify(who: Pair<String, String>, p: ShopApi.Product, on: Boolean) {
        runCatching { withContext(Dispatchers.IO) { favoriteToggle(this@ShopScreen, who, p, on) } }
            .onSuccess { favorites = favorites.map { if (it.productId == p.id) it.copy(notify = on) else it } }
        redraw()
    }

    /** Saves the favourite on the server, then keeps [favorites] in step; a failure throws. */
    suspend fun saveFavoriteChange(who: Pair<String, String>, p: ShopApi.Product, on: Boolean) {
        saveFavorite(this, who, p.id, on)
        val rest = favorites.filter { it.productId != p.id }
        favorites = if (on) rest + (favorites.find { it.productId == p.id } ?: ShopApi.Favorite(p.id, true, 0.0)) else rest
    }

    fun onShown() {
        if (loadedAt == 0L || System.currentTimeMillis() - loadedAt > MAX_AGE_MS || Account.nick(activity) != loadedFor.orEmpty()) load()
    }

    /** Back from the payment page: a paid order leaves the cart and reloads the shop. */
    fun onResume() {
        val id = prefs.getString("pendingOrder", null) ?: return
        val w = who ?: return
        scope.launch {
            val o = try {
                withContext(Dispatchers.IO) { loadOrder(this@ShopScreen, w, id) }
            } catch (e: Exception) {
                notice = errorText(e); redraw(); return@launch
            }
            if (o.status == "paid") {
                cartRemove(prefs.getStringSet("pendingCartKeys", emptySet())!!)
                prefs.edit().remove("pendingOrder").remove("pendingCartKeys").apply()
                notice = "Заказ оплачен — покупка уже твоя."
                load()
            } else {
                notice = "Заказ ${o.id}: ${STATUSES[o.status] ?: o.status}."
                redraw()
            }
        }
    }

    companion object {
        // A shown shop older than this reloads when the tab is opened again.
        private const val MAX_AGE_MS = 5 * 60 * 1000L
        private val STATUSES = mapOf("pending" to "ждёт оплаты", "canceled" to "отменён", "expired" to "срок оплаты истёк")
        private val ERRORS = mapOf(
            "auth_required" to "Сначала укажи ник на вкладке «Голос».",
            "unknown_product" to "Такого товара больше нет.",
            "unknown_variant" to "Такого срока больше нет.",
            "amount_out_of_range" to "Сумма вне допустимых пределов.",
            "unknown_recipient" to "Игрок с таким ником не найден.",
            "not_giftable" to "Этот товар нельзя подарить.",
            "already_owned" to "Этот товар уже есть — его покупают один раз.",
            "bad_email" to "Проверь почту: на неё придёт чек.",
            "unknown_promo" to "Такого промокода нет.",
            "order_not_found" to "Заказ не найден.",
            "empty_cart" to "Корзина пуста.",
            "payments_disabled" to "Оплата сейчас недоступна.",
        )

        /** ShopApi's own server, unless a debuggable build points [Protocol.serverBase] elsewhere. */
        fun apiBase(context: Context): String =
            Protocol.serverBase(context).takeIf { it != Protocol.DEFAULT_SERVER } ?: "https://shop.example"
    }
}
