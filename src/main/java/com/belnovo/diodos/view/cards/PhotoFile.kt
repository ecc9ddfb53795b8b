/*
 * Where a photo card keeps its picture: one JPEG per card id under the app's files directory.
 * Characters that cannot stand in a file name (such as the '#' of a second card) are replaced.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import java.io.File

fun photoFile(context: Context, cardId: String): File =
    File(File(context.filesDir, "dashboard_photos"), cardId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".jpg")
