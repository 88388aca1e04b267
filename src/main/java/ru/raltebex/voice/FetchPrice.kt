/*
 * Prices the given lines with a promo code through the API, sending each line converted by toItem.
 */
package ru.raltebex.voice

internal suspend fun fetchPrice(
    screen: ShopScreen,
    who: Pair<String, String>,
    lines: List<ShopScreen.Line>,
    code: String,
) = screen.api.price(who.first, who.second, lines.map { it.toItem() }, code)
