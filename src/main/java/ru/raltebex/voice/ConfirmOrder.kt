package ru.raltebex.voice

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates the order and opens its payment page, unless the charged amount
 * differs from the one shown to the user.
 */
internal suspend fun confirmOrder(
    screen: ShopScreen,
    email: String,
    fromCart: Boolean,
    lines: List<ShopScreen.Line>,
    shownTotal: Ref.DoubleRef,
    confirmed: Ref.ObjectRef<ShopApi.Created?>,
    payBtn: MaterialButton,
    payError: TextView,
    sheet: BottomSheetDialog,
    who: Pair<String, String>,
    promo: Ref.ObjectRef<String?>,
    promoTotal: Ref.ObjectRef<Double?>,
    totals: LinearLayout,
    cat: ShopApi.Catalog,
) {
    try {
        val created = withContext(Dispatchers.IO) { createOrder(screen, who, lines, email, promo) }
        // Remember the email, the pending order and which cart lines it covers.
        screen.prefs.edit()
            .putString("shopEmail", email)
            .putString("pendingOrder", created.orderId)
            .putStringSet(
                "pendingCartKeys",
                if (fromCart) lines.map { it.key }.toSet() else emptySet(),
            )
            .apply()
        // If the server's amount differs from the shown total, ask the user to confirm the new price.
        val expected = shownTotal.element
        // Differences up to 0.009 count as equal, e.g. shown 100.00 and charged 100.005 goes
        // straight to payment. A NaN amount skips the check.
        if (!created.amount.isNaN() && abs(created.amount - expected) > 0.009) {
            // The sheet stays open and no payment page is opened; the created order is kept in
            // confirmed instead.
            confirmed.element = created
            payBtn.isEnabled = true
            payBtn.text = "Оплатить ${screen.money(created.amount)}"
            payError.text = "Цена изменилась: к оплате ${screen.money(created.amount)} вместо ${screen.money(expected)}. Нажми «Оплатить», если согласен."
            payError.visibility = View.VISIBLE
            screen.loadedAt = 0
            return
        }
        sheet.dismiss()
        screen.openPayment(created.url)
    } catch (e: Exception) {
        payBtn.isEnabled = true
        showTotals(lines, promoTotal, totals, screen, promo, payBtn, shownTotal)
        // The error's item index picks the failing line; a missing or out-of-range index gives no
        // prefix.
        val item = (e as? ShopApi.ShopError)?.item
        val prefix = item?.let { lines.getOrNull(it) }
            ?.let { "${cat.product(it.productId)?.title ?: ""}${if (it.gift.isNotBlank()) " (подарок для ${it.gift})" else ""}: " }
            .orEmpty()
        payError.text = prefix + screen.errorText(e)
        payError.visibility = View.VISIBLE
    }
}
