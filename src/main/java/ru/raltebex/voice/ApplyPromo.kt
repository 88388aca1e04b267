package ru.raltebex.voice

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies a promo code: asks the API for the discounted price and shows the result.
 * On failure the promo is cleared and the error is shown instead.
 */
internal suspend fun applyPromo(
    promo: Ref.ObjectRef<String?>,
    code: String,
    promoTotal: Ref.ObjectRef<Double?>,
    promoState: TextView,
    screen: ShopScreen,
    applyBtn: MaterialButton,
    payBtn: MaterialButton,
    who: Pair<String, String>,
    lines: List<ShopScreen.Line>,
    totals: LinearLayout,
    shownTotal: Ref.DoubleRef,
) {
    try {
        val result = withContext(Dispatchers.IO) { fetchPrice(screen, who, lines, code) }
        // Falls back to the typed code when the server returns no promo code.
        promo.element = result.promoCode ?: code
        promoTotal.element = result.total
        promoState.setTextColor(screen.color(R.color.success))
        promoState.text =
            "Промокод ${promo.element} применён: скидка ${screen.money(result.discount)}"
    } catch (e: Exception) {
        // Drop the promo and show why it was rejected.
        promo.element = null
        // Cleared so the redrawn totals get no promo total after a rejected code.
        promoTotal.element = null
        promoState.setTextColor(screen.color(R.color.danger))
        promoState.text = screen.errorText(e)
    }
    // Runs after both success and failure: the state line is shown, both buttons are re-enabled
    // and the totals are redrawn.
    promoState.visibility = View.VISIBLE
    applyBtn.isEnabled = true
    payBtn.isEnabled = true
    showTotals(lines, promoTotal, totals, screen, promo, payBtn, shownTotal)
}
