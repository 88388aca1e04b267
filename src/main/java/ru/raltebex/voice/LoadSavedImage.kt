/*
 * Returns api's saved bitmap for url; errors propagate uncaught.
 */
package ru.raltebex.voice

import android.graphics.Bitmap

suspend fun ShopScreen.loadSavedImage(url: String): Bitmap? =
    api.savedImage(url)
