/*
 * Hosts the whole UI as one Compose tree whose screen is chosen from nav.current, and every screen
 * gets the shared Nav and App. Settings from Prefs drive ReaderTheme, and Bars keeps the system
 * bar icons readable against the theme's darkness. An open_settings extra, whether at launch or in
 * a later intent, brings up the Settings screen. Each resume bumps App.version, and each pause
 * refreshes the home-screen widget.
 */
package com.syvefen.readersattention

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.syvefen.readersattention.ui.AppDayScreen
import com.syvefen.readersattention.ui.DeliveredScreen
import com.syvefen.readersattention.ui.HomeScreen
import com.syvefen.readersattention.ui.LocalColors
import com.syvefen.readersattention.ui.Nav
import com.syvefen.readersattention.ui.OPEN_SETTINGS
import com.syvefen.readersattention.ui.ReaderTheme
import com.syvefen.readersattention.ui.Screen
import com.syvefen.readersattention.ui.SettingsScreen
import com.syvefen.readersattention.ui.SlotsScreen
import com.syvefen.readersattention.ui.WeekScreen
import com.syvefen.readersattention.widget.AttentionWidget

class MainActivity : ComponentActivity() {
    /**
     * There is one Nav per activity instance; screens push onto it, and its current value picks
     * what setContent draws.
     */
    private val nav = Nav()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as App
        // Settings is pushed on top of the starting screen only when the extra is true; a missing
        // intent or extra leaves nav as it is.
        if (intent?.getBooleanExtra(OPEN_SETTINGS, false) == true) nav.push(Screen.Settings)

        setContent {
            // Collecting the settings flow recomposes the theme whenever Prefs emits new settings.
            val settings by app.prefs.settings.collectAsState()
            ReaderTheme(settings) {
                Bars()
                // The branches cover every Screen case; AppDay also carries the package whose day
                // is shown.
                when (val s = nav.current) {
                    Screen.Home -> HomeScreen(nav, app)
                    Screen.Week -> WeekScreen(nav, app)
                    is Screen.AppDay -> AppDayScreen(nav, app, s.pkg)
                    Screen.Settings -> SettingsScreen(nav, app)
                    Screen.Slots -> SlotsScreen(nav, app)
                    Screen.Delivered -> DeliveredScreen(nav, app)
                }
            }
        }
    }

    // Reopened with the settings extra: show settings unless already there.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this check, a repeated intent would stack a second Settings entry on top of the
        // one already shown.
        if (intent.getBooleanExtra(OPEN_SETTINGS, false) && nav.current != Screen.Settings)
            nav.push(Screen.Settings)
    }

    /**
     * Anything that collects App.version sees a new value each time the user comes back, and can
     * reload its data.
     */
    override fun onResume() {
        super.onResume()
        (application as App).version.value++
    }

    override fun onPause() {
        super.onPause()
        // Refresh the home-screen widget when leaving.
        AttentionWidget.refresh(this)
    }

    @Composable
    private fun Bars() {
        val view = LocalView.current
        val dark = LocalColors.current.isDark
        // Keyed on dark, the effect runs again only when the theme switches between light and
        // dark.
        LaunchedEffect(dark) {
            WindowInsetsControllerCompat(window, view).apply {
                // Light-appearance bars draw dark icons, which suits a light theme; in a dark
                // theme they are turned off.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
}
