/*
 * Builds the editable fields of a profile card: a name field pre-filled from the Profile is always
 * added, and link and interval fields only when hasUrl or hasInterval is set. Each created
 * EditText is stored in its Ref, so code holding the same Refs can read the entered text later.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.view.sheet.GroupedSheet
import kotlin.jvm.internal.Ref

internal class EditProfileFieldsAction(
    private val nameEdit: Ref.ObjectRef<EditText?>,
    private val payload: SheetPayload,
    private val hasUrl: Boolean,
    private val urlEdit: Ref.ObjectRef<EditText?>,
    private val hasInterval: Boolean,
    private val intervalEdit: Ref.ObjectRef<EditText?>,
) : (GroupedSheet.Card) -> Unit {
    override fun invoke(card: GroupedSheet.Card) {
        val context = payload.context as Context
        val profile = (payload.value as Profile)

        nameEdit.element = card.field(context.getString(R.string.config_name), profile.name)
        if (hasUrl)
            urlEdit.element = card.field(context.getString(R.string.subscription_link), profile.source, "https://", EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_URI)

        if (hasInterval)
            // The stored interval is in milliseconds and is shown in whole hours, e.g. 7200000 /
            // 3600000 shows "2"; any remainder is dropped.
            intervalEdit.element = card.field(context.getString(R.string.profile_update_interval_hours), (profile.interval / 3600000).toString(), "0", EditorInfo.TYPE_CLASS_NUMBER)
    }
}
