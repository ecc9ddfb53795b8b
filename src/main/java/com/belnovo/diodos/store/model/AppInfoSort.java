/*
 * Enum of AppInfo orderings; each constant can be passed wherever a Comparator is expected.
 */
package com.belnovo.diodos.store.model;

import com.google.android.material.internal.ToolbarUtils$1;

import java.util.Comparator;

public enum AppInfoSort implements Comparator {
    Label(new ToolbarUtils$1(1)),
    PackageName(new ToolbarUtils$1(2)),
    InstallTime(new ToolbarUtils$1(3)),
    UpdateTime(new ToolbarUtils$1(4));
    
    public final Comparator delegate;

    AppInfoSort(Comparator delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // Both arguments are cast to AppInfo, so any other type throws ClassCastException.
        return this.delegate.compare((AppInfo) o1, (AppInfo) o2);
    }
}
