package com.belnovo.diodos.onboarding

/** The guide's steps in order, each on the page of its bottom navigation item. */
enum class OnboardingStep(val navigationItemId: String) {
    DASHBOARD("dashboard"),
    CONFIG("config"),
}
