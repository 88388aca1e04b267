package ru.raltebex.voice

import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

/** Draws the order's totals and sets the pay button's text and [shownTotal]. */
fun showTotals(
    lines: List<ShopScreen.Line>,
    promoTotal: Ref.ObjectRef<Double?>,
    totals: LinearLayout,
    screen: ShopScreen,
    promo: Ref.ObjectRef<String?>,
    payBtn: MaterialButton,
    shownTotal: Ref.DoubleRef,
) {
    val base = lines.sumOf { screen.linePrice(it) ?: 0.0 }
    val total = promoTotal.element ?: base
    // The price before the promo is shown struck through only while a promo lowers it.
    totals.findViewById<TextView>(R.id.buyOldTotal)!!.apply {
        text = screen.money(base)
        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        visibility = if (total < base) View.VISIBLE else View.GONE
    }
    totals.findViewById<TextView>(R.id.buyTotal)!!.text =
        "Итого: ${screen.money(total)}${promo.element?.let { " с промокодом $it" }.orEmpty()}"
    shownTotal.element = total
    payBtn.text = "Оплатить ${screen.money(total)}"
}

/** The catalog price of a choice: the variant's, amount times the unit price, or the product's; null while incomplete. */
fun ShopApi.Product.priceOf(variantId: String?, amount: Int?): Double? = when {
    variants.isNotEmpty() -> variants.find { it.id == variantId }?.price
    customAmount != null -> amount?.let { it * price }
    else -> price
}

/** A cart line's price from the loaded catalog, or null when the catalog has no such product. */
fun ShopScreen.linePrice(l: ShopScreen.Line): Double? = catalog?.product(l.productId)?.priceOf(l.variantId, l.amount)
