package ru.raltebex.voice

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.raltebex.voice.ShopScreen.Line
import ru.raltebex.voice.stub.GameServer
import ru.raltebex.voice.stub.hostApp

@RunWith(RobolectricTestRunner::class)
class BuyFlowTest {
    private val server = GameServer()
    private lateinit var shop: ShopScreen

    @Before
    fun start() {
        server.start()
        hostApp(server)
        RuntimeEnvironment.getApplication().getSharedPreferences("raltebex", 0).edit().putString("nick", "Steve").commit()
        shop = Robolectric.buildActivity(MainActivity::class.java).setup().get().shop
        shop.catalog = shop.api.catalog()
        // The notification permission's request is no payment page.
        shadowOf(shop.activity).clearNextStartedActivities()
    }

    @After
    fun stop() = server.shutdown()

    private fun views(v: View = ShadowDialog.getLatestDialog().window!!.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun text(prefix: String, root: View? = null) =
        (root?.let(::views) ?: views()).first { it is TextView && it.text.startsWith(prefix) } as TextView

    private fun shows(prefix: String) = views().any { it is TextView && it.isShown && it.text.startsWith(prefix) }

    private fun <T : View> id(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)!!

    private fun until(what: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (what()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun paidUrl(): String? {
        var url: String? = null
        until { shadowOf(shop.activity).nextStartedActivity?.dataString?.also { url = it } != null }
        return url
    }

    private fun checkout(vararg lines: Line): TextView {
        shop.openCheckout(lines.toList(), fromCart = false)
        id<EditText>(R.id.buyEmail).setText("steve@example.com")
        return id(R.id.buyPay)
    }

    @Test
    fun aVariantIsPaidOnTheStandInsPageAtTheAmountShown() {
        shop.openProduct(shop.catalog!!.product("vip")!!)
        assertFalse(text("Купить").isEnabled)
        text("90 дней").performClick()
        assertEquals(shop.money(499.0), id<TextView>(R.id.buyTotal).text)
        text("Купить").performClick()
        id<EditText>(R.id.buyEmail).setText("steve@example.com")
        assertEquals("Оплатить ${shop.money(499.0)}", id<TextView>(R.id.buyPay).text)
        id<View>(R.id.buyPay).performClick()
        assertEquals("${server.base}/pay/ord1", paidUrl())
        assertEquals(499.0, server.orders.single().getDouble("amount"), 0.0)
    }

    @Test
    fun aCustomAmountOutOfRangeKeepsBuyDisabled() {
        shop.openProduct(shop.catalog!!.product("coins")!!)
        assertTrue(text("Купить").isEnabled)
        for (n in listOf("9", "5001", "")) {
            id<EditText>(R.id.buyAmount).setText(n)
            assertFalse(n, text("Купить").isEnabled)
        }
        text("500").performClick()
        assertTrue(text("Купить").isEnabled)
        assertEquals(shop.money(500.0), id<TextView>(R.id.buyTotal).text)
    }

    @Test
    fun aGiftGoesOnlyToAKnownNick() {
        shop.openProduct(shop.catalog!!.product("cape")!!)
        text("Подарить другу").performClick()
        val nick = views().first { it is EditText && it.hint == "Ник друга" } as EditText
        nick.setText("Notch")
        until { shows("Игрок с таким ником") }
        assertFalse(text("Купить").isEnabled)
        nick.setText("alex")
        until { shows("Alex — ") }
        assertTrue(text("Купить").isEnabled)
    }

    @Test
    fun aValidPromoLowersTheTotalAndAnUnknownOneIsRefused() {
        val pay = checkout(Line("cape", null, null, ""))
        val state = id<TextView>(R.id.buyPromoState)
        for ((code, total, said) in listOf(
            Triple("ralte10", 134.1, "Промокод RALTE10 применён"),
            Triple("NOPE", 149.0, "Такого промокода нет."),
        )) {
            id<EditText>(R.id.buyPromo).setText(code)
            id<View>(R.id.buyPromoApply).performClick()
            until { state.text.startsWith(said) }
            assertEquals("Оплатить ${shop.money(total)}", pay.text)
        }
    }

    @Test
    fun aChangedPriceAsksAgainThenPaysTheKeptOrder() {
        shop.prefs.edit().putString("shopEmail", "steve@example.com").commit()
        shop.openCheckout(listOf(Line("cape", null, null, "")), fromCart = false)
        assertFalse(id<View>(R.id.buyEmail).isShown)
        text("Да, на неё").performClick()
        server.setPrice("cape", null, 159.0)
        val pay = id<TextView>(R.id.buyPay)
        pay.performClick()
        until { shows("Цена изменилась") }
        assertEquals("Оплатить ${shop.money(159.0)}", pay.text)
        assertNull(shadowOf(shop.activity).nextStartedActivity)
        pay.performClick()
        assertEquals("${server.base}/pay/ord1", paidUrl())
        assertEquals(1, server.orders.size)
    }

    @Test
    fun theCartPaysTwoLinesTogetherAndKeepsTheirKeys() {
        val lines = listOf(Line("vip", "vip30", null, "Alex"), Line("coins", null, 500, ""))
        lines.forEach(shop::cartAdd)
        shop.redraw()
        text("Оплатить всё", shop.activity.binding.shopList).performClick()
        id<EditText>(R.id.buyEmail).setText("steve@example.com")
        id<View>(R.id.buyPay).performClick()
        assertEquals("${server.base}/pay/ord1", paidUrl())
        assertEquals(699.0, server.orders.single().getDouble("amount"), 0.0)
        assertEquals(lines.map { it.key }.toSet(), shop.prefs.getStringSet("pendingCartKeys", null))
    }

    @Test
    fun linesItemErrorsAndThePriceTolerance() {
        // A gift nick in another case is the same line.
        shop.cartAdd(Line("vip", "vip30", null, "Alex"))
        shop.cartAdd(Line("vip", "vip30", null, "alex"))
        shop.cartAdd(Line("coins", null, 100, ""))
        assertEquals(listOf("coins||100|", "vip|vip30||alex"), shop.cartLines().map { it.key })
        // An error naming an item shows that line's product and recipient.
        checkout(Line("vip", "vip30", null, ""), Line("cape", null, null, "Notch")).performClick()
        until { shows("Плащ (подарок для Notch): ") }
        // A shown total within 0.009 of the charged one pays straight away; 0.01 off asks again.
        val cat = shop.catalog!!
        for ((shown, asks) in listOf(149.005 to false, 148.99 to true)) {
            shop.catalog = cat.copy(products = cat.products.map { if (it.id == "cape") it.copy(price = shown) else it })
            checkout(Line("cape", null, null, "")).performClick()
            if (asks) until { shows("Цена изменилась") } else assertTrue(paidUrl()!!.contains("/pay/"))
        }
    }
}
