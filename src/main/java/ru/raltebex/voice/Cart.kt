package ru.raltebex.voice

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The cart's lines, kept in prefs by their keys. */
fun ShopScreen.cartLines(): List<ShopScreen.Line> = prefs.getStringSet("cart", null).orEmpty().mapNotNull { s ->
    runCatching {
        val o = JSONObject(s)
        ShopScreen.Line(o.getString("productId"), o.optString("variantId").ifEmpty { null },
            if (o.has("amount")) o.getInt("amount") else null, o.optString("gift"))
    }.getOrNull()
}.sortedBy { it.key }

/** Adds [line], replacing a line with the same key. */
fun ShopScreen.cartAdd(line: ShopScreen.Line) = saveCart(cartLines().filter { it.key != line.key } + line)

fun ShopScreen.cartRemove(keys: Set<String>) = saveCart(cartLines().filter { it.key !in keys })

private fun ShopScreen.saveCart(lines: List<ShopScreen.Line>) {
    val set = lines.map { l ->
        JSONObject().put("productId", l.productId).put("variantId", l.variantId).put("amount", l.amount)
            .put("gift", l.gift).toString()
    }.toSet()
    prefs.edit().putStringSet("cart", set).apply()
}

/** Draws the cart (its lines, remove, move to favourites, pay all) into [list]. */
fun ShopScreen.renderCart(list: LinearLayout) {
    val lines = cartLines().ifEmpty { return }
    list.addView(TextView(activity).apply {
        text = "Корзина"
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(color(R.color.text))
    }, lp(top = 16))
    lines.forEach { l ->
        list.addView(TextView(activity).apply {
            text = "${lineText(l)} — ${linePrice(l)?.let(::money) ?: "нет в продаже"}"
            setTextColor(color(R.color.text))
        }, lp(top = 8))
        list.addView(LinearLayout(activity).apply {
            addView(tile("Убрать") { cartRemove(setOf(l.key)); redraw() })
            addView(tile("В избранное") {
                val who = whoOrAsk() ?: return@tile
                scope.launch {
                    withContext(Dispatchers.IO) { markMovedFavorites(listOf(l.productId), who) }
                    if (favorites.none { it.productId == l.productId }) favorites = favorites + ShopApi.Favorite(l.productId, true, 0.0)
                    cartRemove(setOf(l.key))
                    redraw()
                }
            }, lp(start = 8))
        }, lp(top = 4))
    }
    list.addView(MaterialButton(activity).apply {
        text = "Оплатить всё: ${money(lines.sumOf { linePrice(it) ?: 0.0 })}"
        isEnabled = catalog?.paymentsEnabled != false
        setOnClickListener { openCheckout(lines, fromCart = true) }
    }, lp(top = 8))
}
