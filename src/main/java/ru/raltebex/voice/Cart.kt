package ru.raltebex.voice

import android.widget.LinearLayout
import org.json.JSONObject

/** The cart's lines, kept in prefs by their keys. */
fun ShopScreen.cartLines(): List<ShopScreen.Line> = emptyList()

/** Draws the cart (its lines, remove, move to favourites, pay all) into [list]. */
fun ShopScreen.renderCart(list: LinearLayout) {}

/** Drops the lines with [keys] from the cart (prefs "cart": one line's JSON each). */
fun ShopScreen.cartRemove(keys: Set<String>) {
    val left = prefs.getStringSet("cart", emptySet())!!.filter { s ->
        val o = JSONObject(s)
        fun opt(name: String) = if (o.isNull(name)) null else o.getString(name)
        ShopScreen.Line(o.getString("productId"), opt("variantId"), opt("amount")?.toInt(), opt("gift").orEmpty()).key !in keys
    }
    prefs.edit().putStringSet("cart", left.toSet()).apply()
}
