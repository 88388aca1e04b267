package ru.raltebex.voice

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import ru.raltebex.voice.databinding.ActivityMainBinding

/** The shop pane. */
class ShopScreen(private val activity: MainActivity, private val b: ActivityMainBinding) {
    val prefs: SharedPreferences = activity.getSharedPreferences("raltebex", Context.MODE_PRIVATE)
    val api = ShopApi(apiBase(activity), activity.cacheDir)
    var loadedAt = 0L

    /** One cart line: a product with its choice, kept in prefs by [key]. */
    data class Line(val productId: String, val variantId: String?, val amount: Int?, val gift: String) {
        val key: String get() = listOf(productId, variantId.orEmpty(), amount?.toString().orEmpty(), gift.lowercase()).joinToString("|")

        fun toItem() = ShopApi.CartItem(productId, variantId, amount, gift.ifBlank { null })
    }

    fun color(id: Int): Int = ContextCompat.getColor(activity, id)

    fun money(v: Double): String = TODO()

    fun errorText(e: Throwable): String = TODO()

    fun openPayment(url: String) {}

    suspend fun saveFavoriteChange(who: Pair<String, String>, p: ShopApi.Product, on: Boolean) {}

    fun onShown() {}

    fun onResume() {}

    companion object {
        /** ShopApi's own server, unless a debuggable build points [Protocol.serverBase] elsewhere. */
        fun apiBase(context: Context): String =
            Protocol.serverBase(context).takeIf { it != Protocol.DEFAULT_SERVER } ?: "https://shop.example"
    }
}
