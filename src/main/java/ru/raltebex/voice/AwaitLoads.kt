/*
 * Suspends until all three loads finish; join neither returns results nor rethrows their failures.
 */
package ru.raltebex.voice

import kotlinx.coroutines.Deferred

suspend fun ShopScreen.awaitLoads(
    my: Deferred<ShopApi.My?>,
    feed: Deferred<List<ShopApi.FeedItem>?>,
    favs: Deferred<List<ShopApi.Favorite>?>,
) {
    my.join(); feed.join(); favs.join()
}
