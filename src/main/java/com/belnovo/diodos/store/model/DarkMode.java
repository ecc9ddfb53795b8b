/*
 * Dark-mode setting values: Auto, ForceLight and ForceDark.
 */
package com.belnovo.diodos.store.model;

public enum DarkMode {
    Auto,
    ForceLight,
    ForceDark
}
