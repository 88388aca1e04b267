package ru.raltebex.voice

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** False when saveFavoriteChange failed, so the caller shows what is stored; a cancellation goes on up. */
suspend fun ShopScreen.toggleFavoriteRow(who: Pair<String, String>, p: ShopApi.Product, on: Boolean): Boolean =
    runCatching { withContext(Dispatchers.IO) { saveFavoriteChange(who, p, on) } }
        .onFailure { if (it is CancellationException) throw it }.isSuccess
