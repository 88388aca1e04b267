/*
 * Sets or clears a product's favorite flag through screen.api for who.
 */
package ru.raltebex.voice

suspend fun saveFavorite(
    screen: ShopScreen,
    who: Pair<String, String>,
    productId: String,
    on: Boolean
) {
    screen.api.setFavorite(who.first, who.second, productId, on)
}
