package ru.raltebex.voice

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopApiTest {
    @get:Rule val tmp = TemporaryFolder()

    // Saved answers are read for the default base only, without the network.
    private fun saved(name: String, json: String, ageHours: Long = 0): ShopApi {
        File(tmp.root, "shop/$name").apply { parentFile!!.mkdirs(); writeText(json) }
            .setLastModified(System.currentTimeMillis() - ageHours * 3_600_000)
        return ShopApi(cacheDir = tmp.root)
    }

    private fun catalog(extra: String) =
        saved("catalog", """{"products":[{"id":"a","badges":[],"badge":"Новинка"},{"id":"b","badges":[{"text":"Хит"}]}]$extra}""")
            .savedCatalog()

    @Test
    fun catalogBranchesAndSavedAnswersAge() {
        val c = catalog(""","deal":{"productId":"gone"},"socials":[{"id":"x","url":"http://x"},{"id":"tg","url":"https://t.me/x"}]""")!!
        assertEquals(listOf(ShopApi.Badge("new", "Новинка")), c.product("a")!!.badges)
        assertEquals(listOf(ShopApi.Badge("hit", "Хит")), c.product("b")!!.badges)
        assertNull(c.deal)
        assertEquals(listOf("tg"), c.socials.map { it.id })
        val future = catalog(""","deal":{"productId":"a","endsAt":"2999-01-01T00:00:00Z"},"socials":[{"url":"http://x"}]""")!!
        assertEquals(ShopApi.Deal("a", 32472144000000), future.deal)
        assertEquals(ShopApi.DEFAULT_SOCIALS, future.socials)
        assertNull(catalog(""","deal":{"productId":"a","endsAt":"2020-01-01T00:00:00.000+03:00"}"""))
        assertNull(saved("catalog", """{"products":[{"id":"a","saleEndsAt":"2020-01-01T00:00:00Z"}]}""").savedCatalog())
        val feed = """{"items":[{"nick":"Alex","title":"Плащ","gift":true,"to":"Steve"}]}"""
        assertEquals(listOf(ShopApi.FeedItem("Alex", "Плащ", "Steve")), saved("feed", feed, 23).savedFeed())
        assertNull(saved("feed", feed, 25).savedFeed())
    }
}
