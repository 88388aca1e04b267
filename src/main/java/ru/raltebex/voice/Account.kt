package ru.raltebex.voice

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * The nick that the voice pane keeps ("nick" in prefs "raltebex") and the token that this app makes
 * for it (`token_$nick`): a random code that the chat command links to the nick in the game.
 */
object Account {
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("raltebex", Context.MODE_PRIVATE)

    fun nick(context: Context): String = prefs(context).getString("nick", "").orEmpty().trim()

    /** The token for [nick], made and kept when there is none yet. */
    fun token(context: Context, nick: String): String =
        prefs(context).getString("token_$nick", null) ?: newCode().also {
            prefs(context).edit().putString("token_$nick", it).apply()
        }

    /** The signed-in pair (nick, token) that the shop's calls take, or null without a nick. */
    fun who(context: Context): Pair<String, String>? =
        nick(context).takeIf { it.isNotEmpty() }?.let { it to token(context, it) }

    /** Forgets the token of [nick], or of every nick on this device when [nick] is null. */
    fun forget(context: Context, nick: String?) {
        val p = prefs(context)
        val keys = if (nick != null) listOf("token_$nick") else p.all.keys.filter { it.startsWith("token_") }
        p.edit().apply { keys.forEach { remove(it) } }.apply()
    }

    private fun newCode(): String {
        val random = SecureRandom()
        return String(CharArray(8) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })
    }
}
