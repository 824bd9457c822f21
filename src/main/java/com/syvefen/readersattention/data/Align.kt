/*
 * Two alignment choices: left-aligned or centered, nothing else.
 */
package com.syvefen.readersattention.data

enum class Align { LEFT, CENTER }
