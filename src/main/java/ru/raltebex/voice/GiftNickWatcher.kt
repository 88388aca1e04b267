/*
 * Reacts to edits of the gift nick field by dropping the earlier check and starting a new one.
 * Each edit stores the raw text in giftNick and clears checkedNick, checkResult and checkError. It
 * then shows the status, hands the same shared boxes to openProductCheckSoon and renders the
 * footer again. The boxes are shared with the other sheet code, so every change here is visible
 * there.
 */
package ru.raltebex.voice

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class GiftNickWatcher(
    private val giftNick: Ref.ObjectRef<String>,
    private val checkedNick: Ref.ObjectRef<String?>,
    private val checkResult: Ref.ObjectRef<ShopApi.PlayerCheck?>,
    private val checkError: Ref.ObjectRef<String?>,
    private val giftStatus: Ref.ObjectRef<TextView?>,
    private val screen: ShopScreen,
    private val who: Pair<String, String>,
    private val checkJob: Ref.ObjectRef<Job?>,
    private val foot: LinearLayout,
    private val priceBox: LinearLayout,
    private val product: ShopApi.Product,
    private val giftOn: Ref.BooleanRef,
    private val variant: Ref.ObjectRef<ShopApi.Variant?>,
    private val amount: Ref.ObjectRef<Int?>,
    private val sheet: BottomSheetDialog,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable is treated as an empty nick.
        val nick = s?.toString() ?: ""
        giftNick.element = nick
        // These three are cleared before the status call, so the status is drawn without the
        // previous text's check result or error.
        checkedNick.element = null
        checkResult.element = null
        checkError.element = null
        openProductShowStatus(giftStatus, screen, giftNick, who, checkedNick, checkError, checkResult)
        // checkJob is passed on untouched; this watcher only carries it from one edit to the next.
        openProductCheckSoon(
            checkJob = checkJob,
            giftNick = giftNick,
            who = who,
            screen = screen,
            checkedNick = checkedNick,
            checkResult = checkResult,
            checkError = checkError,
            giftStatus = giftStatus,
            foot = foot,
            priceBox = priceBox,
            product = product,
            giftOn = giftOn,
            variant = variant,
            amount = amount,
            sheet = sheet,
        )
        openProductRenderFoot(
            foot, priceBox, screen, product, giftOn, variant, amount, giftNick, sheet,
            who, checkedNick, checkError, checkResult,
        )
    }
}
