package ru.raltebex.voice

import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The gift nick's check line. */
fun openProductShowStatus(
    giftStatus: Ref.ObjectRef<TextView?>,
    screen: ShopScreen,
    giftNick: Ref.ObjectRef<String>,
    who: Pair<String, String>,
    checkedNick: Ref.ObjectRef<String?>,
    checkError: Ref.ObjectRef<String?>,
    checkResult: Ref.ObjectRef<ShopApi.PlayerCheck?>,
) {
    val status = giftStatus.element ?: return
    val nick = giftNick.element.trim()
    val result = checkResult.element
    // A result for another nick than the field's is not shown: the check of this one is pending.
    val (text, color) = when {
        nick.isEmpty() -> "Впиши ник друга или выбери из недавних" to R.color.text_muted
        checkedNick.element != nick.lowercase(Locale.ROOT) -> "Проверяю ник…" to R.color.text_muted
        checkError.element != null -> checkError.element!! to R.color.danger
        result?.found == true ->
            "${result.name ?: nick} — ${if (result.online) "сейчас в игре" else "не в сети, подарок дождётся"}" to R.color.success
        else -> (result?.reason ?: "Игрок с таким ником не найден.") to R.color.danger
    }
    status.text = text
    status.setTextColor(screen.color(color))
}

/** The price of the current choice and the sheet's buttons, enabled only for a complete choice. */
fun openProductRenderFoot(
    foot: LinearLayout,
    priceBox: LinearLayout,
    screen: ShopScreen,
    product: ShopApi.Product,
    giftOn: Ref.BooleanRef,
    variant: Ref.ObjectRef<ShopApi.Variant?>,
    amount: Ref.ObjectRef<Int?>,
    giftNick: Ref.ObjectRef<String>,
    sheet: BottomSheetDialog,
    who: Pair<String, String>,
    checkedNick: Ref.ObjectRef<String?>,
    checkError: Ref.ObjectRef<String?>,
    checkResult: Ref.ObjectRef<ShopApi.PlayerCheck?>,
) {
    val custom = product.customAmount
    val n = amount.element?.takeIf { custom != null && it in custom.min..custom.max }
    val line = ShopScreen.Line(product.id, variant.element?.id, n, if (giftOn.element) giftNick.element.trim() else "")
    val price = product.priceOf(line.variantId, line.amount)
    val result = checkResult.element
    val giftOk = !giftOn.element || (checkedNick.element == line.gift.lowercase(Locale.ROOT) && result?.found == true)
    // A once-per-player product the buyer owns can still be given, not bought again.
    val owned = product.oncePerPlayer && !giftOn.element && screen.my?.owned?.containsKey(product.id) == true
    val ok = price != null && giftOk && !owned && screen.catalog?.paymentsEnabled != false
    val old = if (custom == null) variant.element?.oldPrice ?: product.oldPrice.takeIf { product.variants.isEmpty() } else null
    priceBox.findViewById<TextView>(R.id.buyOldTotal)!!.apply {
        text = old?.let(screen::money).orEmpty()
        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        visibility = if (old != null && price != null) View.VISIBLE else View.GONE
    }
    priceBox.findViewById<TextView>(R.id.buyTotal)!!.text = when {
        owned -> "Уже куплено — этот товар покупают один раз"
        price != null -> screen.money(price)
        custom != null -> "Укажи количество от ${custom.min} до ${custom.max}"
        else -> "Выбери срок"
    }
    foot.removeAllViews()
    foot.addView(MaterialButton(screen.activity).apply {
        text = "Купить"
        isEnabled = ok
        setOnClickListener { sheet.dismiss(); screen.openCheckout(listOf(line), fromCart = false) }
    })
    foot.addView(MaterialButton(screen.activity).apply {
        text = "В корзину"
        isEnabled = ok
        setOnClickListener {
            screen.cartAdd(line)
            sheet.dismiss()
            Toast.makeText(screen.activity, "Добавлено в корзину", Toast.LENGTH_SHORT).show()
            screen.redraw()
        }
    }, screen.lp(start = 8))
    screen.activity.applyFonts(foot)
}

/** Cancels the running check and starts [checkSoon] for the current nick. */
fun openProductCheckSoon(
    checkJob: Ref.ObjectRef<Job?>,
    giftNick: Ref.ObjectRef<String>,
    who: Pair<String, String>,
    screen: ShopScreen,
    checkedNick: Ref.ObjectRef<String?>,
    checkResult: Ref.ObjectRef<ShopApi.PlayerCheck?>,
    checkError: Ref.ObjectRef<String?>,
    giftStatus: Ref.ObjectRef<TextView?>,
    foot: LinearLayout,
    priceBox: LinearLayout,
    product: ShopApi.Product,
    giftOn: Ref.BooleanRef,
    variant: Ref.ObjectRef<ShopApi.Variant?>,
    amount: Ref.ObjectRef<Int?>,
    sheet: BottomSheetDialog,
) {
    checkJob.element?.cancel()
    val nick = giftNick.element.trim()
    checkJob.element = if (nick.isEmpty()) null else screen.scope.launch {
        checkSoon(giftNick, nick, checkedNick, checkResult, checkError, screen, who, giftStatus,
            foot, priceBox, product, giftOn, variant, amount, sheet)
    }
}
