package ru.raltebex.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.Pair

suspend fun ShopScreen.toggleFavoriteRow(who: Pair<String, String>, p: ShopApi.Product, on: Boolean) {
    // Any failure in saveFavoriteChange is swallowed, so callers never learn whether it saved.
    runCatching { withContext(Dispatchers.IO) { saveFavoriteChange(who, p, on) } }
}
