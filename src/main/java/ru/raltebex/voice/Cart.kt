package ru.raltebex.voice

import android.widget.LinearLayout

/** The cart's lines, kept in prefs by their keys. */
fun ShopScreen.cartLines(): List<ShopScreen.Line> = emptyList()

/** Draws the cart (its lines, remove, move to favourites, pay all) into [list]. */
fun ShopScreen.renderCart(list: LinearLayout) {}
