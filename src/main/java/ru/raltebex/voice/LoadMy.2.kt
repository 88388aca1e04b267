package ru.raltebex.voice

/**
 * Splits who into the call's two leading arguments. Errors reach the caller.
 */
suspend fun loadMy(screen: ShopScreen, who: Pair<String, String>): ShopApi.My =
    screen.api.my(who.first, who.second)
