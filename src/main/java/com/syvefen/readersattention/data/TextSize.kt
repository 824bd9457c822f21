/*
 * Three text size steps stored in Settings, with MEDIUM as the default.
 */
package com.syvefen.readersattention.data

enum class TextSize { SMALL, MEDIUM, LARGE }
