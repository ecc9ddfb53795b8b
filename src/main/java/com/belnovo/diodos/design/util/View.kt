/*
 * The content frame of an activity, the parent a design's layout is inflated against.
 */
package com.belnovo.diodos.design.util

import android.app.Activity
import android.view.ViewGroup

val Activity.root: ViewGroup
    get() = findViewById(android.R.id.content)
