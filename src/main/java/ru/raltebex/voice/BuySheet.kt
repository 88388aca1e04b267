package ru.raltebex.voice

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.raltebex.voice.databinding.SheetBuyBinding

/** The product sheet (sheet_buy in a BottomSheetDialog), opened by a row's buy button. */
fun ShopScreen.openProduct(p: ShopApi.Product) {
    val who = whoOrAsk() ?: return
    val b = SheetBuyBinding.inflate(activity.layoutInflater)
    val sheet = BottomSheetDialog(activity).apply { setContentView(b.root) }
    val content = b.root.getChildAt(0) as LinearLayout
    // The product state of the sheet: no checkout parts, and the price goes where the totals go.
    listOf(b.buyEmail, b.buyPromoBox, b.buyPay, b.buyLegal).forEach { it.visibility = View.GONE }
    val priceBox = b.buyTotal.parent as LinearLayout
    val foot = LinearLayout(activity).also { content.addView(it) }
    b.buyTitle.text = p.title
    b.buyNote.text = p.description.ifBlank { p.subtitle }
    val giftOn = Ref.BooleanRef()
    val variant = Ref.ObjectRef<ShopApi.Variant?>()
    val amount = Ref.ObjectRef<Int?>()
    val giftNick = Ref.ObjectRef<String>().apply { element = "" }
    val checkedNick = Ref.ObjectRef<String?>()
    val checkResult = Ref.ObjectRef<ShopApi.PlayerCheck?>()
    val checkError = Ref.ObjectRef<String?>()
    val giftStatus = Ref.ObjectRef<TextView?>()
    val render = {
        openProductRenderFoot(foot, priceBox, this, p, giftOn, variant, amount, giftNick, sheet,
            who, checkedNick, checkError, checkResult)
    }
    if (p.variants.isNotEmpty()) {
        b.buyVariantsBox.visibility = View.VISIBLE
        p.variants.forEach { v ->
            b.buyVariants.addView(tile(listOfNotNull(v.title, money(v.price), v.badge).joinToString(" · ")) { t ->
                variant.element = v
                for (i in 0 until b.buyVariants.childCount) b.buyVariants.getChildAt(i).isSelected = false
                t.isSelected = true
                render()
            }, lp(top = 8, width = ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }
    p.customAmount?.let { c ->
        b.buyAmountBox.visibility = View.VISIBLE
        b.buyAmountHint.text = "От ${c.min} до ${c.max}, ${money(p.price)} за штуку"
        val presets = ArrayList<Pair<Int, View>>()
        c.presets.forEach { n ->
            presets.add(n to tile("$n") { b.buyAmount.setText("$n") }.also { b.buyAmountPresets.addView(it, lp(top = 8, end = 8)) })
        }
        b.buyAmount.addTextChangedListener(CustomAmountWatcher(amount, presets, b.buyAmountHint, this, c, foot,
            priceBox, p, giftOn, variant, giftNick, sheet, who, checkedNick, checkError, checkResult))
        b.buyAmount.setText("${c.default}")
    }
    if (p.giftable) {
        val nickField = EditText(activity).apply {
            setBackgroundResource(R.drawable.input_bg)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            hint = "Ник друга"
            isSingleLine = true
        }
        val quick = LinearLayout(activity)
        my?.recentRecipients?.forEach { r -> quick.addView(tile(r) { nickField.setText(r) }, lp(top = 8, end = 8)) }
        val giftBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(nickField)
            addView(HorizontalScrollView(activity).apply { addView(quick) })
            addView(TextView(activity).also { giftStatus.element = it })
        }
        content.addView(giftBox, content.indexOfChild(b.buyFor) + 1)
        nickField.addTextChangedListener(GiftNickWatcher(giftNick, checkedNick, checkResult, checkError, giftStatus,
            this, who, Ref.ObjectRef<Job?>(), foot, priceBox, p, giftOn, variant, amount, sheet))
        openProductShowStatus(giftStatus, this, giftNick, who, checkedNick, checkError, checkResult)
        b.buyFor.visibility = View.VISIBLE
        b.buyFor.text = "Подарить другу"
        b.buyFor.compoundDrawablePadding = dp(8)
        val icon = ContextCompat.getDrawable(activity, R.drawable.ic_gift)?.apply { setBounds(0, 0, dp(24), dp(24)) }
        b.buyFor.setCompoundDrawablesRelative(icon, null, null, null)
        b.buyFor.setOnClickListener {
            giftOn.element = !giftOn.element
            b.buyFor.text = if (giftOn.element) "Подарок другу — отменить" else "Подарить другу"
            giftBox.visibility = if (giftOn.element) View.VISIBLE else View.GONE
            render()
        }
    }
    // Favourite on/off, and its price-drop notice while it is on.
    val fav = favorites.find { it.productId == p.id }
    val notify = SwitchMaterial(activity).apply {
        text = "Сообщить, когда подешевеет"
        isChecked = fav?.notify ?: true
        visibility = if (fav != null) View.VISIBLE else View.GONE
        setOnCheckedChangeListener { _, on ->
            scope.launch { setNotify(who, p, on) }
        }
    }
    content.addView(SwitchMaterial(activity).apply {
        text = "В избранном"
        isChecked = fav != null
        setOnCheckedChangeListener { _, on ->
            notify.visibility = if (on) View.VISIBLE else View.GONE
            // A failed save puts the switch back to what is stored (saving that once more) and hides the notice switch.
            scope.launch { if (!toggleFavoriteRow(who, p, on)) isChecked = favorites.any { it.productId == p.id }; redraw() }
        }
    })
    content.addView(notify)
    render()
    activity.applyFonts(b.root)
    sheet.show()
}

/** Checkout of [lines]: e-mail, promo code, totals and payment. */
fun ShopScreen.openCheckout(lines: List<ShopScreen.Line>, fromCart: Boolean) {
    val who = whoOrAsk() ?: return
    val cat = catalog ?: return
    val b = SheetBuyBinding.inflate(activity.layoutInflater)
    val sheet = BottomSheetDialog(activity).apply { setContentView(b.root) }
    val content = b.root.getChildAt(0) as LinearLayout
    val totals = b.buyTotal.parent as LinearLayout
    val payError = TextView(activity).apply { setTextColor(color(R.color.danger)); visibility = View.GONE }
    content.addView(payError, content.indexOfChild(b.buyPay))
    b.buyTitle.text = if (fromCart) "Корзина" else "Оформление"
    b.buyNote.text = lines.joinToString("\n") { l -> "${lineText(l)} — ${linePrice(l)?.let(::money) ?: "?"}" }
    val saved = prefs.getString("shopEmail", null).orEmpty()
    // A saved e-mail is offered first; «Другая» opens the field for another one.
    if (saved.isNotBlank()) {
        b.buyEmail.visibility = View.GONE
        b.buyEmailConfirm.visibility = View.VISIBLE
        b.buyEmailText.text = "Чек прислать на $saved?"
        b.buyEmailPick.setOnClickListener {
            b.buyEmailText.text = "Чек придёт на $saved"
            (b.buyEmailPick.parent as View).visibility = View.GONE
        }
        b.buyEmailOther.setOnClickListener {
            b.buyEmailConfirm.visibility = View.GONE
            b.buyEmail.visibility = View.VISIBLE
            b.buyEmail.requestFocus()
        }
    }
    val promo = Ref.ObjectRef<String?>()
    val promoTotal = Ref.ObjectRef<Double?>()
    val shownTotal = Ref.DoubleRef()
    val confirmed = Ref.ObjectRef<ShopApi.Created?>()
    b.buyPromoApply.setOnClickListener {
        val code = b.buyPromo.text.toString().trim()
        // An emptied field takes the promo off.
        if (code.isEmpty()) {
            promo.element = null
            promoTotal.element = null
            b.buyPromoState.visibility = View.GONE
            return@setOnClickListener showTotals(lines, promoTotal, totals, this, promo, b.buyPay, shownTotal)
        }
        b.buyPromoApply.isEnabled = false
        b.buyPay.isEnabled = false
        // An order kept at an old total no longer matches the new one.
        confirmed.element = null
        scope.launch {
            applyPromo(promo, code, promoTotal, b.buyPromoState, this@openCheckout,
                b.buyPromoApply, b.buyPay, who, lines, totals, shownTotal)
        }
    }
    b.buyPay.setOnClickListener {
        // After a price change was shown, this tap pays the order already made at that price.
        confirmed.element?.let { sheet.dismiss(); openPayment(it.url); return@setOnClickListener }
        val email = if (b.buyEmail.visibility == View.VISIBLE) b.buyEmail.text.toString().trim() else saved
        b.buyPay.isEnabled = false
        payError.visibility = View.GONE
        scope.launch {
            confirmOrder(this@openCheckout, email, fromCart, lines, shownTotal, confirmed, b.buyPay, payError, sheet,
                who, promo, promoTotal, totals, cat)
        }
    }
    b.buyLegal.text = HtmlCompat.fromHtml(
        "Нажимая «Оплатить», ты принимаешь <a href=\"${Safety.OFFER_URL}\">оферту</a>. Чек придёт на почту.",
        HtmlCompat.FROM_HTML_MODE_COMPACT,
    )
    b.buyLegal.movementMethod = LinkMovementMethod.getInstance()
    showTotals(lines, promoTotal, totals, this, promo, b.buyPay, shownTotal)
    activity.applyFonts(b.root)
    sheet.show()
}

/** The signed-in pair, or null after telling the user to set the nick on the voice pane. */
internal fun ShopScreen.whoOrAsk(): Pair<String, String>? = who ?: null.also {
    Toast.makeText(activity, errorText(ShopApi.ShopError("auth_required", 401)), Toast.LENGTH_LONG).show()
    activity.binding.bottomNav.selectedItemId = R.id.navVoice
}

/** "VIP · 30 дней · подарок для Alex". */
internal fun ShopScreen.lineText(l: ShopScreen.Line): String {
    val p = catalog?.product(l.productId)
    return listOfNotNull(
        p?.title ?: l.productId,
        p?.variants?.find { it.id == l.variantId }?.title,
        l.amount?.let { "$it шт." },
        l.gift.takeIf { it.isNotBlank() }?.let { "подарок для $it" },
    ).joinToString(" · ")
}

/** A chip that shows when it is selected. */
internal fun ShopScreen.tile(text: String, onClick: (View) -> Unit) = TextView(activity).apply {
    this.text = text
    setTextColor(color(R.color.text))
    setPadding(dp(14), 0, dp(14), 0)
    gravity = Gravity.CENTER_VERTICAL
    minHeight = dp(48)
    fun shape(stroke: Int) = GradientDrawable().apply {
        setColor(color(R.color.chip))
        cornerRadius = dp(14).toFloat()
        setStroke(dp(2), color(stroke))
    }
    background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_selected), shape(R.color.primary))
        addState(intArrayOf(), shape(R.color.chip))
    }
    setOnClickListener(onClick)
}

internal fun ShopScreen.lp(top: Int = 0, start: Int = 0, end: Int = 0, width: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
    LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top); marginStart = dp(start); marginEnd = dp(end) }

internal fun ShopScreen.dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
