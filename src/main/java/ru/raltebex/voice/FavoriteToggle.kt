package ru.raltebex.voice

/** Marks or unmarks the product as a favorite on the server. */
internal suspend fun favoriteToggle(screen: ShopScreen, who: Pair<String, String>, p: ShopApi.Product, checked: Boolean) {
    // The fourth argument is always true; only checked carries the new state.
    screen.api.setFavorite(who.first, who.second, p.id, true, checked)
}
