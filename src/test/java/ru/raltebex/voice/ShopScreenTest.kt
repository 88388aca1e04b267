package ru.raltebex.voice

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.raltebex.voice.stub.GameServer
import ru.raltebex.voice.stub.hostApp

@RunWith(RobolectricTestRunner::class)
class ShopScreenTest {
    private val server = GameServer().apply { start() }
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("raltebex", Context.MODE_PRIVATE)
    private val api = ShopApi(server.base)
    private val token = Account.token(RuntimeEnvironment.getApplication(), "Steve")

    init {
        hostApp(server)
        prefs.edit().putString("nick", "Steve").commit()
    }

    @After
    fun stop() = server.shutdown()

    private fun until(what: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.binding.bottomNav.selectedItemId = R.id.navShop
        until { it.shop.loadedAt != 0L }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

    private fun box(v: View, text: String) = views(v).filterIsInstance<CompoundButton>().first { it.text == text }

    private fun row(a: MainActivity, title: String): View =
        (0 until a.binding.shopList.childCount).map { a.binding.shopList.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.productTitle)?.text == title }

    private fun buy(vararg items: ShopApi.CartItem): String =
        api.createOrder("Steve", token, items.toList(), "steve@mail.ru", null).orderId

    private val cape = ShopApi.CartItem("cape", null, null, null)

    @Test
    fun paneListsProductsWithPricesAndOwnedStateAndKeepsThemWhenServerStops() {
        server.markPaid(buy(cape, ShopApi.CartItem("vip", "vip30", null, null)))
        api.setFavorite("Steve", token, "vip")
        val a = open()
        assertTrue(box(row(a, "VIP"), "В избранном").isChecked)
        assertEquals(listOf("Плащ", "Плащ с гербом сервера", "149 ₽", "Есть у тебя · Продано: 1", "В избранном", "Купить"),
            texts(row(a, "Плащ")))
        val vip = texts(row(a, "VIP"))
        assertTrue(vip.containsAll(listOf("Хит", "от 199 ₽")) && vip.any { it.startsWith("Есть у тебя до ") })
        assertTrue(texts(row(a, "Стартовый набор")).containsAll(listOf("299 ₽", "399 ₽")))
        assertTrue(texts(a.binding.shopList).any { it.startsWith("Акция: «Плащ» — до ") })
        assertTrue("Steve — «Плащ»" in texts(a.binding.shopList))
        // The stand-in stops: the catalog already shown stays, with the failure and a retry.
        server.shutdown()
        a.shop.loadedAt = 0
        a.shop.onShown()
        until { "Нет связи с сервером. Проверь интернет." in texts(a.binding.shopHeader) }
        assertTrue("Повторить" in texts(a.binding.shopHeader))
        assertTrue(texts(row(a, "Плащ")).contains("149 ₽"))
        // Another nick while the server is down: none of Steve's answers are shown as Alex's.
        prefs.edit().putString("nick", "Alex").commit()
        a.shop.onShown()
        until { texts(row(a, "Плащ")).none { it.startsWith("Есть у тебя") } }
        assertTrue(!box(row(a, "VIP"), "В избранном").isChecked && "Повторить" in texts(a.binding.shopHeader))
    }

    @Test
    fun favouriteToggledShowsOnRowAndOnServer() {
        val a = open()
        box(row(a, "Монеты"), "В избранном").performClick()
        until { "Сообщить, когда подешевеет" in texts(row(a, "Монеты")) }
        assertTrue(box(row(a, "Монеты"), "В избранном").isChecked && box(row(a, "Монеты"), "Сообщить, когда подешевеет").isChecked)
        assertEquals(listOf("coins"), api.favorites("Steve", token).map { it.productId })
        // The stand-in stops: the sheet's favourite that can't be saved shows off again, without its notice switch.
        server.shutdown()
        row(a, "Плащ").findViewById<View>(R.id.productBuy)!!.performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        box(sheet, "В избранном").performClick()
        until { !box(sheet, "В избранном").isChecked }
        assertTrue("Сообщить, когда подешевеет" !in texts(sheet))
    }

    @Test
    fun paidPendingOrderLeavesTheCartOnResume() {
        val capeLine = ShopScreen.Line("cape", null, null, "")
        val vip = ShopScreen.Line("vip", "vip30", null, "Alex")
        fun json(l: ShopScreen.Line) = JSONObject().put("productId", l.productId).put("variantId", l.variantId).put("gift", l.gift).toString()
        val id = buy(cape)
        server.markPaid(id)
        prefs.edit().putStringSet("cart", setOf(json(capeLine), json(vip))).putString("pendingOrder", id)
            .putStringSet("pendingCartKeys", setOf(capeLine.key)).commit()
        val a = open()
        until { prefs.getString("pendingOrder", null) == null && "Заказ оплачен — покупка уже твоя." in texts(a.binding.shopHeader) }
        assertEquals(setOf(json(vip)), prefs.getStringSet("cart", null))
    }

    @Test
    fun errorTextCases() {
        val shop = Robolectric.buildActivity(MainActivity::class.java).setup().get().shop
        assertEquals("Такого промокода нет.", shop.errorText(ShopApi.ShopError("unknown_promo", 400)))
        assertEquals("Сервер ответил ошибкой 502. Попробуй позже.", shop.errorText(ShopApi.ShopError("http_502", 502)))
        assertEquals("Ошибка магазина: odd", shop.errorText(ShopApi.ShopError("odd", 400)))
        assertEquals("Нет связи с сервером. Проверь интернет.", shop.errorText(IOException()))
        assertEquals("Что-то пошло не так. Попробуй ещё раз.", shop.errorText(IllegalStateException()))
    }
}
