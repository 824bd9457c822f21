/*
 * The reader's theme: ReaderTheme turns Settings into the palette of LocalColors and the font,
 * text sizes and alignment of LocalTypo, which every component below reads.
 */
package com.syvefen.readersattention.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.syvefen.readersattention.data.Align
import com.syvefen.readersattention.data.FontChoice
import com.syvefen.readersattention.data.Palettes
import com.syvefen.readersattention.data.Settings
import com.syvefen.readersattention.data.TextSize
import com.syvefen.readersattention.data.ThemeMode

/**
 * colorsOf wraps the palette's stored bg and fg colours as Compose Colors; isDark and tiles are
 * passed through from the same palette unchanged.
 */
data class ReaderColors(val bg: Color, val fg: Color, val isDark: Boolean, val tiles: Boolean)

/** title is the size of rows and sentences, tile the size of headline rows. */
data class Typo(val title: TextUnit, val tile: TextUnit, val font: FontFamily, val align: TextAlign)

/**
 * Anything composed outside ReaderTheme sees the DARK palette, with the system taken as dark.
 * Because this local is static, providing a new value recomposes the whole content, not only the
 * components that read it.
 */
val LocalColors = staticCompositionLocalOf { colorsOf(ThemeMode.DARK, true) }
/**
 * These defaults equal what ReaderTheme gives for TextSize.MEDIUM and FontChoice.SANS, with any
 * alignment other than CENTER.
 */
val LocalTypo = staticCompositionLocalOf { Typo(17.sp, 21.sp, FontFamily.SansSerif, TextAlign.Start) }

private fun colorsOf(mode: ThemeMode, dark: Boolean) =
    Palettes.of(mode, dark).let { ReaderColors(Color(it.bg), Color(it.fg), it.isDark, it.tiles) }

@Composable
fun ReaderTheme(settings: Settings, content: @Composable () -> Unit) {
    // A when used as a value must cover every case, so a new TextSize needs its own pair here.
    // LARGE, for example, gives 20 sp rows and 25 sp headline rows.
    val (title, tile) = when (settings.textSize) {
        TextSize.SMALL -> 15.sp to 18.sp
        TextSize.MEDIUM -> 17.sp to 21.sp
        TextSize.LARGE -> 20.sp to 25.sp
    }
    val font = when (settings.font) {
        FontChoice.SANS -> FontFamily.SansSerif
        FontChoice.SERIF -> FontFamily.Serif
        FontChoice.MONO -> FontFamily.Monospace
    }
    val align = if (settings.align == Align.CENTER) TextAlign.Center else TextAlign.Start
    // isSystemInDarkTheme is read during composition, so a change in the system's dark setting
    // recomposes this and calls Palettes.of again with the new value.
    CompositionLocalProvider(
        LocalColors provides colorsOf(settings.theme, isSystemInDarkTheme()),
        LocalTypo provides Typo(title, tile, font, align),
        content = content,
    )
}
