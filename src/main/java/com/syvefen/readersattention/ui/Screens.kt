/*
 * Shared helpers for the screens: rememberDays reads raw events off the main thread once per data
 * version and rebuilds the day list from them whenever a relevant setting changes, so a settings
 * change triggers no new read. The open functions send the user to system settings pages, and
 * pauseName maps a pause mode number to its label.
 */
package com.syvefen.readersattention.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit
import com.syvefen.readersattention.AndroidRes
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.data.Day
import com.syvefen.readersattention.data.Ev
import com.syvefen.readersattention.data.PAUSE_BREATH
import com.syvefen.readersattention.data.PAUSE_FIRM
import com.syvefen.readersattention.data.PAUSE_LIGHT
import com.syvefen.readersattention.data.Usage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val OPEN_SETTINGS = "open_settings"

/** Читает события в фоновом потоке и собирает из них дни;
 *  перечитывает при смене версии данных. */
@Composable
fun rememberDays(app: App): List<Day>? {
    val ctx = LocalContext.current
    val version by app.version.collectAsState()
    val settings by app.prefs.settings.collectAsState()
    // Stays null until the first load finishes, so callers receive null as a loading state rather
    // than an empty list.
    var raw by remember {
        mutableStateOf<Pair<List<Ev>, List<Pair<Long, Long>>>?>(null)
    }
    // Keyed on version: a new version cancels a load still running and starts a fresh read.
    LaunchedEffect(version) {
        // Без доступа к статистике идти и читать нечего — не дёргаем журнал.
        raw = if (!Usage.allowed(ctx)) emptyList<Ev>() to emptyList()
              else withContext(Dispatchers.IO) { App.events(ctx, App.DAYS) }
    }
    // Only these three settings are keys, so changing any other setting keeps the cached days;
    // while raw is null the result is null.
    return remember(raw, settings.reflex, settings.tools, settings.eveningMinutes) {
        raw?.let { (counted, taps) -> App.days(ctx, counted, taps, settings) }
    }
}

/** Ресурсы приложения, пересоздаются при смене контекста. */
@Composable
fun rememberRes(): AndroidRes {
    val ctx = LocalContext.current
    // Keyed on the context, so the same instance is reused across recompositions until
    // LocalContext supplies a different one.
    return remember(ctx) { AndroidRes(ctx) }
}

/**
 * The new-task flag allows starting from a context that is not an Activity.
 */
fun openUsageAccess(context: Context) =
    context.startActivity(
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )

fun openAccessibility(context: Context) =
    context.startActivity(
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )

/**
 * Uses the action as a literal string; the flag serves the same purpose as above.
 */
fun openNotificationAccess(context: Context) =
    context.startActivity(
        Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )

/** Подпись режима паузы. */
@Composable
fun pauseName(i: Int): String = stringResource(
    when (i) {
        // Any value outside 1 to 3, such as 0 or -1, shows the off label.
        PAUSE_LIGHT -> R.string.pause_light
        PAUSE_FIRM -> R.string.pause_firm
        PAUSE_BREATH -> R.string.pause_breath
        else -> R.string.off
    }
)

/** Сплошная строка списка: только внутренний отступ. */
@Composable
fun ReadRow(
    text: String,
    fontSize: TextUnit = LocalTypo.current.title
) = T(
    text,
    Modifier
        .fillMaxWidth()
        .padding(horizontal = rowPadH, vertical = rowPadV * 0.7f),
    fontSize,
    maxLines = 1
)
