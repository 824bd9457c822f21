/*
 * Implements Res by passing each lookup to the Context's resources: s formats a string, q picks a
 * plural form for n, and a returns an array.
 */
package com.syvefen.readersattention

import android.content.Context

// Res backed by the app's Android resources.
class AndroidRes(private val context: Context) : Res {
    override fun s(id: Int, vararg args: Any) = context.getString(id, *args)
    override fun q(id: Int, n: Int, vararg args: Any) = context.resources.getQuantityString(id, n, *args)
    override fun a(id: Int) = context.resources.getStringArray(id)
}
