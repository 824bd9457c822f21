/*
 * The colours of each ThemeMode as ARGB Longs, shared by the screens and the widget. SYSTEM takes
 * the dark or the light palette as the night mode says; tiles marks the palettes whose rows are
 * drawn as tiles.
 */
package com.syvefen.readersattention.data

data class Palette(val bg: Long, val fg: Long, val isDark: Boolean, val tiles: Boolean = false)

object Palettes {
    private val dark = Palette(0xFF121212, 0xFFE8E6E3, true)
    private val light = Palette(0xFFFAFAF7, 0xFF1C1C1C, false)

    fun of(mode: ThemeMode, dark: Boolean): Palette = when (mode) {
        ThemeMode.DARK -> this.dark
        ThemeMode.LIGHT -> light
        ThemeMode.SYSTEM -> if (dark) this.dark else light
        ThemeMode.LAVANDE -> Palette(0xFFEDE7F6, 0xFF3A2E5C, false)
        ThemeMode.SAUGE -> Palette(0xFFE3EBDD, 0xFF2F3B2A, false)
        ThemeMode.NORDIQUE -> Palette(0xFF2E3440, 0xFFECEFF4, true)
        ThemeMode.TERRACOTTA -> Palette(0xFFF3E3D6, 0xFF6B2E1A, false)
        ThemeMode.COQUETTE -> Palette(0xFFFBE4EC, 0xFF7A2546, false, tiles = true)
        ThemeMode.MILITANTE -> Palette(0xFF1B1B1B, 0xFFFF6B5E, true, tiles = true)
        ThemeMode.TORRIDE -> Palette(0xFF3B0A0A, 0xFFFFD3B0, true, tiles = true)
        ThemeMode.NATURE -> Palette(0xFFE6EFD8, 0xFF23401F, false, tiles = true)
    }

    /** The theme after [mode] in ThemeMode's order, wrapping to the first. */
    fun next(mode: ThemeMode): ThemeMode = ThemeMode.values()[(mode.ordinal + 1) % ThemeMode.values().size]

    /** A stored theme name; DARK for null or a name that is no ThemeMode. */
    fun parse(name: String?): ThemeMode = ThemeMode.values().firstOrNull { it.name == name } ?: ThemeMode.DARK
}
