/*
 * Holds the material settings for the navigation capsule; useLiquidGlass is true only when
 * advancedMaterial is on and effect is exactly "liquid".
 */
package com.belnovo.diodos.util

internal object NavigationCapsuleMaterial {
    data class MaterialState(
        val effect: String,
        val advancedMaterial: Boolean,
        val isDarkMode: Boolean,
    ) {
        val useLiquidGlass: Boolean
            get() = advancedMaterial && effect == "liquid"

        // Hash and text list advancedMaterial before effect
        override fun hashCode(): Int =
            (advancedMaterial.hashCode() * 31 + effect.hashCode()) * 31 + isDarkMode.hashCode()

        override fun toString(): String =
            "MaterialState(advancedMaterial=$advancedMaterial, effect=$effect, isDarkMode=$isDarkMode)"
    }
}
