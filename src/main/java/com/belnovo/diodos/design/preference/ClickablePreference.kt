/*
 * A Preference that can also be given a function to use when it is clicked.
 */
package com.belnovo.diodos.design.preference

interface ClickablePreference : Preference {
    var summary: CharSequence?

    fun clicked(clicked: () -> Unit)
}
