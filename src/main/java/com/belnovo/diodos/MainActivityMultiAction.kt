/*
 * Dispatches callback actions by classId through a single three-argument function whose parameters
 * mean something different for each action. Action 0 shows an update dialog and 1 saves a poster
 * theme's scale and offset. Action 2 creates a profile, and 3 places a new dashboard card and
 * saves its size, theme and order. Action 4 forwards an error, and any other id releases a
 * semaphore. Each branch casts its arguments and target to the types it needs, so passing the
 * wrong types for an id throws ClassCastException. The suppression lets this file reference
 * members that aren't normally visible from here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.belnovo.diodos

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast

import com.belnovo.diodos.activity.PosterThemeSettingsActivity
import com.belnovo.diodos.dialog.UpdateAvailableDialog
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.cards.base.CardFactory
import com.belnovo.diodos.view.cards.base.CardTheme

import kotlin.jvm.functions.Function3

import kotlinx.coroutines.sync.Semaphore

class MainActivityMultiAction(val classId: Int, val target: Any?) :
    Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(
        first: Any?,
        second: Any?,
        third: Any?,
    ): Any? {
        return when (classId) {
            0 -> {
                val latestVersion = first as String
                val url = second as String
                val notes = third as String
                val activity = target as MainActivity
                try {
                    val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    // A missing versionName falls back to 1.0.0. A v is added unless the name
                    // already starts with one in either case, so 1.2.3 becomes v1.2.3 and V2.0
                    // stays V2.0.
                    val simpleVersion = (pInfo.versionName ?: "1.0.0").let {
                        it.startsWith("v", true).let { b -> if (b) it else "v$it" }
                    }
                    UpdateAvailableDialog(
                        activity,
                        simpleVersion,
                        latestVersion,
                        url,
                        notes
                    ).show()
                } catch (e: Exception) {
                    // Any failure, whether in the package lookup or in showing the dialog, is only
                    // logged.
                    Log.e("MainActivity", "Failed to show update dialog", e)
                }
                Unit
            }

            1 -> {
                val scale = first as Float
                val offsetX = second as Float
                val offsetY = third as Float
                val activity = target as PosterThemeSettingsActivity
                // Each value is stored as thousandths in a long, and toLong truncates toward zero:
                // a scale of 1.25 is stored as 1250 and an offset of -0.0015 as -1. Each key goes
                // through its own editor and is applied separately.
                val sp = (activity.uiStore.store.provider.events as SharedPreferences).edit()
                sp.putLong("poster_theme_user_scale_1000", (scale * 1000f).toLong())
                sp.apply()
                val sp2 =
                    (activity.uiStore.store.provider.events as SharedPreferences).edit()
                sp2.putLong(
                    "poster_theme_user_offset_x_1000",
                    (offsetX * 1000f).toLong()
                )
                sp2.apply()
                val sp3 =
                    (activity.uiStore.store.provider.events as SharedPreferences).edit()
                sp3.putLong(
                    "poster_theme_user_offset_y_1000",
                    (offsetY * 1000f).toLong()
                )
                sp3.apply()
                Unit
            }

            2 -> {
                val type = first as Profile.Type
                val name = second as String
                val data = third as String
                (target as ConfigFragment).createProfile(type, name, data)
                Unit
            }

            3 -> {
                val card = first as DashboardCard
                val sizeIndex = second as Int
                val theme = third as CardTheme?
                val fragment = target as DashboardNewFragment
                val existingIds = fragment.draggableAdapter.cards.toList().map { it.id }
                // The order manager derives the new instance's id from the card id and the ids
                // already on the dashboard.
                val instanceId = fragment.cardOrderManager.instanceIdForNewCard(card.id, existingIds)
                val baseCard = CardFactory.getCard(card.type)
                // Only cards with more than one size variant record a preset size for this
                // instance.
                if (baseCard.sizeVariantCount() > 1) {
                    baseCard.presetSize(sizeIndex, fragment.requireContext(), instanceId)
                }
                val editor = fragment.requireContext()
                    .getSharedPreferences("dashboard_card_order", Context.MODE_PRIVATE).edit()
                // A null theme removes any stored theme for the instance. Otherwise both colours
                // are masked to 24 bits and saved as hex, so start 0xFF3366CC and end 0xFF112233
                // give "3366CC,112233".
                if (theme == null) {
                    editor.remove("card_theme@$instanceId")
                } else {
                    // Store the theme colours as RGB hex, without alpha
                    editor.putString(
                        "card_theme@$instanceId",
                        String.format("%06X", theme.start and 0xffffff) + "," +
                            String.format("%06X", theme.end and 0xffffff)
                    )
                }
                editor.apply()
                val placed = card.copy(
                    id = instanceId,
                    size = baseCard.cardSizeFor(sizeIndex, card.size)
                )
                fragment.wireCardClick(placed)
                // When the instance id equals the base card id, the order manager is also told to
                // show that card.
                if (instanceId == card.id) {
                    fragment.cardOrderManager.showCard(placed.id)
                }
                val adapter = fragment.draggableAdapter
                val cards = adapter.cards
                // coerceIn leaves the size unchanged, so the new card is always appended at the
                // end.
                val position = cards.size.coerceIn(0, cards.size)
                cards.add(position, placed)
                adapter.notifyItemInserted(position)
                // Every position is refreshed, not just the new one, and then the whole order is
                // saved.
                adapter.notifyItemRangeChanged(0, cards.size)
                fragment.cardOrderManager.saveCardOrder(fragment.draggableAdapter.cards.toList())
                Toast.makeText(
                    fragment.requireContext(),
                    fragment.getString(R.string.widget_added, placed.title),
                    Toast.LENGTH_SHORT
                ).show()
                Unit
            }

            // The Throwable in the first argument is passed to the target's invoke, and the other
            // two arguments are ignored.
            4 -> {
                @Suppress("UNCHECKED_CAST")
                (target as (Throwable) -> Unit).invoke(first as Throwable)
                Unit
            }

            else -> {
                (target as Semaphore).release()
                Unit
            }
        }
    }
}
