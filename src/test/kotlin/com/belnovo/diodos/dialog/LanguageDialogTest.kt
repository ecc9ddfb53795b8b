/*
 * Drives LanguageDialog as the language picker, given a current code and a String callback. It
 * also drives it as the template picker, given a current template, a TargetFormat and a
 * ConfigTemplate callback. In both modes the dialog fills radioGroup with RadioButtons, and radios
 * reads them back in order.
 */
package com.belnovo.diodos.dialog

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.converter.ConfigTemplate
import com.belnovo.diodos.converter.SubscriptionConverter.TargetFormat
import com.belnovo.diodos.converter.TemplateManager
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The language picker (job 45) and the converter's template picker (job 50). */
@RunWith(AppTestRunner::class)
class LanguageDialogTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)

    private fun LanguageDialog.radios() = (radioGroup as RadioGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) as RadioButton } }

    @Test
    fun pickersOfferTheCurrentChoiceAndReturnTheCheckedOne() {
        val languages = mutableListOf<String>()
        val language = LanguageDialog(context, "en") { languages.add(it) }.apply { show() }
        // With en current, the second of the two radios starts checked; checking the first and
        // confirming returns zh.
        assertEquals(listOf(false, true), language.radios().map { it.isChecked })
        language.radios()[0].isChecked = true
        language.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(listOf("zh"), languages)

        val picked = mutableListOf<ConfigTemplate>()
        // With no current template, nothing is checked yet. Each radio's tag is a template id, and
        // for CLASH_META every id has the clash_meta_ prefix.
        val picker = LanguageDialog(context, null, TargetFormat.CLASH_META) { picked.add(it) }.apply { show() }
        val ids = picker.radios().map { it.tag as String }
        assertTrue(ids.isNotEmpty() && ids.all { it.startsWith("clash_meta_") })
        // Confirming with no radio checked neither calls back nor closes the dialog.
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(picked.isEmpty() && picker.isShowing)
        picker.radios().last().isChecked = true
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(listOf(ids.last()), picked.map { it.id })
        // For the CLASH format no clash_meta_ template is offered, even though a current template
        // is passed in.
        val others = LanguageDialog(context, TemplateManager.templates.first(), TargetFormat.CLASH) {}.apply { show() }
        assertTrue(others.radios().none { (it.tag as String).startsWith("clash_meta_") })
    }
}
