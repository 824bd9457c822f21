/*
 * The plain text components that every screen and the pause are drawn with: a page, its title,
 * text, rows, menus and a prompt, all in the colours and type of the reader's theme.
 */
package com.syvefen.readersattention.ui

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R

/**
 * Tiled palettes take tileGap off the inner padding: 20 − 8 = 12 dp inside plus the 8 dp gap
 * outside keeps tiled text in line with plain rows.
 */
val rowPadH = 20.dp
/**
 * The vertical padding of rows and screen titles.
 */
val rowPadV = 14.dp
val tileGap = 8.dp

/**
 * onClick runs after the menu has been dismissed.
 */
class MenuItem(val label: String, val sub: String? = null, val onClick: () -> Unit)

/** The theme's background under the status bar, holding a screen. */
@Composable
fun Page(content: @Composable BoxScope.() -> Unit) = Box(
    Modifier.fillMaxSize().background(LocalColors.current.bg).windowInsetsPadding(WindowInsets.statusBars),
    content = content,
)

/**
 * The back arrow and the right-hand action appear only when onBack or right is given. The title
 * takes the width left over and is cut to one line.
 */
@Composable
fun ScreenTitle(text: String, onBack: (() -> Unit)? = null, right: String? = null, onRight: () -> Unit = {}) {
    val size = LocalTypo.current.tile
    Row(Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = rowPadV),
        verticalAlignment = Alignment.CenterVertically) {
        // clickable comes before padding, so the 14 dp gap is part of the tap area.
        if (onBack != null) T("←", Modifier.noRippleClickable(onBack).padding(end = 14.dp), size)
        T(text, Modifier.weight(1f), size, maxLines = 1)
        if (right != null) T(right, Modifier.noRippleClickable(onRight).padding(start = 14.dp), size)
    }
}

/**
 * The base text: theme colour and font, ellipsis when maxLines is reached, and the theme's
 * alignment unless align is given.
 */
@Composable
fun T(
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = LocalTypo.current.title,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) {
    val typo = LocalTypo.current
    // Without a maxLines argument the text never ellipsizes.
    BasicText(text, modifier, TextStyle(LocalColors.current.fg, size, fontFamily = typo.font,
        textAlign = align ?: typo.align), overflow = TextOverflow.Ellipsis, maxLines = maxLines)
}

/** Secondary text: smaller and dimmed. */
@Composable
fun Small(text: String, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE, align: TextAlign? = null) {
    val typo = LocalTypo.current
    // Colour is at 70 % alpha and size is 0.82 of the title size, whatever size the caller's
    // neighbours use.
    BasicText(text, modifier, TextStyle(LocalColors.current.fg.copy(alpha = 0.7f), typo.title * 0.82f,
        fontFamily = typo.font, textAlign = align ?: typo.align), overflow = TextOverflow.Ellipsis, maxLines = maxLines)
}

/** A tappable row: an optional label above, the title, an optional subtitle below. */
@Composable
fun TextRow(
    title: String,
    subtitle: String? = null,
    describe: String? = null,
    selected: Boolean = false,
    titleStyle: TextUnit = LocalTypo.current.tile,
    onClick: () -> Unit,
) {
    val colors = LocalColors.current
    // The order matters. tileCard puts the gap outside the tile, the selection tint lies inside
    // it, clickable keeps the ripple within the tile, and the inner padding comes last.
    Column(Modifier.fillMaxWidth().tileCard()
        .then(if (selected) Modifier.background(colors.fg.copy(alpha = 0.12f)) else Modifier)
        .clickable(onClick = onClick)
        .padding(horizontal = if (colors.tiles) rowPadH - tileGap else rowPadH, vertical = rowPadV)) {
        // The label is capped at 2 lines, the title at 3 and the subtitle at 2.
        describe?.let { Small(it, maxLines = 2) }
        T(title, size = titleStyle, maxLines = 3)
        subtitle?.let { Small(it, Modifier.padding(top = 2.dp), maxLines = 2) }
    }
}

/** A menu over the screen; tapping an item closes it first, tapping outside or back only closes it. */
@Composable
fun TextMenu(title: String?, items: List<MenuItem>, extras: List<MenuItem> = emptyList(), onDismiss: () -> Unit) =
    Overlay(onDismiss) {
        title?.let { T(it, Modifier.padding(horizontal = rowPadH, vertical = rowPadV), LocalTypo.current.tile, 2) }
        // onDismiss runs before the item's action, so an action that opens another menu or prompt
        // does so once this one is closed.
        for (item in items) TextRow(item.label, subtitle = item.sub) { onDismiss(); item.onClick() }
        // The rule shows only when extras follow.
        if (extras.isNotEmpty()) Rule()
        for (item in extras) TextRow(item.label, subtitle = item.sub) { onDismiss(); item.onClick() }
    }

/** Asks for one line of text; the field takes the focus, and OK or the keyboard's done hands it on. */
@Composable
fun TextPrompt(
    title: String,
    initial: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    selectAll: Boolean = false,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) = Overlay(onCancel) {
    val colors = LocalColors.current
    val typo = LocalTypo.current
    // Remembered without keys, so a later change to initial does not reset the field. selectAll
    // selects all the text so typing replaces it; otherwise the caret goes to the end.
    var value by remember {
        mutableStateOf(TextFieldValue(initial, if (selectAll) TextRange(0, initial.length) else TextRange(initial.length)))
    }
    val focus = remember { FocusRequester() }
    T(title, Modifier.padding(horizontal = rowPadH, vertical = rowPadV), typo.tile, 2)
    BasicTextField(value, { value = it },
        Modifier.fillMaxWidth().padding(horizontal = rowPadH).focusRequester(focus),
        textStyle = TextStyle(colors.fg, typo.tile, fontFamily = typo.font),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone(value.text) }),
        singleLine = true, cursorBrush = SolidColor(colors.fg))
    Rule(Modifier.padding(top = 4.dp))
    TextRow(stringResource(R.string.action_ok)) { onDone(value.text) }
    TextRow(stringResource(R.string.action_cancel), onClick = onCancel)
    // Runs once, after the first composition has attached the requester to the field.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

/** A card in the middle of a dimmed screen. */
@Composable
private fun Overlay(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val colors = LocalColors.current
    // Back dismisses the overlay instead of leaving the screen.
    BackHandler(onBack = onDismiss)
    // The background at 85 % alpha dims what lies below, and tapping this dimmed area dismisses.
    Box(Modifier.fillMaxSize().background(colors.bg.copy(alpha = 0.85f)).noRippleClickable(onDismiss)) {
        Column(Modifier.align(Alignment.Center).fillMaxWidth().padding(24.dp)
            .background(colors.bg, RoundedCornerShape(12.dp)).noRippleClickable {}.padding(vertical = 8.dp)) {
            content()
        }
    }
}

/**
 * A 1 dp line at 20 % of the text colour, inset like the rows.
 */
@Composable
fun Rule(modifier: Modifier = Modifier) = Box(
    modifier.fillMaxWidth().padding(horizontal = rowPadH).height(1.dp)
        .background(LocalColors.current.fg.copy(alpha = 0.2f))
)

@Composable
fun VSpace(height: Dp) = Spacer(Modifier.height(height))

/** A short haptic tick to call on a tap, which does nothing while haptics are off. */
@Composable
fun rememberTick(): () -> Unit {
    val view = LocalView.current
    val app = LocalContext.current.applicationContext as App
    val settings by app.prefs.settings.collectAsState()
    val on = settings.haptics
    // Keyed on the view and the setting, so the returned lambda changes when haptics are switched.
    return remember(view, on) { { if (on) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) } }
}

/** In palettes drawn as tiles, a rounded tile with a gap around it; elsewhere nothing. */
fun Modifier.tileCard(): Modifier = composed {
    // composed lets the modifier read LocalColors where it is applied.
    val colors = LocalColors.current
    // The padding comes before the background, so the gap stays outside the rounded tile: 8 dp at
    // the sides and 4 dp above and below, which puts 8 dp between stacked tiles.
    if (!colors.tiles) this
    else padding(horizontal = tileGap, vertical = tileGap / 2)
        .background(colors.fg.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
}

/**
 * With no interaction source and no indication, a tap shows no ripple or press highlight.
 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
