/*
 * Reads the installed applications on a background thread for a loader and keeps those that pass
 * the chosen AppFilter. It drops the app's own free and premium packages and returns the rest
 * sorted by AppLabelComparator. With VISUALIZE_SELECTED_APPS, a package is kept only if
 * PackageName.findByPackageName finds it under selectionId through the content resolver.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.garvidex.garvidex.calendar.PackageName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstalledAppLoader extends androidx.loader.content.AsyncTaskLoader<ArrayList<InstalledAppLoader.AppInfo>> {
    private final AppFilter filter;
    /**
     * Read only by the selected-apps filter, to scope the lookup.
     */
    private final long selectionId;

    public InstalledAppLoader(Context context, AppFilter appFilter, long selectionId) {
        super(context);
        this.filter = appFilter;
        this.selectionId = selectionId;
    }

    /**
     * Uses case-sensitive String.compareTo, so "Zoo" sorts before "apple".
     */
    static int compareByLabel(AppInfo first, AppInfo second) {
        return first.label.compareTo(second.label);
    }

    @Override
    public ArrayList<AppInfo> loadInBackground() {
        ArrayList<AppInfo> appInfoList = new ArrayList<>();

        PackageManager packageManager = getContext().getPackageManager();
        List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo applicationInfo : applicationInfoList) {

            // A set FLAG_SYSTEM marks a system app: the user filter skips these apps and the
            // system filter skips all others.
            if(filter == AppFilter.VISUALIZE_USER_APPS && ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                continue;
            }
            else if(filter == AppFilter.VISUALIZE_SYSTEM_APPS && ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
                continue;
            }
            else if(filter == AppFilter.VISUALIZE_SELECTED_APPS) {
                // Runs one content-resolver query for each installed app that reaches this branch.
                PackageName pkg = PackageName.findByPackageName(getContext().getContentResolver(), selectionId, applicationInfo.packageName);
                if(pkg == null)
                    continue;
            }
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = applicationInfo.packageName;
            // This check runs after the filters, so the selected filter still queries for these
            // two packages before they are dropped.
            if(appInfo.packageName.equals("com.garvidex.garvidex.free") || appInfo.packageName.equals("com.garvidex.garvidex.premium"))
                continue;

            // The label and icon are loaded only for apps that are kept.
            appInfo.label = applicationInfo.loadLabel(packageManager).toString();
            appInfo.icon = applicationInfo.loadIcon(packageManager);
            appInfoList.add(appInfo);
        }

        Collections.sort(appInfoList, AppLabelComparator.INSTANCE);

        return appInfoList;
    }

    public enum AppFilter {
        VISUALIZE_USER_APPS, VISUALIZE_SYSTEM_APPS, VISUALIZE_SELECTED_APPS
    }
    /**
     * A non-static inner class, so each instance holds a reference to its loader; the strings
     * default to empty and the icon stays null until filled in.
     */
    public class AppInfo {
        public String packageName = "";
        public String label = "";
        public Drawable icon;
    }

}
