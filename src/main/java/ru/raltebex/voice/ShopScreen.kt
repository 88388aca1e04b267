package ru.raltebex.voice

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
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
