package ru.raltebex.voice

import android.app.Application
import androidx.work.Configuration

/** Gives WorkManager its configuration on demand, so ShopWorker runs without the startup provider. */
class App : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
