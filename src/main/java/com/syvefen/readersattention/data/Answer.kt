package com.syvefen.readersattention.data

/**
 * an answer given for an app: when it was given, which ask it was (index) and what was answered.
 */
data class Answer(val pkg: String, val t: Long, val index: Int, val text: String?)
