/*
 * Runs one of several deferred MainActivity tasks, picked by classId. Case 0 builds the onboarding
 * overlay. It creates an OnboardingController, inflates the welcome and card layouts and stores
 * their views, accent colour and click handlers in the controller's fields. It then attaches the
 * overlay over the activity content and registers the controller's back callback. Case 1 shows the
 * disclaimer dialog, case 3 clears the tablet-settings refresh state, and every other value
 * recreates the activity.
 */
package com.belnovo.diodos

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.diodos.dialog.DiodosDisclaimerDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.onboarding.CardReorderDemoView
import com.belnovo.diodos.onboarding.OnboardingClickListener
import com.belnovo.diodos.onboarding.OnboardingController
import com.belnovo.diodos.onboarding.OnboardingOverlayView
import com.belnovo.diodos.onboarding.OrbitHaloView
import com.belnovo.diodos.onboarding.StepProgressView
import com.google.android.material.button.MaterialButton

/**
 * classId chooses the branch in run; any value other than 0, 1 or 3 ends in the recreate branch.
 */
class MainActivityRunnable(
    private val activity: MainActivity,
    private val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                // The runnable may fire late, so no views are built for an activity that is
                // finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) return

                // No onboarding is built while the app lock is active.
                if (activity.isAppLockActive) return

                // The controller calls back into the activity through this bound reference when
                // onboarding needs to navigate.
                val onboardingNavigator = activity::navigateForOnboarding
                val onboarding = OnboardingController(activity, onboardingNavigator)
                // If the activity has no content root, the method returns before any overlay is
                // created.
                val childOrNull = activity.findViewById<ViewGroup>(android.R.id.content) ?: return

                val onboardingOverlayView = OnboardingOverlayView(activity)
                onboardingOverlayView.setAccentColor(onboarding.accentColor)
                onboarding.overlay = onboardingOverlayView
                // Both layouts are inflated against the overlay for layout params but not attached
                // yet; they are added further down, after all their views are wired.
                onboarding.welcome = LayoutInflater.from(activity).inflate(R.layout.view_onboarding_welcome, onboarding.overlay, false)
                onboarding.card = LayoutInflater.from(activity).inflate(R.layout.view_onboarding_card, onboarding.overlay, false)

                (onboarding.welcome.findViewById<View>(R.id.onboarding_welcome_halo) as OrbitHaloView).setAccentColor(onboarding.accentColor)
                val startButton = onboarding.welcome.findViewById<MaterialButton>(R.id.onboarding_welcome_start)
                startButton.backgroundTintList = ColorStateList.valueOf(onboarding.accentColor)
                startButton.setOnClickListener(OnboardingClickListener(onboarding, 2))
                onboarding.welcome.findViewById<View>(R.id.onboarding_welcome_skip).setOnClickListener(OnboardingClickListener(onboarding, 3))
                
                // Welcome parts start at alpha 0, so they are not visible when the overlay first
                // appears.
                for (view in onboarding.welcomeParts()) {
                    view.alpha = 0.0f
                }
                
                onboarding.progress = onboarding.card.findViewById(R.id.onboarding_progress)
                onboarding.titleView = onboarding.card.findViewById<TextView>(R.id.onboarding_title)
                onboarding.messageView = onboarding.card.findViewById<TextView>(R.id.onboarding_message)
                onboarding.illustration = onboarding.card.findViewById<View>(R.id.onboarding_illustration)
                onboarding.reorderDemo = onboarding.card.findViewById<CardReorderDemoView>(R.id.onboarding_reorder_demo)
                onboarding.configLegend = onboarding.card.findViewById<ViewGroup>(R.id.onboarding_config_legend)
                onboarding.skipButton = onboarding.card.findViewById<MaterialButton>(R.id.onboarding_skip)
                onboarding.nextButton = onboarding.card.findViewById<MaterialButton>(R.id.onboarding_next)
                
                val accentColor = onboarding.accentColor
                onboarding.progress.setAccentColor(accentColor)
                // One progress segment per onboarding step, so four steps give four segments.
                onboarding.progress.setSegments(onboarding.steps.size)
                onboarding.reorderDemo.setAccentColor(accentColor)
                onboarding.nextButton.backgroundTintList = ColorStateList.valueOf(accentColor)
                
                // Only the first legend row gets true as its first argument; the other two rows
                // get false.
                onboarding.bindLegend(
                    true,
                    R.id.onboarding_legend_add,
                    R.drawable.ic_baseline_add,
                    R.string.onboarding_config_add_title,
                    R.string.onboarding_config_add_summary
                )
                onboarding.bindLegend(
                    false,
                    R.id.onboarding_legend_update,
                    R.drawable.ic_update_all,
                    R.string.onboarding_config_update_title,
                    R.string.onboarding_config_update_summary
                )
                onboarding.bindLegend(
                    false,
                    R.id.onboarding_legend_js,
                    R.drawable.ic_baseline_code,
                    R.string.onboarding_config_js_title,
                    R.string.onboarding_config_js_summary
                )
                
                // The card's skip and next buttons and the welcome start and skip buttons each get
                // an OnboardingClickListener on this controller, told apart by the integers 0
                // to 3.
                onboarding.skipButton.setOnClickListener(OnboardingClickListener(onboarding, 0))
                onboarding.nextButton.setOnClickListener(OnboardingClickListener(onboarding, 1))
                
                onboarding.overlay.addView(onboarding.welcome)
                onboarding.overlay.addView(onboarding.card, onboarding.cardLayoutParams(true))
                // INVISIBLE, so the card keeps its layout space but stays hidden while
                // the welcome view shows.
                onboarding.card.visibility = View.INVISIBLE
                // MATCH_PARENT in both directions, so the overlay covers the whole
                // content area.
                childOrNull.addView(onboarding.overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                
                // Registered against the activity as lifecycle owner, so the callback is removed
                // when the activity is destroyed.
                activity.onBackPressedDispatcher.addCallback(
                    activity,
                    onboarding.backCallback
                )
                // Posted so it runs only after the overlay has been attached; it receives the
                // controller and the content root.
                onboarding.overlay.post(SharedPostedRunnable(onboarding, 16, childOrNull))
            }
            1 -> {
                if (activity.isFinishing || activity.isDestroyed) return
                // Both handlers are DisclaimerAnswerCallback on the activity, told apart by 0 and 1.
                DiodosDisclaimerDialog(
                    activity,
                    DisclaimerAnswerCallback(activity, 0),
                    DisclaimerAnswerCallback(activity, 1)
                ).show()
            }
            2 -> {
                // recreate is skipped once the activity is finishing or destroyed.
                if (!activity.isDestroyed && !activity.isFinishing) {
                    activity.recreate()
                }
            }
            3 -> {
                // Ends the tablet-settings refresh and sets the stored selection id back to -1.
                activity.isReplacingTabletSettingsForRefresh = false
                activity.tabletSettingsRefreshSelectionId = -1
            }
            else -> {
                // Every other classId recreates the activity under the same guard.
                if (!activity.isDestroyed && !activity.isFinishing) {
                    activity.recreate()
                }
            }
        }
    }
}
