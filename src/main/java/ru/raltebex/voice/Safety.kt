/*
 * Shows the chat-rules dialog, builds the complaint form, composes support emails, and keeps a
 * per-device set of locally muted nicks. showRules opens a scrollable text dialog whose neutral
 * button calls report(null). report builds its form in code and validates it when the positive
 * button is tapped, then turns the answers into a plain-text letter for mail. mail sends an
 * ACTION_SENDTO intent; if no app can take it, the text goes to the clipboard and the support
 * address is shown instead. Every dialog goes through show, and the companion's mute functions
 * share a volatile cache backed by the "raltebex" preferences file.
 */
package ru.raltebex.voice

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Правила общения и жалобы, которые видны пользователю.
 *
 * Два экрана:
 *  - «Правила общения»;
 *  - «Пожаловаться» — форма, которая собирает текст и открывает почту с уже готовым
 *    письмом в поддержку.
 */
class Safety(
    private val activity: AppCompatActivity,
    private val applyFonts: (View) -> Unit
) {
    /** Экран правил общения. */
    fun showRules() {
        // The text sits inside a ScrollView so long rules stay readable on short screens; the
        // horizontal padding matches the form in report.
        val body = TextView(activity).apply {
            text = RULES
            textSize = 15f
            setTextColor(color(R.color.text))
            setLineSpacing(0f, 1.15f)
            setPadding(dp(24), dp(8), dp(24), dp(8))
        }
        // report(null) opens the general form, which offers nicks from the voice room instead of a
        // prefilled name.
        show(
            MaterialAlertDialogBuilder(activity)
                .setTitle("Правила общения")
                .setView(ScrollView(activity).apply { addView(body) })
                .setPositiveButton("Понятно", null)
                .setNeutralButton("Пожаловаться") { _, _ -> report(null) }
        )
    }

    /**
     * Форма жалобы. [nick] — если жалоба на конкретного игрока;
     * null — общая форма с подсказками из голосовой комнаты.
     */
    fun report(nick: String?) {
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(8), dp(24), 0)
        }

        col.addView(label("Ник нарушителя"))
        // At most 32 characters and no keyboard suggestions; the field starts empty when nick is
        // null.
        val nickInput = input("Ник в Minecraft").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            filters = arrayOf(InputFilter.LengthFilter(32))
            setText(nick ?: "")
        }
        col.addView(nickInput, lp(6))

        // Если ник не передали — подсказываем тех, кто сейчас в голосовой комнате.
        val heard = VoiceService.participants.filterNot { it.equals(nick, true) }
        // Chips appear only when no nick was passed and at least one participant is present, and
        // only the first 12 participants are used.
        if (nick == null && heard.isNotEmpty()) {
            val chips = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            for (who in heard.take(12)) {
                // Tapping a chip replaces the field text and moves the cursor to its end, so the
                // user can keep typing after the name.
                val chip = pill(who) {
                    nickInput.setText(who)
                    nickInput.setSelection(who.length)
                }
                chips.addView(chip, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) })
            }
            // The row scrolls sideways without a scrollbar, so many chips stay on one line.
            col.addView(HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                addView(chips)
            }, lp(8))
        }

        col.addView(label("Что делает игрок"), lp(16))
        val reasons = RadioGroup(activity)
        // Соответствие id кнопки → текст причины.
        val reasonById = HashMap<Int, String>()
        for (r in REASONS) {
            val b = RadioButton(activity)
            // Each button needs a unique id for RadioGroup to track the checked one, and the same
            // id is the key back to its reason text.
            b.id = View.generateViewId()
            reasonById[b.id] = r
            b.text = r
            b.textSize = 15f
            b.setTextColor(color(R.color.text))
            b.buttonTintList = ColorStateList.valueOf(color(R.color.primary))
            reasons.addView(b)
        }
        col.addView(reasons, lp(2))

        col.addView(label("Что случилось и когда (если можешь)"), lp(12))
        // Details are optional, capped at 600 characters, and shown in 2 to 5 lines with text
        // starting at the top left.
        val details = input("Например: во время Столбов обозвал меня и друга").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
            maxLines = 5
            gravity = Gravity.TOP or Gravity.START
            filters = arrayOf(InputFilter.LengthFilter(600))
        }
        col.addView(details, lp(6))

        // Stays hidden until a validation message is set in the positive-button listener.
        val error = TextView(activity).apply {
            textSize = 13f
            setTextColor(color(R.color.danger))
            visibility = View.GONE
        }
        col.addView(error, lp(8))

        col.addView(TextView(activity).apply {
            text = "Разговоры не записываются — поэтому опиши, что произошло. " +
                "Откроется почта с готовым письмом, останется его отправить."
            textSize = 12f
            setTextColor(color(R.color.text_muted))
        }, lp(8))

        // When show returns null because the activity is closing, the form is not shown and no
        // listener is attached.
        val dialog = show(
            MaterialAlertDialogBuilder(activity)
                .setTitle("Пожаловаться на игрока")
                .setView(ScrollView(activity).apply { addView(col) })
                .setPositiveButton("Отправить", null)
                .setNegativeButton("Отмена", null)
        ) ?: return

        // Replacing the listener after show stops the default auto-dismiss, so a failed check
        // keeps the dialog open with the user's input. getButton only returns the button once the
        // dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val who = nickInput.text.toString().trim()
            // With nothing selected, checkedRadioButtonId is -1, which has no entry in reasonById,
            // so reason is null.
            val reason = reasonById[reasons.checkedRadioButtonId]
            // The nick is checked first, so with both fields empty only the nick message appears.
            val problem = when {
                who.isEmpty() -> "Впиши ник нарушителя так, как он написан в игре."
                reason == null -> "Выбери, что делает игрок."
                else -> null
            }
            if (problem != null) {
                error.text = problem
                error.visibility = View.VISIBLE
                return@setOnClickListener
            }
            dialog.dismiss()

            // Each line is "label: value". For example, with nick "Steve" and no details, the
            // letter has Нарушитель, Что делает, Когда пожаловался and Мой ник lines, then the app
            // name and version.
            val text = buildString {
                append("Нарушитель: $who").append('\n')
                append("Что делает: $reason").append('\n')
                // Details that are blank after trimming add no line at all.
                details.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                    append("Что случилось: $it").append('\n')
                }
                // Day, full month name and year in the Russian locale, then 24-hour time, taken
                // when the button is tapped.
                append("Когда пожаловался: " +
                        SimpleDateFormat("d MMMM yyyy, HH:mm", Locale("ru")).format(Date()))
                    .append('\n')
                append("Мой ник: ${myNick().ifEmpty { "не указан" }}").append('\n')
                append("RalteBex ${appVersion()}")
            }
            mail("Жалоба на игрока $who", text)
        }
    }

    /** Письмо в поддержку. */
    fun writeSupport() {
        // The two leading newlines leave empty space above the signature for the user's own
        // question.
        val text = buildString {
            append("\n\n")
            append("Мой ник: ${myNick().ifEmpty { "не указан" }}").append('\n')
            append("RalteBex ${appVersion()}")
        }
        mail("Вопрос по RalteBex", text)
    }

    /** Открыть почту с заполненным письмом. Без почтового клиента текст копируется в буфер
     *  и показывается адрес поддержки. */
    private fun mail(subject: String, body: String) {
        // The bare mailto: URI limits handlers to mail apps; the recipient, subject and body
        // travel as extras.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // ActivityNotFoundException means no installed app handles SENDTO, so the fallback below
        // runs.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("RalteBex", "$subject\n\n$body"))
            // The clipboard holds the subject, a blank line, then the body, so one paste carries
            // the whole letter.
            show(
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Напиши нам на почту")
                    .setMessage(
                        "На телефоне нет почтового приложения. Текст письма скопирован — " +
                        "отправь его на $SUPPORT_EMAIL с любой почты."
                    )
                    .setPositiveButton("Хорошо", null)
            )
        }
    }

    private fun show(builder: MaterialAlertDialogBuilder): AlertDialog? {
        // Skips dialogs on a finishing or destroyed activity and returns null so callers can stop.
        if (activity.isFinishing || activity.isDestroyed) return null
        // applyFonts runs after show because the decor view is only complete once the dialog is
        // displayed.
        return builder.show().apply { window?.decorView?.let(applyFonts) }
    }

    // --- Виджеты формы ---

    private fun label(text: String) = TextView(activity).apply {
        this.text = text
        textSize = 13f
        setTextColor(color(R.color.text_muted))
    }

    private fun input(hintText: String) = EditText(activity).apply {
        setBackgroundResource(R.drawable.input_bg)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        setTextColor(color(R.color.text))
        setHintTextColor(color(R.color.text_muted))
        hint = hintText
        textSize = 16f
    }

    /** Кнопка-пилюля с подписью. */
    private fun pill(text: String, onClick: () -> Unit) = TextView(activity).apply {
        this.text = text
        textSize = 14f
        setTextColor(color(R.color.text))
        setPadding(dp(14), 0, dp(14), 0)
        gravity = Gravity.CENTER
        // A minimum height of 48dp keeps each chip an easy touch target, even with zero vertical
        // padding.
        minHeight = dp(48)
        background = GradientDrawable().apply {
            setColor(color(R.color.chip))
            cornerRadius = dp(14).toFloat()
        }
        setOnClickListener { onClick() }
    }

    /**
     * Full-width, wrap-height params whose top margin is given in dp and converted here.
     */
    private fun lp(top: Int = 0) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }

    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    /**
     * Truncates toward zero, for example 14 at density 2.75 gives 38.5, which becomes 38 pixels.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    /**
     * Reads key "nick" from the same preferences file the mute list uses; a missing value becomes
     * an empty string.
     */
    private fun myNick(): String =
        activity.getSharedPreferences("raltebex", Context.MODE_PRIVATE).getString("nick", "") ?: ""

    /**
     * Any failure or null versionName yields an empty string, so the letter still ends with the
     * app name.
     */
    private fun appVersion(): String = runCatching {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
    }.getOrNull().orEmpty()

    companion object {
        /** Адрес для жалоб и вопросов. */
        const val SUPPORT_EMAIL = "support@blockvoice.example"

        const val OFFER_URL = "https://blockvoice.example/offer.html"

        const val PRIVACY_URL = "https://blockvoice.example/privacy.html"

        // List order is the radio-button order in report, and the last entry serves as the
        // catch-all.
        private val REASONS = listOf(
            "Оскорбляет или травит",
            "Угрожает",
            "Матерится, говорит непристойности",
            "Шумит, включает музыку в микрофон",
            "Рекламирует, надоедает одним и тем же",
            "Выдаёт себя за администрацию",
            "Другое"
        )

        /** Локальный mute: заглушить игрока только для себя. */
        private const val PREF_MUTED = "mutedPlayers"

        /** Кэш заглушённых ников, чтобы не читать SharedPreferences при каждой проверке. */
        @Volatile private var mutedCache: Set<String>? = null

        // Nicks are lowercased both when stored and when checked, so the lookup ignores case.
        fun isMutedByMe(context: Context, nick: String): Boolean =
            muted(context).contains(nick.lowercase())

        fun setMutedByMe(context: Context, nick: String, on: Boolean) {
            val key = nick.lowercase()
            // plus and minus build a new set, so a set already returned by muted is never changed
            // in place.
            val next = if (on) muted(context) + key else muted(context) - key
            // The cache is updated before the asynchronous apply, so the next isMutedByMe already
            // sees the change.
            mutedCache = next
            context.getSharedPreferences("raltebex", Context.MODE_PRIVATE)
                .edit().putStringSet(PREF_MUTED, next).apply()
        }

        // The first call copies the stored set into the cache; later calls return the cache
        // without touching preferences.
        private fun muted(context: Context): Set<String> = mutedCache ?: context
            .getSharedPreferences("raltebex", Context.MODE_PRIVATE)
            .getStringSet(PREF_MUTED, emptySet())!!
            .toSet()
            .also { mutedCache = it }

        /** Правила общения в голосе. */
        val RULES = """В голосе RalteBex нельзя:

• оскорблять, унижать и травить других игроков;
• угрожать и призывать к насилию;
• унижать за национальность, веру, пол и внешность;
• материться и говорить непристойности;
• шуметь, кричать и включать музыку в микрофон;
• рекламировать другие серверы, сайты и каналы, надоедать одним и тем же;
• выдавать себя за администрацию;
• выпрашивать и рассказывать чужие личные данные: адреса, телефоны, пароли.

Что будет за нарушение
Администрация блокирует нарушителя на сервере. Без игры голос тоже не работает: его не слышно, и он не слышит других.

Если тебе мешают
• Нажми на значок динамика рядом с ником в списке «В разговоре» — ты перестанешь слышать этого игрока. Остальные его слышат, пока администрация не разберётся.
• Пожалуйся — флажок рядом с ником или «Пожаловаться на игрока» в настройках. Мы рассматриваем каждую жалобу."""
    }
}
