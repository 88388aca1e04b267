package ru.raltebex.voice

/** Loads the gifts available to the given account. */
internal suspend fun fetchGifts(screen: ShopScreen, who: Pair<String, String>) =
    screen.api.gifts(who.first, who.second)
