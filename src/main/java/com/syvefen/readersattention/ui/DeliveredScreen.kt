/*
 * Builds a screen that splits the launchable apps into a delivered group and an offered group,
 * each ordered by display name. Taps write back through app.prefs. Because settings is collected
 * as state, each write recomposes the screen and moves the row to the other group. A small helper
 * also cycles a pause level.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.data.PAUSE_BREATH
import com.syvefen.readersattention.data.PAUSE_FIRM
import com.syvefen.readersattention.data.PAUSE_LIGHT
import com.syvefen.readersattention.data.PAUSE_OFF
import com.syvefen.readersattention.data.Usage

/**
 * Lists the launchable apps, delivered ones first; tapping a row toggles
 * whether that app is marked as delivered.
 */
@Composable
fun DeliveredScreen(nav: Nav, app: App) {
  val ctx = LocalContext.current
  val settings by app.prefs.settings.collectAsState()
  val t = LocalTypo.current
  // With no keys, the sorted list is built once when the screen enters composition and is not
  // reread on recomposition.
  val apps = remember {
    Usage.launchable(ctx).sortedBy { Usage.name(ctx, it) }
  }
  // The system back gesture pops the screen, just like the title's back action.
  BackHandler { nav.pop() }
  Page {
    Column(Modifier.fillMaxSize()) {
      ScreenTitle(stringResource(R.string.delivered_title), onBack = { nav.pop() })
      // weight(1f) gives the scrolling list all height left over, keeping the inset box below it.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Small(
          stringResource(R.string.delivered_hint),
          modifier = Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 6.dp),
          maxLines = 6,
        )
        // Filtering keeps the name order, and delivered packages that are no longer launchable are
        // never listed.
        val delivered = apps.filter { it in settings.delivered }
        delivered.forEach { pkg ->
          TextRow(
            Usage.name(ctx, pkg),
            selected = true,
            titleStyle = t.title,
            onClick = { app.prefs.setDelivered(pkg, false) },
          )
        }
        // The divider appears only when the delivered group has rows.
        if (delivered.isNotEmpty()) Rule()
        val offered = apps.filterNot { it in settings.delivered }
        offered.forEach { pkg ->
          TextRow(
            Usage.name(ctx, pkg),
            titleStyle = t.title,
            onClick = { app.prefs.setDelivered(pkg, true) },
          )
        }
      }
      // This empty box is padded by the navigation bar inset, so the last row isn't hidden under
      // it.
      Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
    }
  }
}

// Steps the pause level 0 → 1 → 2 → 3; any other level goes back to 0.
fun nextPause(level: Int): Int = when (level) {
  // Four calls starting from 0 return to 0.
  PAUSE_OFF -> PAUSE_LIGHT; PAUSE_LIGHT -> PAUSE_FIRM; PAUSE_FIRM -> PAUSE_BREATH; else -> PAUSE_OFF
}
