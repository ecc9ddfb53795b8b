/*
 * Result callback for one row of the custom rule list, chosen by classId. Instance 0 handles the
 * row menu: choice 0 opens the exit sheet with an instance 1 as its callback, and choice 1 deletes
 * the rule. Instance 1 then writes the picked exit string into row i.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.converter.CustomRule

class CustomRuleRowCallback private constructor(
    private val classId: Int,
    private val activity: CustomRoutingActivity,
    private val i: Int,
    private val rule: CustomRule
) : (Any?) -> Unit {

    // Applies the exit picked for the rule in row i.
    constructor(activity: CustomRoutingActivity, i: Int, rule: CustomRule) : this(1, activity, i, rule)

    // Handles the row menu choice (0 = change exit, 1 = delete) for the rule in row i.
    constructor(activity: CustomRoutingActivity, rule: CustomRule, i: Int) : this(0, activity, i, rule)

    override fun invoke(value: Any?) {
        if (classId == 0) {
            val which = value as Int
            if (which == 0) {
                activity.showExitSheet(
                    rule.value,
                    "custom_rules",
                    activity.rulesIcon,
                    "custom_rules",
                    rule.exit,
                    emptySet(),
                    true,
                    CustomRuleRowCallback(activity, i, rule)
                )
            } else if (which == 1) {
                val current = activity.spec
                // Removing by index drops only row i, even when another rule has the same
                // contents.
                val rules = current.customRules.filterIndexed { index, _ -> index != i }
                activity.updateSpec(current.copy(customRules = rules), true)
            }
        } else {
            // The spec is read when the exit is picked, not when the sheet opened. The list is
            // copied, so the old spec's list is never changed in place.
            val rules = ArrayList(activity.spec.customRules)
            rules[i] = rule.copy(exit = value as String)
            activity.updateSpec(activity.spec.copy(customRules = rules), true)
        }
    }
}
