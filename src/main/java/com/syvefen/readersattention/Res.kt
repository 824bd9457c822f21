/*
 * Declares the string lookups served by AndroidRes, so callers need only a Res.
 */
package com.syvefen.readersattention

// String resource access, so callers need no Context.
interface Res {
    fun s(id: Int, vararg args: Any): String
    fun q(id: Int, n: Int, vararg args: Any): String
    fun a(id: Int): Array<String>
}
