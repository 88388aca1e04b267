/*
 * Fetches My; the extension gives null for no pair or any failure.
 */
package ru.raltebex.voice

suspend fun ShopScreen.loadMy(who: Pair<String, String>?): ShopApi.My? =
    who?.let { (id, code) -> runCatching { api.my(id, code) }.getOrNull() }

/**
 * The JVM name keeps this from clashing with the extension's identical erased signature; errors
 * propagate.
 */
@JvmName("loadMyOrThrow")
suspend fun loadMy(screen: ShopScreen, who: Pair<String, String>): ShopApi.My =
    screen.api.my(who.first, who.second)
