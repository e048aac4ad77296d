/*
 * Decides whether the app can read and write shared external storage, choosing the check by API
 * level. It uses all-files access from API 30, install-time grants before API 23 and runtime
 * grants in between, and also requires legacy storage mode on API 29.
 */
package br.com.renmelin.assistido;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

final class StorageAccess {
    private StorageAccess(){}

    static boolean hasPermission(Context context) {
        // From API 30 only the all-files access grant counts; the read and write permissions are
        // not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        // Below API 23 permissions are granted at install and checkSelfPermission does not exist,
        // so PackageManager.checkPermission is asked about the app's own package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getPackageManager().checkPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE, context.getPackageName()
            ) == PackageManager.PERMISSION_GRANTED && context.getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()
            ) == PackageManager.PERMISSION_GRANTED;
        }
        // Both read and write must be granted; either one alone gives false.
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    // On API 29 the permission alone is not enough without legacy external storage.
    static boolean hasAccess(Context context) {
        // On every level except API 29 the second clause is true, so the result equals
        // hasPermission.
        return hasPermission(context)
            && (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy());
    }
}
