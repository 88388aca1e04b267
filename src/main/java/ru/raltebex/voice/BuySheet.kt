package ru.raltebex.voice

/** The product sheet (sheet_buy in a BottomSheetDialog), opened by a row's buy button. */
fun ShopScreen.openProduct(p: ShopApi.Product) {}

/** Checkout of [lines]: e-mail, promo code, totals and payment. */
fun ShopScreen.openCheckout(lines: List<ShopScreen.Line>, fromCart: Boolean) {}
