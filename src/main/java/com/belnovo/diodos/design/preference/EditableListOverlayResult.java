/*
 * The three outcomes an editable list overlay can report: cancel, apply or reset.
 */
package com.belnovo.diodos.design.preference;

public enum EditableListOverlayResult {
    Cancel,
    Apply,
    Reset
}
