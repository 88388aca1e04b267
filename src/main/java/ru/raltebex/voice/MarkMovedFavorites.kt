/*
 * Sets each moved id as a favorite in turn, moving past any failed call.
 */
package ru.raltebex.voice

suspend fun ShopScreen.markMovedFavorites(moved: List<String>, who: Pair<String, String>) {
    moved.forEach { pid ->
        runCatching { api.setFavorite(who.first, who.second, pid, true) }
    }
}
