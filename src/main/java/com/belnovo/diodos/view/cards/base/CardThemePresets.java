/*
 * Builds a fixed, ordered list of Preset entries, each pairing a string resource for the theme's
 * name with a two-colour CardTheme made by the preset helper.
 */
package com.belnovo.diodos.view.cards.base;

import com.belnovo.diodos.meta.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

// Named colour pairs offered as card themes; each pair is given as ARGB values.
public abstract class CardThemePresets {

    /**
     * Built once when the class loads, in display order.
     */
    public static final List<Preset> all = CollectionsKt.listOf(new Preset[]{
            preset(R.string.card_theme_preset_dawn, 4292227948L, 4293949263L),
            preset(R.string.card_theme_preset_flame, 4291176512L, 4293810749L),
            preset(R.string.card_theme_preset_amber, 4290924554L, 4293889536L),
            preset(R.string.card_theme_preset_forest, 4279455326L, 4283406955L),
            preset(R.string.card_theme_preset_jade, 4278942320L, 4281312626L),
            preset(R.string.card_theme_preset_sea, 4279525498L, 4281177028L),
            preset(R.string.card_theme_preset_night, 4279181351L, 4281095012L),
            preset(R.string.card_theme_preset_indigo, 4282345179L, 4286796000L),
            preset(R.string.card_theme_preset_grape, 4283382415L, 4288961720L),
            preset(R.string.card_theme_preset_rose, 4287503211L, 4292227948L),
            preset(R.string.card_theme_preset_graphite, 4280493350L, 4284112742L),
            preset(R.string.card_theme_preset_dusk, 4281687165L, 4290077566L)
    });

    /**
     * Narrowing each long to int keeps only its low 32 bits, so a value above Integer.MAX_VALUE
     * becomes a negative int with the same bit pattern; taking longs lets the list use full colour
     * literals that would not compile as int literals.
     */
    public static Preset preset(int i, long j, long j2) {
        return new Preset(i, new CardTheme((int) j, (int) j2));
    }

    public static final class Preset {
        public final int nameRes;
        public final CardTheme theme;

        public Preset(int nameRes, CardTheme theme) {
            this.nameRes = nameRes;
            this.theme = theme;
        }

        /**
         * Two presets are equal only when both the name resource and the theme match; a different
         * theme under the same name resource is unequal.
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Preset)) {
                return false;
            }
            Preset preset = (Preset) obj;
            if (nameRes != preset.nameRes) {
                return false;
            }
            if (!theme.equals(preset.theme)) {
                return false;
            }
            return true;
        }

        /**
         * Mixes both fields that equals compares, so equal presets always hash alike; for example
         * nameRes 2 adds 62 to the theme's hash.
         */
        @Override
        public final int hashCode() {
            return theme.hashCode() + (nameRes * 31);
        }

        @Override
        public final String toString() {
            return "Preset(nameRes=" + nameRes + ", theme=" + theme + ")";
        }
    }
}
