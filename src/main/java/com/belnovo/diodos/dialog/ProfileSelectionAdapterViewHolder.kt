/*
 * Holds the checkbox and the three text views of one profile row. They are looked up once, when
 * the holder is built, so binding a reused row does not search its view tree again.
 */
package com.belnovo.diodos.dialog

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.adapter.ProvidersAdapter
import com.belnovo.diodos.meta.R

class ProfileSelectionAdapterViewHolder(
    private val adapter: ProvidersAdapter,
    view: View
) : RecyclerView.ViewHolder(view) {
    val checkBox: CheckBox = view.findViewById(R.id.checkbox_profile)
    val nameText: TextView = view.findViewById(R.id.text_profile_name)
    val sourceText: TextView = view.findViewById(R.id.text_profile_source)
    val statusText: TextView = view.findViewById(R.id.textProfileStatus)
}
