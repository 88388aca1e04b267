package ru.raltebex.voice

import android.widget.LinearLayout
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
}
