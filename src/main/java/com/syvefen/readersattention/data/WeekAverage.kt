/*
 * The figures of an average active day, as Sessions.average folds them, and how many days counted.
 */
package com.syvefen.readersattention.data

data class WeekAverage(val reflexOpenings: Int, val reflexMillis: Long, val days: Int)
