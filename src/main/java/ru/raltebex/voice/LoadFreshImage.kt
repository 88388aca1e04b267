/*
 * Requests the image, telling api only whether a saved bitmap exists.
 */
package ru.raltebex.voice

import android.graphics.Bitmap

suspend fun ShopScreen.loadFreshImage(url: String, saved: Bitmap?): Bitmap? =
    api.image(url, saved != null)
