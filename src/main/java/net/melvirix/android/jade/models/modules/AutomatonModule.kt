/*
 * Mutable data class extending Module: nullable fields start as null, numbers start at zero,
 * commands starts as an empty list, and states keeps its insertion order.
 */
package net.melvirix.android.jade.models.modules

import net.melvirix.android.jade.models.WifiConfiguration

data class AutomatonModule (
        var points: Int = 0,
        var wifi: WifiConfiguration? = null,
        var host: String? = null,
        var securityTimeLimit: Int = 0,
        var recipeId: String? = null,
        var recipe: String? = null,
        var states: LinkedHashMap<String, AutomatonState>? = null,
        var commands: MutableList<AutomatonCommand> = mutableListOf()
) : Module()
