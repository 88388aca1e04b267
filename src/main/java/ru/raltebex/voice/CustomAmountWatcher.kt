/*
 * Keeps a custom amount field in step with the sheet's shared state. Each edit is parsed into the
 * shared amount box, the preset tiles and the hint colour are updated to match, and the price
 * footer is rendered again.
 */
package ru.raltebex.voice

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class CustomAmountWatcher(
    private val amount: Ref.ObjectRef<Int?>,
    private val presetTiles: ArrayList<Pair<Int, View>>,
    private val hint: TextView,
    private val screen: ShopScreen,
    private val custom: ShopApi.CustomAmount,
    private val foot: LinearLayout,
    private val priceBox: LinearLayout,
    private val product: ShopApi.Product,
    private val giftOn: Ref.BooleanRef,
    private val variant: Ref.ObjectRef<ShopApi.Variant?>,
    private val giftNick: Ref.ObjectRef<String>,
    private val sheet: BottomSheetDialog,
    private val who: Pair<String, String>,
    private val checkedNick: Ref.ObjectRef<String?>,
    private val checkError: Ref.ObjectRef<String?>,
    private val checkResult: Ref.ObjectRef<ShopApi.PlayerCheck?>,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // toIntOrNull gives null for empty, non-numeric or too-large input, and that null is
        // stored as the amount.
        val parsed = s?.toString()?.toIntOrNull()
        amount.element = parsed
        // A tile is selected only when its value equals the parsed number, so any other input
        // clears every tile.
        presetTiles.forEach { (value, tile) -> tile.isSelected = (parsed != null && value == parsed) }
        // Bounds are inclusive and an out-of-range value still stays in amount; with min 10 and
        // max 1000, "5" turns the hint to the danger colour and "10" keeps it muted.
        val inRange = parsed != null && parsed >= custom.min && parsed <= custom.max
        hint.setTextColor(screen.color(if (inRange) R.color.text_muted else R.color.danger))
        openProductRenderFoot(
            foot, priceBox, screen, product, giftOn, variant, amount, giftNick, sheet,
            who, checkedNick, checkError, checkResult,
        )
    }
}
