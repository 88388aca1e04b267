/*
 * Runs as a periodic WorkManager job that polls the shop API for the saved nick and token and
 * posts two kinds of notifications: new gifts and bigger discounts on favorites with notifications
 * turned on. doWork reads the credentials and the dedup state from the "raltebex" preferences. It
 * runs the gift check and the discount check in separate runCatching blocks, so an exception in
 * one does not stop the other. Each block records what it has already announced (the
 * GIFTS_NOTIFIED set and favDrop_<id> floats), so later runs skip it. Nothing runs until schedule
 * has enqueued the job.
 */
package ru.raltebex.voice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Фоновая проверка магазина раз в ~15 минут. Два события — два уведомления:
 *  • новый подарок на аккаунте —
 *    сверка по shopGiftsSeen и shopGiftsNotified, чтобы не повторяться;
 *  • скидка на отслеживаемом товаре стала больше последней известной
 *    (favDrop_<id> = размер скидки в момент прошлого уведомления).
 */
class ShopWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Every path returns success, including when an API call throws, because runCatching swallows
     * the error; WorkManager therefore does not retry, and the next attempt is simply the next
     * period.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        val prefs = app.getSharedPreferences("raltebex", Context.MODE_PRIVATE)
        val nick = prefs.getString("nick", "") ?: ""
        val token = prefs.getString("token_$nick", null)
        // Without a stored nick and token there is nothing to query, so the run ends quietly.
        if (nick.isEmpty() || token.isNullOrEmpty()) return@withContext Result.success()
        if (!canNotify(app)) return@withContext Result.success()
        val api = ShopApi(ShopScreen.apiBase(app))

        // 1) Подарки — о каждом новом id уведомляем один раз.
        runCatching {
            val seenIds = prefs.getStringSet(GIFTS_SEEN, emptySet())!!
            val knownIds = prefs.getStringSet(GIFTS_NOTIFIED, emptySet())!!
            // A gift counts as new only if its id is in neither set. GIFTS_SEEN is public, so
            // other code can mark gifts as already seen.
            val fresh = api.gifts(nick, token)
                .filter { it.id !in seenIds && it.id !in knownIds }
            if (fresh.isNotEmpty()) {
                val title = if (fresh.size > 1) "Тебе подарили подарки!" else "Тебе подарили подарок!"
                // At most three gifts are named. For example, five new gifts give the plural title
                // and three "from — «title»" entries.
                val body = fresh.take(3).joinToString("; ") { "${it.from} — «${it.title}»" } +
                    ". Уже твоё — зайди на сервер."
                notify(app, NOTIFY_GIFTS, title, body)
                prefs.edit().putStringSet(GIFTS_NOTIFIED, knownIds + fresh.map { it.id }).apply()
            }
        }

        // 2) Избранное со включёнными уведомлениями — снижение цены
        runCatching {
            val tracked = api.favorites(nick, token).filter { it.notify && it.dropped > 0 }
            // An early return here skips the catalog request when no favorite qualifies.
            if (tracked.isEmpty()) return@runCatching
            val catalog = api.catalog()
            for (f in tracked) {
                val key = "favDrop_${f.productId}"
                // The default of 0 means the first positive drop for a product always notifies.
                val known = prefs.getFloat(key, 0f)
                // The 0.001 tolerance absorbs Double-to-Float rounding. If the stored value is 150
                // and the current drop is 150, the product is skipped; a drop of 200 notifies. A
                // smaller drop also notifies nothing and leaves the stored value unchanged.
                if (known + 0.001f >= f.dropped.toFloat()) continue      // цена не упала дальше прежнего
                // A product missing from the catalog is skipped without saving, so it is checked
                // again on the next run.
                val p = catalog.product(f.productId) ?: continue
                notify(
                    app,
                    NOTIFY_DROP_BASE + (p.id.hashCode() and 0xffff),
                    "«${p.title}» подешевел на ${money(f.dropped)}",
                    "Сейчас ${if (p.needsChoice) "от " else ""}${money(p.price)}. " +
                        "Загляни в магазин, пока действует цена.",
                )
                // The value is saved only after notify, so the next notification needs a strictly
                // larger drop.
                prefs.edit().putFloat(key, f.dropped.toFloat()).apply()
            }
        }
        Result.success()
    }

    companion object {
        private const val CHANNEL = "shop"
        private const val NOTIFY_GIFTS = 7101
        private const val NOTIFY_DROP_BASE = 7200
        const val GIFTS_SEEN = "shopGiftsSeen"
        const val GIFTS_NOTIFIED = "shopGiftsNotified"

        fun schedule(ctx: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval, and runs wait for
            // network connectivity.
            val req = PeriodicWorkRequestBuilder<ShopWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).build()
            // KEEP means calling schedule again leaves an existing schedule and its timing
            // untouched.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "shop-check", ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }

        /** На Android 13+ уведомления требуют разрешения — без него молча пропускаем. */
        fun canNotify(ctx: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

        private fun notify(ctx: Context, id: Int, title: String, text: String) {
            if (!canNotify(ctx)) return
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            // Channels exist only on Android O and later; the channel is created on first use and
            // reused afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(CHANNEL) == null
            ) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL, "Подарки и скидки", NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply {
                        description = "Тебе подарили товар или товар из избранного подешевел"
                    }
                )
            }
            // Тап открывает магазин.
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse("raltebex://shop")
            ).setPackage(ctx.packageName)
            // Using the notification id as the request code gives each notification its own
            // PendingIntent.
            val pi = PendingIntent.getActivity(
                ctx, id, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_gift)
                .setColor(ContextCompat.getColor(ctx, R.color.primary))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(ctx).notify(id, notification)
        }

        /**
         * A whole amount is printed with Russian digit grouping and no decimals, so 1500.0 becomes
         * "1 500 ₽", while 99.5 becomes "99,50 ₽".
         */
        fun money(v: Double): String {
            if (v % 1.0 == 0.0) {
                return "${"%,d".format(Locale("ru"), v.toLong())} ₽"
            }
            return "${"%.2f".format(Locale("ru"), v)} ₽"
        }
    }
}
