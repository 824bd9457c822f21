/*
 * The app's screens and the stack that Nav keeps of them. The stack is Compose state, so pushing
 * or popping redraws the activity; the first screen is never popped.
 */
package com.syvefen.readersattention.ui

import androidx.compose.runtime.mutableStateListOf

sealed interface Screen {
    data object Home : Screen
    data object Week : Screen
    data class AppDay(val pkg: String) : Screen
    data object Settings : Screen
    data object Slots : Screen
    data object Delivered : Screen
}

class Nav {
    private val stack = mutableStateListOf<Screen>(Screen.Home)

    val current: Screen get() = stack.last()

    fun push(screen: Screen) { stack.add(screen) }

    fun pop() { if (stack.size > 1) stack.removeAt(stack.size - 1) }
}
