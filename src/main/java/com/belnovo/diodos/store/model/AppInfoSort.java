/*
 * Enum of AppInfo orderings; each constant can be passed wherever a Comparator is expected.
 */
package com.belnovo.diodos.store.model;

import java.util.Comparator;

public enum AppInfoSort implements Comparator {
    Label((a, b) -> ((AppInfo) a).getLabel().compareToIgnoreCase(((AppInfo) b).getLabel())),
    PackageName((a, b) -> ((AppInfo) a).getPackageName().compareTo(((AppInfo) b).getPackageName())),
    InstallTime((a, b) -> Long.compare(((AppInfo) a).getInstallTime(), ((AppInfo) b).getInstallTime())),
    UpdateTime((a, b) -> Long.compare(((AppInfo) a).getUpdateDate(), ((AppInfo) b).getUpdateDate()));
    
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
