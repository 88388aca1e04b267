package ru.raltebex.voice

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun eachBottomNavItemShowsItsPane() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = activity.binding
        val panes = listOf(b.voiceScroll, b.shopPane, b.settingsScroll)
        listOf(R.id.navVoice, R.id.navShop, R.id.navSettings).forEachIndexed { i, item ->
            b.bottomNav.selectedItemId = item
            assertEquals(panes.map { if (it == panes[i]) View.VISIBLE else View.GONE }, panes.map { it.visibility })
        }
    }
}
