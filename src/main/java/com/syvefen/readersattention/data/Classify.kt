/*
 * decides whether a package counts as a reflex app. isReflex consults the reader's explicit reflex
 * and tool sets first and only falls back to defaultReflex, which tests android's category number
 * before the package prefixes in known.
 */
package com.syvefen.readersattention.data

/**
 * reflex or tool: reflex apps are the compulsive ones that get opened without thought; tools are the rest.
 *
 * defaults: android's own game, video and social categories, or a package in the known list, are reflexes;
 * music with youtube in its name stays a tool. anything else is a tool.
 * the reader's own choices always win over the defaults.
 */
object Classify {
    /**
     * matches none of the three reflex categories, so only the package checks decide.
     */
    const val CATEGORY_UNDEFINED = -1
    const val CATEGORY_GAME = 0     // android's own game category
    const val CATEGORY_VIDEO = 2
    const val CATEGORY_SOCIAL = 4

    /** package names and prefixes recognised as reflexes by default. */
    val known = listOf(
        // social, video & streaming
        "com.instagram.",
        "com.zhiliaoapp.musically",        // tiktok
        "com.ss.android.ugc.",
        "com.facebook.katana",             // facebook
        "com.facebook.lite",
        "com.snapchat.",
        "com.twitter.",                    // twitter / x
        "com.reddit.",
        "com.google.android.youtube",
        "com.netflix.",
        "tv.twitch.",
        "com.pinterest",
        "com.bereal.",
        "com.tumblr",
        "com.linkedin.",
        "com.disney.disneyplus",
        "com.amazon.avod",
        // games
        "com.king.",
        "com.supercell.",
        "com.rovio.",
        "com.zynga.",
        "com.gameloft.",
        "com.miniclip.",
        "com.playrix.",
        "com.mojang.",
        "com.ea.game",
        "com.nianticlabs.",
        "com.dts.freefireth",
        "com.tencent.ig",
        "com.activision.",
        "com.roblox.",
        "com.innersloth.",
        "com.kiloo.subwaysurf",
        "com.imangi.",
        "com.outfit7."
    )

    /** reflex if android's category marks it as game, video or social, or if it is one of the known reflex apps. */
    fun defaultReflex(pkg: String, category: Int): Boolean {
        // category is checked first, so a youtube music package with a video category is still a
        // reflex.
        if (category == CATEGORY_GAME || category == CATEGORY_VIDEO || category == CATEGORY_SOCIAL) return true
        // youtube music stays a tool
        if (pkg.contains("youtube") && pkg.contains("music")) return false
        // an entry ending in a dot matches the bare name or anything below it, so com.instagram.
        // matches com.instagram and com.instagram.android; entries without a dot match any package
        // starting with that text.
        return known.any { pkg == it.trimEnd('.') || pkg.startsWith(it) }
    }

    /** an explicit choice of the reader always wins over the default rules. */
    fun isReflex(pkg: String, category: Int, reflexChoices: Set<String>, toolChoices: Set<String>): Boolean {
        // checked before the tool set, so a package in both counts as a reflex.
        if (pkg in reflexChoices) return true
        if (pkg in toolChoices) return false
        return defaultReflex(pkg, category)
    }
}
