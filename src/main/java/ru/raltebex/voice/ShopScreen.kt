package ru.raltebex.voice

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.MainScope
import ru.raltebex.voice.databinding.ActivityMainBinding

/** The shop pane. */
class ShopScreen(val activity: MainActivity, private val b: ActivityMainBinding) {
    val prefs: SharedPreferences = activity.getSharedPreferences("raltebex", Context.MODE_PRIVATE)
    val api = ShopApi(apiBase(activity), activity.cacheDir)
    val scope = MainScope()
    var loadedAt = 0L
    var catalog: ShopApi.Catalog? = null
    var my: ShopApi.My? = null
    var favorites: List<ShopApi.Favorite> = emptyList()

    /** The signed-in pair for the shop's calls, or null before a nick is set on the voice pane. */
    val who: Pair<String, String>? get() = Account.who(activity)

    /** Draws the pane again from what is loaded. */
    fun redraw() {}

    /** One cart line: a product with its choice, kept in prefs by [key]. */
    data class Line(val productId: String, val variantId: String?, val amount: Int?, val gift: String) {
        val key: String get() = listOf(productId, variantId.orEmpty(), amount?.toString().orEmpty(), gift.lowercase()).joinToString("|")

        fun toItem() = ShopApi.CartItem(productId, variantId, amount, gift.ifBlank { null })
    }

    fun color(id: Int): Int = ContextCompat.getColor(activity, id)

    /** 1500.0 gives "1 500 ₽", 99.5 gives "99,50 ₽", as ShopWorker's notifications write it. */
    fun money(v: Double): String =
        if (v % 1.0 == 0.0) "${"%,d".format(Locale("ru"), v.toLong())} ₽" else "${"%.2f".format(Locale("ru"), v)} ₽"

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

    suspend fun saveFavoriteChange(who: Pair<String, String>, p: ShopApi.Product, on: Boolean) {}

    fun onShown() {}

    fun onResume() {}

    companion object {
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
