package ru.raltebex.voice

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsPaneTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun <T> inDialog(c: Class<T>) = views(dialog().window!!.decorView).filterIsInstance(c)

    @Test
    fun reportFormChecksAndMailsOrCopies() {
        val a = start()
        Account.prefs(a).edit().putString("nick", "Steve").commit()
        a.binding.safetyList.getChildAt(1).performClick()
        val send = dialog().getButton(AlertDialog.BUTTON_POSITIVE)
        send.performClick()
        assertTrue(dialog().isShowing)
        inDialog(EditText::class.java)[0].setText("Alex")
        send.performClick()
        assertTrue(inDialog(TextView::class.java).any { it.isShown && it.text == "Выбери, что делает игрок." })
        inDialog(RadioButton::class.java)[1].isChecked = true
        send.performClick()
        assertFalse(dialog().isShowing)
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        listOf("Нарушитель: Alex", "Что делает: Угрожает", "Мой ник: Steve").forEach { assertTrue(text, text.contains(it)) }

        // No mail app: the letter goes to the clipboard.
        shadowOf(a.application).checkActivities(true)
        a.binding.safetyList.getChildAt(2).performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("Мой ник: Steve"))
    }

    @Test
    fun muteKeepsAcrossRestartIgnoringCase() {
        val a = start()
        Safety.setMutedByMe(a, "Herobrine", true)
        // A restart: a new activity, and Safety's cache gone as in a new process.
        Safety::class.java.getDeclaredField("mutedCache").apply { isAccessible = true }.set(null, null)
        val b = start()
        assertTrue(Safety.isMutedByMe(b, "HEROBRINE"))
        Safety.setMutedByMe(b, "heroBRINE", false)
        assertFalse(Safety.isMutedByMe(b, "Herobrine"))
    }

    @Test
    fun chosenFontReachesDialogsAndTheNextStart() {
        val a = start()
        a.binding.fontFiveBtn.performClick()
        val face = a.binding.settingsNick.typeface
        assertEquals(a.binding.fontFiveBtn.typeface, face)
        assertNotEquals(a.binding.fontSystemBtn.typeface, face)
        a.binding.safetyList.getChildAt(0).performClick()
        assertTrue(inDialog(TextView::class.java).any { it.text == Safety.RULES && it.typeface == face })
        assertEquals(face, start().binding.codeCommand.typeface)
    }

    @Test
    fun codeCardShowsTheTokenAndUnbindingChangesIt() {
        val a = start()
        val b = a.binding
        assertEquals("", b.codeValue.text.toString())
        Account.prefs(a).edit().putString("nick", "Steve").apply()
        shadowOf(Looper.getMainLooper()).idle()
        val token = Account.token(a, "Steve")
        assertEquals(SettingsPane.COMMAND + token, b.codeCommand.text.toString())
        b.copyCodeBtn.performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(b.codeCommand.text, clip.getItemAt(0).text)
        b.unbindHereBtn.performClick()
        assertNotEquals(token, b.codeValue.text.toString())
        assertEquals(SettingsPane.COMMAND + Account.token(a, "Steve"), b.codeCommand.text.toString())
    }
}
