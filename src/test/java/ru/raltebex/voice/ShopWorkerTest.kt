/*
 * Runs ShopWorker through a real WorkManager in the test process, against the GameServer stub, and
 * counts the notifications each run posts. up() starts the server, points the app at it with
 * hostApp, grants the notification permission, stores the nick Steve and installs a fresh
 * WorkManager. Each test first makes a server-side event, either a paid gift to Steve or a price
 * drop on a cape he favourited. It then calls run() more than once to check that the event is told
 * only once, and that the worker's marks in prefs match.
 */
package ru.raltebex.voice

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.raltebex.voice.stub.GameServer
import ru.raltebex.voice.stub.hostApp

@RunWith(RobolectricTestRunner::class)
class ShopWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = GameServer()
    private val prefs = Account.prefs(app)
    /**
     * The shadow keeps every notification posted, and run() reads its size() as the count for one
     * pass.
     */
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun up() {
        server.start()
        hostApp(server)
        // The last test revokes this permission and later grants it again.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // gift() and dropCape() both target Steve, so the stored nick has to match them.
        prefs.edit().putString("nick", "Steve").commit()
        // WorkManager itself, on an in-memory database, running work on the calling thread.
        val config = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // A new delegate before each test means getInstance gives this test's own instance, with
        // no work left from an earlier test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    }

    @After fun down() = server.shutdown()

    /** One run of the worker; gives how many notifications it posted. */
    private fun run(): Int {
        // Clearing first makes nm.size() count only what this run posts, not what an earlier run
        // posted.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        val req = OneTimeWorkRequest.from(ShopWorker::class.java)
        val wm = WorkManager.getInstance(app).apply { enqueue(req) }
        var info = wm.getWorkInfoById(req.id).get()
        // startWork is called on the main looper; the coroutine finishes on its own thread.
        for (i in 0..600) if (!info.state.isFinished) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
            info = wm.getWorkInfoById(req.id).get()
        }
        // The worker must report success even on runs that post nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        return nm.size()
    }

    private fun gift() {
        // Alex buys the cape as a gift for Steve. The stub keeps orders pending and lists only
        // paid items as gifts, so markPaid is what makes the gift visible.
        val order = ShopApi(server.base).createOrder("Alex", "t", listOf(ShopApi.CartItem("cape", null, null, "Steve")), "a@b.ru", null)
        server.markPaid(order.orderId)
    }

    private fun dropCape() {
        // Steve favourites the cape at its current price, and the server then lowers it to 99. The
        // server reports the drop as the favourite's recorded price minus the new one, never below
        // zero.
        ShopApi(server.base).setFavorite("Steve", Account.token(app, "Steve"), "cape")
        server.setPrice("cape", null, 99.0)
    }

    @Test
    fun giftNotifiesOnceAndOpensShop() {
        // Steve gets a token before the worker runs, because the server refuses signed-in routes
        // such as /shop/gifts without one.
        Account.token(app, "Steve")
        gift()
        assertEquals(1, run())
        // The intent is read now, because the next run() cancels every notification first.
        val intent = shadowOf(nm.allNotifications[0].contentIntent).savedIntent
        // The same paid gift does not produce a second notification.
        assertEquals(0, run())
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, main.binding.shopPane.visibility)
    }

    @Test
    fun priceDropNotifiesOnceAndIsRecorded() {
        dropCape()
        assertEquals(1, run())
        // The drop the worker stored for the cape is checked to within 0.01.
        assertEquals(50f, prefs.getFloat("favDrop_cape", 0f), 0.01f)
        assertEquals(0, run())
    }

    @Test
    fun withoutPermissionNothingIsFetchedOrRecorded() {
        dropCape()
        gift()
        // Both events are waiting on the server before the permission is taken away.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        assertEquals(0, run())
        // Nothing may be marked as told while the notifications could not be shown.
        assertEquals(false, prefs.contains(ShopWorker.GIFTS_NOTIFIED) || prefs.contains("favDrop_cape"))
        // Once allowed, what waited is told.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Two notifications, one for the gift and one for the price drop.
        assertEquals(2, run())
    }
}
