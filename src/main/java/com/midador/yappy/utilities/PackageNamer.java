package com.midador.yappy.utilities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.midador.endlessjabber.EJApp;

import java.util.HashMap;
import java.util.List;

/**
 * Caches application labels by package name. Only found names are cached, so an unknown package is
 * looked up again on every call.
 */
public class PackageNamer {
    static HashMap<String, String> names = new HashMap<String, String>();

    public static String GetAppName(String packageName) {
        if (names.containsKey(packageName))
            return names.get(packageName);

        String value = null;

        final PackageManager pm = EJApp.getAppContext().getPackageManager();

        // Scans every installed package. Returns null when no package matches.
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.compareTo(packageName) == 0) {
                value = packageInfo.applicationInfo.loadLabel(pm).toString();
                break;
            }
        }

        if (value != null) {
            names.put(packageName, value);
        }

        return value;
    }
}
