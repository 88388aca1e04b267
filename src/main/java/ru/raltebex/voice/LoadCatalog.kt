/*
 * Fetches the catalog; any thrown error becomes a failed Result.
 */
package ru.raltebex.voice

suspend fun ShopScreen.loadCatalog(): Result<ShopApi.Catalog> =
    runCatching { api.catalog() }
