/*
 * Records one app session; its length is end minus start.
 */
package com.syvefen.readersattention.data

data class Session(val pkg: String, val start: Long, val end: Long) {
    val length get() = end - start
}
