/*
 * Reports whether this app may install packages and names the settings screen where the user can
 * grant that, branching on Android 8.0 (API 26).
 */
package br.com.renmelin.assistido;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

final class InstallAccess {
    private InstallAccess(){}

    static boolean allowed(Context context) {
        try {
            // From API 26 the answer is a per-app grant; below it, the global unknown-sources
            // setting is read, and a missing value defaults to 0, meaning denied.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? context.getPackageManager().canRequestPackageInstalls()
                : Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS,
                    0
                ) == 1;
        } catch (SecurityException ignored) {
            // A SecurityException while checking is reported as not allowed instead of reaching
            // the caller.
            return false;
        }
    }

    static String settingsAction() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
            : Settings.ACTION_SECURITY_SETTINGS;
    }
}
