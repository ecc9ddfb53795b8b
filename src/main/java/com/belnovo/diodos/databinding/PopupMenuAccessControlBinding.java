/*
 * Gathers the views of the access-control popup menu into final fields. These cover the sort rows
 * with their radio buttons, a reverse-order row and checkbox, a system-apps row and checkbox, the
 * selection actions, and the import and export entries. The object keeps no state beyond these
 * references. Whoever inflates the layout must look up each view and hand it to the constructor.
 */
package com.belnovo.diodos.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;

public final class PopupMenuAccessControlBinding {

    public final MaterialCheckBox checkboxSortReverse;
    public final MaterialCheckBox checkboxSystemApps;
    public final TextView menuExport;
    public final TextView menuImport;
    public final TextView menuSelectAll;
    public final TextView menuSelectInvert;
    public final TextView menuSelectNone;
    public final TextView menuSelectSmart;
    /**
     * The row containers and the radio buttons further down are held as separate views that share
     * name suffixes: Name, Package, InstallTime and UpdateTime.
     */
    public final LinearLayout menuSortInstallTime;
    public final LinearLayout menuSortName;
    public final LinearLayout menuSortPackage;
    public final LinearLayout menuSortReverse;
    public final LinearLayout menuSortUpdateTime;
    public final LinearLayout menuSystemApps;
    public final MaterialRadioButton radioSortInstallTime;
    public final MaterialRadioButton radioSortName;
    public final MaterialRadioButton radioSortPackage;
    public final MaterialRadioButton radioSortUpdateTime;
    public final LinearLayout rootView;

    /**
     * After rootView, the parameters follow the field list in alphabetical order. Many of them
     * share a type, so swapping two same-typed arguments still compiles and quietly stores the
     * wrong view in a field.
     */
    public PopupMenuAccessControlBinding(LinearLayout rootView, MaterialCheckBox checkboxSortReverse, MaterialCheckBox checkboxSystemApps, TextView menuExport, TextView menuImport, TextView menuSelectAll, TextView menuSelectInvert, TextView menuSelectNone, TextView menuSelectSmart, LinearLayout menuSortInstallTime, LinearLayout menuSortName, LinearLayout menuSortPackage, LinearLayout menuSortReverse, LinearLayout menuSortUpdateTime, LinearLayout menuSystemApps, MaterialRadioButton radioSortInstallTime, MaterialRadioButton radioSortName, MaterialRadioButton radioSortPackage, MaterialRadioButton radioSortUpdateTime) {
        this.rootView = rootView;
        this.checkboxSortReverse = checkboxSortReverse;
        this.checkboxSystemApps = checkboxSystemApps;
        this.menuExport = menuExport;
        this.menuImport = menuImport;
        this.menuSelectAll = menuSelectAll;
        this.menuSelectInvert = menuSelectInvert;
        this.menuSelectNone = menuSelectNone;
        this.menuSelectSmart = menuSelectSmart;
        this.menuSortInstallTime = menuSortInstallTime;
        this.menuSortName = menuSortName;
        this.menuSortPackage = menuSortPackage;
        this.menuSortReverse = menuSortReverse;
        this.menuSortUpdateTime = menuSortUpdateTime;
        this.menuSystemApps = menuSystemApps;
        this.radioSortInstallTime = radioSortInstallTime;
        this.radioSortName = radioSortName;
        this.radioSortPackage = radioSortPackage;
        this.radioSortUpdateTime = radioSortUpdateTime;
    }

}
