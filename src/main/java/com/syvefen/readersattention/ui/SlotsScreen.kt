/*
 * Shows the configured time slots as minute values, opens a menu when one is tapped, and opens a
 * number prompt to change or add a slot. Settings are read from app.prefs as state. Two nullable
 * state values choose which overlay is shown. Every edit is written back through
 * app.prefs.setSlots, which reaches the screen again through the collected settings.
 */
package com.syvefen.readersattention.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.Batch

// Lists the time slots and lets the user change, add or remove one.
@Composable
fun SlotsScreen(nav: Nav, app: App) {
    // Collected as state, so any setSlots write recomposes the list with the new slots.
    val s by app.prefs.settings.collectAsState()
    val typo = LocalTypo.current
    // Slot whose menu is open
    var editing by remember { mutableStateOf<Int?>(null) }
    // Slot being edited in the prompt; -1 adds a new one
    var prompt by remember { mutableStateOf<Int?>(null) }
    // The system back gesture pops the navigation stack, just like the title's back action.
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.slots_title), { nav.pop() })
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Small(stringResource(R.string.slots_hint),
                    Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 6.dp),
                    maxLines = 6)
                // Each row passes its minute value as the key for the menu and the prompt, not its
                // position in the list.
                s.slots.forEach { min ->
                    TextRow(Words.minutesWord(min)) { editing = min }
                }
                Rule()
                TextRow(stringResource(R.string.add_time), titleStyle = typo.title) { prompt = -1 }
            }
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        // The menu stays open while editing is non-null; dismissing it sets editing back to null.
        editing?.let { min ->
            TextMenu(Words.minutesWord(min), listOfNotNull(
                MenuItem(stringResource(R.string.change_time)) { prompt = min },
                if (s.slots.size > 1) {
                    // Remove is offered only when more than one slot exists, so this menu can
                    // never leave the list empty.
                    MenuItem(stringResource(R.string.remove_time)) { app.prefs.setSlots(s.slots - min) }
                } else null
            )) { editing = null }
        }
        // When a slot is being changed, its current value is prefilled and selected; when one is
        // being added (min is -1), the field starts empty.
        prompt?.let { min ->
            TextPrompt(
                stringResource(R.string.time_prompt),
                if (min >= 0) Words.minutesWord(min) else "",
                keyboardType = KeyboardType.Number,
                selectAll = min >= 0,
                onDone = { text ->
                    Batch.parseTime(text)?.let {
                        // If parseTime returns null, the slots stay unchanged, but the prompt
                        // still closes. For example, with slots [30, 90], changing 90 to a parsed
                        // value t gives [30, t], while adding gives [30, 90, t].
                        app.prefs.setSlots((if (min >= 0) s.slots - min else s.slots) + it)
                    }
                    prompt = null
                },
                onCancel = { prompt = null }
            )
        }
    }
}
