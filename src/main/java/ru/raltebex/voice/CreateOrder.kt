package ru.raltebex.voice

import kotlin.jvm.internal.Ref

/** Creates the order on the API. */
internal suspend fun createOrder(
    screen: ShopScreen,
    who: Pair<String, String>,
    lines: List<ShopScreen.Line>,
    email: String,
    promo: Ref.ObjectRef<String?>,
): ShopApi.Created =
    screen.api.createOrder(
        who.first,
        who.second,
        lines.map { it.toItem() },
        email,
        promo.element,
    )
