/*
 * Defines the view holder for one navigation-item row of the navigation settings list; the list
 * itself is driven by STUNServerAdapter in mode 3, so the outer class has no members of its own.
 */
package com.belnovo.diodos.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R

class NavigationItemAdapter {
    /**
     * Icon, title, description, the enable toggle and the drag handle of one row, looked up once.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.nav_icon)
        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.nav_description)
        val toggle: SwitchCompat = view.findViewById(R.id.toggle)
        val dragHandle: ImageView = view.findViewById(R.id.drag_handle)
    }
}
