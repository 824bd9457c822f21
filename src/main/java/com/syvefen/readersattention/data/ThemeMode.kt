/*
 * Theme choices stored in Settings, where DARK is the default.
 */
package com.syvefen.readersattention.data

enum class ThemeMode { DARK, LIGHT, SYSTEM, LAVANDE, SAUGE, NORDIQUE, TERRACOTTA, COQUETTE, MILITANTE, TORRIDE, NATURE }
