/*
 * Fetches favorites for an id and code pair; null when absent or failed.
 */
package ru.raltebex.voice

suspend fun ShopScreen.loadFavorites(who: Pair<String, String>?): List<ShopApi.Favorite>? =
    who?.let { (id, code) -> runCatching { api.favorites(id, code) }.getOrNull() }
