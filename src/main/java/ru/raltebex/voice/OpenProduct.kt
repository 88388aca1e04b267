package ru.raltebex.voice

import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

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
}
