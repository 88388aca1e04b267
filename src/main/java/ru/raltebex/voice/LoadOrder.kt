/*
 * Fetches one order by id through screen.api, passing both parts of who.
 */
package ru.raltebex.voice

suspend fun loadOrder(
    screen: ShopScreen,
    who: Pair<String, String>,
    orderId: String
): ShopApi.Order =
    screen.api.order(who.first, who.second, orderId)
