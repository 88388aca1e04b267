package ru.raltebex.voice

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.text.InputType
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.raltebex.voice.databinding.ActivityMainBinding

/** The settings pane and the voice pane's code card. */
class SettingsPane(private val activity: MainActivity, private val b: ActivityMainBinding, private val safety: Safety) {
    private val prefs = Account.prefs(activity)
    private val fontButtons = mapOf(b.fontFiveBtn to "five", b.fontSevenBtn to "seven", b.fontTenBtn to "ten", b.fontSystemBtn to null)

    // Prefs keep their listeners weakly: this field, held through the views' listeners, keeps it.
    private val onPref = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "nick" || key == "shopEmail") redraw()
    }

    init {
        row(b.safetyList, "Правила общения") { safety.showRules() }
        row(b.safetyList, "Пожаловаться на игрока") { safety.report(null) }
        row(b.safetyList, "Написать в поддержку") { safety.writeSupport() }
        row(b.safetyList, "Оферта") { open(Safety.OFFER_URL) }
        row(b.safetyList, "Политика конфиденциальности") { open(Safety.PRIVACY_URL) }
        val consent = "Пользуясь голосом, ты принимаешь правила общения и политику конфиденциальности."
        b.consentText.text = SpannableString(consent).apply {
            link("правила общения") { safety.showRules() }
            link("политику конфиденциальности") { open(Safety.PRIVACY_URL) }
        }
        b.consentText.movementMethod = LinkMovementMethod.getInstance()

        for ((btn, key) in fontButtons) {
            // Each button shows its own font; applyFonts leaves the font row alone.
            btn.typeface = typeface(activity, key)
            btn.setOnClickListener {
                prefs.edit().putString("font", key).apply()
                activity.applyFonts(b.root)
                redraw()
            }
        }

        b.copyCodeBtn.setOnClickListener { copyCommand(activity) }
        b.copyAndPlayBtn.setOnClickListener { copyCommand(activity); openMinecraft() }
        b.openMinecraftBtn.setOnClickListener { openMinecraft() }
        b.unbindHereBtn.setOnClickListener { unbind(Account.nick(activity)) }
        b.unbindAllBtn.setOnClickListener { unbind(null) }
        b.settingsEmailBtn.setOnClickListener { editEmail() }
        b.voiceTelegramRow.setOnClickListener { socials().firstOrNull { it.id == "telegram" }?.let { open(it.url) } }

        val version = runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName }.getOrNull()
        b.settingsAbout.text = "RalteBex, версия ${version.orEmpty()}"
        b.serverTitle.text = activity.getString(R.string.server_name)
        b.serverAddress.text = activity.getString(R.string.server_address)

        prefs.registerOnSharedPreferenceChangeListener(onPref)
        redraw()
    }

    /** Also called each time the pane comes into view: the catalog's socials come after the start. */
    fun redraw() {
        val nick = Account.nick(activity)
        val token = prefs.getString("token_$nick", null)
        b.settingsNick.text = if (nick.isEmpty()) "Ник не указан" else "Ник: $nick"
        b.settingsNickState.text = when {
            nick.isEmpty() -> "Впиши ник на вкладке «Голос»."
            token == null -> "Не привязан на этом устройстве."
            else -> "Код привязки на этом устройстве: $token"
        }
        b.unbindHereBtn.isEnabled = nick.isNotEmpty()
        val email = prefs.getString("shopEmail", null)
        b.settingsEmail.text = if (email.isNullOrEmpty()) "Почта для чеков не указана" else "Почта для чеков: $email"

        // The card makes the nick's token when there is none yet.
        val code = if (nick.isEmpty()) null else Account.token(activity, nick)
        b.codeCommand.text = code?.let { COMMAND + it } ?: "Впиши ник, чтобы получить код привязки."
        b.codeValue.text = code.orEmpty()
        b.copyCodeBtn.isEnabled = code != null
        b.copyAndPlayBtn.isEnabled = code != null

        val font = prefs.getString("font", null)
        for ((btn, key) in fontButtons) btn.alpha = if (key == font) 1f else 0.5f

        b.socialList.removeAllViews()
        for (s in socials()) row(b.socialList, "${s.title}\n${s.subtitle}") { open(s.url) }
        activity.applyFonts(b.socialList)
    }

    private fun socials() = activity.shop.catalog?.socials ?: ShopApi.DEFAULT_SOCIALS


    private fun openMinecraft() {
        // An explicit launcher intent needs no package-visibility query; it fails without Minecraft.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MINECRAFT)
        try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Minecraft не установлен", Toast.LENGTH_LONG).show()
        }
    }

    /** Forgets the token of [nick], or of every nick when null; the card then shows a new code. */
    private fun unbind(nick: String?) {
        Account.forget(activity, nick)
        redraw()
        Toast.makeText(activity, "Отвязано. Новый код — на вкладке «Голос»", Toast.LENGTH_SHORT).show()
    }

    private fun editEmail() {
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(prefs.getString("shopEmail", ""))
            hint = "Почта для чеков"
        }
        val box = LinearLayout(activity).apply {
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("Почта для чеков")
            .setView(box)
            .setPositiveButton("Сохранить") { _, _ ->
                prefs.edit().putString("shopEmail", input.text.toString().trim().ifEmpty { null }).apply()
            }
            .setNeutralButton("Очистить") { _, _ -> prefs.edit().remove("shopEmail").apply() }
            .setNegativeButton("Отмена", null)
            .show().window?.decorView?.let(activity::applyFonts)
    }

    private fun open(url: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun row(list: LinearLayout, title: String, onClick: () -> Unit) {
        list.addView(TextView(activity).apply {
            text = title
            textSize = 16f
            setTextColor(ContextCompat.getColor(activity, R.color.text))
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(48)
            setOnClickListener { onClick() }
        })
    }

    private fun SpannableString.link(part: String, onClick: () -> Unit) {
        val at = indexOf(part)
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }, at, at + part.length, 0)
    }

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    companion object {
        /** The chat command that links the code to the nick in the game. */
        const val COMMAND = "/voice link "

        /** Copies the chat command that links this device's code to the nick in the game. */
        fun copyCommand(context: Context) {
            val code = Account.nick(context).takeIf { it.isNotEmpty() }?.let { Account.token(context, it) } ?: return
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("RalteBex", COMMAND + code))
            Toast.makeText(context, "Команда скопирована — вставь её в чат игры", Toast.LENGTH_SHORT).show()
        }
        private const val MINECRAFT = "com.mojang.minecraftpe"
        private val FONTS = mapOf("five" to R.font.five, "seven" to R.font.seven, "ten" to R.font.ten)

        /** The font kept under [key] in prefs ("font"); the system's when null. */
        fun typeface(context: Context, key: String?): Typeface =
            FONTS[key]?.let { ResourcesCompat.getFont(context, it) } ?: Typeface.DEFAULT

        /** Sets [face] on every TextView under [v] but [skip], keeping each one's bold or italic. */
        fun setFont(v: View, face: Typeface, skip: View?) {
            if (v === skip) return
            if (v is TextView) v.setTypeface(face, v.typeface?.style ?: Typeface.NORMAL)
            if (v is ViewGroup) for (i in 0 until v.childCount) setFont(v.getChildAt(i), face, skip)
        }
    }
}
