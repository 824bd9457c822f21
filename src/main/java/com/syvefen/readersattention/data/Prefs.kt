/*
 * Keeps reading settings and per-app answers in two private SharedPreferences files and publishes
 * settings as a StateFlow. Every setter writes its key with apply(), and the registered change
 * listener then rebuilds the whole Settings snapshot through read(), so collectors see an update
 * once the write lands. Setters for sets and maps copy the current snapshot, change the copy and
 * write the whole value back. Answers sit in their own file, keyed by time and package, and old
 * ones are pruned each time a new one is recorded.
 */
package com.syvefen.readersattention.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Pause level codes stored as ints under "pause_level" and inside "pause_levels"; PAUSE_OFF (0) is
 * what read() falls back to when nothing is stored.
 */
const val PAUSE_LIGHT = 1
const val PAUSE_FIRM = 2
const val PAUSE_BREATH = 3
const val PAUSE_OFF = 0

class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val answersSp = context.getSharedPreferences("answers", Context.MODE_PRIVATE)
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<Settings> = _settings

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to its listeners. Any
     * key change in "settings" rereads every value, not just the changed one.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        _settings.value = read()
    }

    init { sp.registerOnSharedPreferenceChangeListener(listener) }

    /**
     * Missing keys give defaults: dark theme, haptics on, batching off, no pause. The evening
     * default of 1320 minutes after midnight is 22:00.
     */
    private fun read() = Settings(
        theme = enumOr(sp.getString("theme", null), ThemeMode.DARK),
        font = enumOr(sp.getString("font", null), FontChoice.SANS),
        textSize = enumOr(sp.getString("text_size", null), TextSize.MEDIUM),
        align = enumOr(sp.getString("align", null), Align.LEFT),
        haptics = sp.getBoolean("haptics", true),
        reflex = sp.getStringSet("reflex", emptySet()) ?: emptySet(),
        tools = sp.getStringSet("tools", emptySet()) ?: emptySet(),
        pauseLevel = sp.getInt("pause_level", PAUSE_OFF),
        wordMinutes = sp.getInt("word_minutes", 0),
        eveningMinutes = sp.getInt("evening_minutes", 1320), // 22:00
        pauseLevels = parseLevels(sp.getString("pause_levels", null)),
        batching = sp.getBoolean("batching", false),
        slots = Batch.parseSlots(sp.getString("slots", null)),
        delivered = sp.getStringSet("delivered", emptySet()) ?: emptySet(),
    )

    /**
     * Parses "pkg=level" pairs joined by ';', which is the format setPauseFor writes. For example,
     * "a=1;b=x;=2" yields {a=1}, because entries with an empty key or a non-integer value are
     * dropped. Null or empty input gives an empty map.
     */
    private fun parseLevels(s: String?): Map<String, Int> =
        (s ?: "").split(';').mapNotNull {
            val k = it.substringBefore('=', "")
            val v = it.substringAfter('=', "").toIntOrNull()
            if (k.isEmpty() || v == null) null else k to v
        }.toMap()

    /**
     * A stored name that matches no constant falls back to the default instead of throwing.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, default: T): T =
        if (name == null) default else runCatching { enumValueOf<T>(name) }.getOrDefault(default)

    fun setTheme(m: ThemeMode) { sp.edit().putString("theme", m.name).apply() }
    fun setFont(f: FontChoice) { sp.edit().putString("font", f.name).apply() }
    fun setTextSize(t: TextSize) { sp.edit().putString("text_size", t.name).apply() }
    fun setAlign(a: Align) { sp.edit().putString("align", a.name).apply() }
    fun setHaptics(v: Boolean) { sp.edit().putBoolean("haptics", v).apply() }
    fun setPauseLevel(v: Int) { sp.edit().putInt("pause_level", v).apply() }
    fun setWordMinutes(v: Int) { sp.edit().putInt("word_minutes", v).apply() }
    fun setEveningMinutes(v: Int) { sp.edit().putInt("evening_minutes", v).apply() }

    /**
     * A null level removes the app's own entry from the map.
     */
    fun setPauseFor(pkg: String, level: Int?) {
        val m = HashMap(_settings.value.pauseLevels)
        if (level == null) m.remove(pkg) else m[pkg] = level
        sp.edit().putString("pause_levels", m.entries.joinToString(";") { "${it.key}=${it.value}" }).apply()
    }

    fun setBatching(v: Boolean) { sp.edit().putBoolean("batching", v).apply() }
    fun setSlots(v: List<Int>) { sp.edit().putString("slots", Batch.formatSlots(v)).apply() }
    fun setDelivered(pkg: String, always: Boolean) {
        val d = HashSet(_settings.value.delivered)
        if (always) d.add(pkg) else d.remove(pkg)
        sp.edit().putStringSet("delivered", d).apply()
    }

    fun nextTheme() = setTheme(Palettes.next(_settings.value.theme))

    /** Flip a package between reflex and tool; the other set drops it. */
    fun setReflex(pkg: String, reflex: Boolean) {
        val r = HashSet(_settings.value.reflex)
        val t = HashSet(_settings.value.tools)
        // The package ends up in exactly one of the two sets, and both sets go out in one edit.
        if (reflex) { r.add(pkg); t.remove(pkg) } else { t.add(pkg); r.remove(pkg) }
        sp.edit().putStringSet("reflex", r).putStringSet("tools", t).apply()
    }

    fun isReflex(pkg: String, category: Int): Boolean =
        Classify.isReflex(pkg, category, _settings.value.reflex, _settings.value.tools)

    /** Store an answer; free text, when given, is kept instead of the index. */
    fun recordAnswer(pkg: String, t: Long, index: Int, text: String? = null) {
        // A record for the same time and package overwrites the earlier one. The "t:" or "i:"
        // prefix tells answers() how to read the value back.
        val e = answersSp.edit().putString(
            "$t|$pkg",
            if (text != null) "t:$text" else "i:$index"
        )
        // A key whose time prefix is not a number counts as 0, so it is always pruned. The
        // removals share the editor with the new put, so one apply() commits both.
        val cutoff = t - 777_600_000L // drop answers older than 9 days
        answersSp.all.keys
            .filter { (it.substringBefore('|').toLongOrNull() ?: 0L) < cutoff }
            .forEach { e.remove(it) }
        e.apply()
    }

    /** Answers logged in [from, to), sorted by time. */
    fun answers(from: Long, to: Long): List<Answer> =
        answersSp.all
            .mapNotNull { (k, v) ->
                val t = k.substringBefore('|').toLongOrNull() ?: return@mapNotNull null
                // Non-string values are skipped.
                val s = v as? String ?: return@mapNotNull null
                if (t < from || t >= to) return@mapNotNull null
                // Text answers carry index -1, and so do index answers whose number fails to
                // parse. The package is everything after the first '|'.
                if (s.startsWith("t:")) Answer(k.substringAfter('|'), t, -1, s.substring(2))
                else Answer(k.substringAfter('|'), t, s.substringAfter(':').toIntOrNull() ?: -1, null)
            }
            .sortedBy { it.t }
}
