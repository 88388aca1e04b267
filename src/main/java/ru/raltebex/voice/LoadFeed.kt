/*
 * Fetches the feed, turning any thrown error into null.
 */
package ru.raltebex.voice

suspend fun ShopScreen.loadFeed(): List<ShopApi.FeedItem>? =
    runCatching { api.feed() }.getOrNull()
