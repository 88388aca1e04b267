/*
 * Runs a delayed player-nick check and writes its outcome into shared Ref boxes that the sheet's
 * text watchers also read and write. After a 400 ms pause it calls screen.api.checkPlayer on the
 * IO dispatcher. It keeps the result, or an error message, only if the nick still matches the
 * field. Either way it ends by passing the shared state to openProductShowStatus and
 * openProductRenderFoot.
 */
package ru.raltebex.voice

import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun checkSoon(
    giftNick: Ref.ObjectRef<String>,
    nick: String,
    checkedNick: Ref.ObjectRef<String?>,
    checkResult: Ref.ObjectRef<ShopApi.PlayerCheck?>,
    checkError: Ref.ObjectRef<String?>,
    screen: ShopScreen,
    who: Pair<String, String>,
    giftStatus: Ref.ObjectRef<TextView?>,
    foot: LinearLayout,
    priceBox: LinearLayout,
    product: ShopApi.Product,
    giftOn: Ref.BooleanRef,
    variant: Ref.ObjectRef<ShopApi.Variant?>,
    amount: Ref.ObjectRef<Int?>,
    sheet: BottomSheetDialog
) {
    // Debounce before checking the nick
    delay(400L)
    try {
        val result = withContext(Dispatchers.IO) {
            screen.api.checkPlayer(who.first, who.second, nick)
        }
        // The match test trims the field and ignores case, so a check for "Alex" is kept when the
        // field now reads "alex "; checkedNick is then stored as "alex". A result for older text
        // is dropped.
        if (giftNick.element.trim().equals(nick, ignoreCase = true)) {
            checkedNick.element = nick.lowercase(Locale.ROOT)
            checkResult.element = result
            checkError.element = null
        }
    } catch (err: Exception) {
        // Cancellation is rethrown so a cancelled check stops instead of being shown as a nick
        // error.
        if (err is CancellationException) {
            throw err
        }
        if (giftNick.element.trim().equals(nick, ignoreCase = true)) {
            checkedNick.element = nick.lowercase(Locale.ROOT)
            checkResult.element = null
            // On failure checkResult is cleared and the message is built from screen.errorText, so
            // status and footer see an error rather than a result.
            checkError.element = "Не получилось проверить ник: ${screen.errorText(err)}"
        }
    }
    openProductShowStatus(giftStatus, screen, giftNick, who, checkedNick, checkError, checkResult)
    openProductRenderFoot(
        foot, priceBox, screen, product, giftOn, variant, amount, giftNick, sheet,
        who, checkedNick, checkError, checkResult,
    )
}
