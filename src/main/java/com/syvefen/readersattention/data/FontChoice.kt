/*
 * Three font choices stored in Settings, with SANS as the default.
 */
package com.syvefen.readersattention.data

enum class FontChoice { SANS, SERIF, MONO }
