/*
 * Handles PackageInstaller status broadcasts: a pending confirmation opens the system's
 * confirmation screen, and any other status is stored as the final result in the private "state"
 * preferences.
 */
package br.com.renmelin.assistido;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){
        // A missing status extra defaults to STATUS_FAILURE, so it is recorded as a failed
        // install.
        int status=intent.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE);
        // A receiver context has no activity task of its own, so the confirmation activity needs
        // FLAG_ACTIVITY_NEW_TASK to start.
        if(status==PackageInstaller.STATUS_PENDING_USER_ACTION){
            // The system asks the user to confirm the installation.
            Intent confirmation=intent.getParcelableExtra(Intent.EXTRA_INTENT); if(confirmation!=null){confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);context.startActivity(confirmation);}
        }else{
            boolean ok=status==PackageInstaller.STATUS_SUCCESS;
            // Every status other than success stores installed=false with the retry message;
            // commit writes synchronously before onReceive returns.
            context.getSharedPreferences("state",Context.MODE_PRIVATE).edit().putBoolean("installed",ok).putString("installStatus",ok?"APK instalado pelo Android.":"Instalação cancelada ou não concluída. Tente novamente.").commit();
        }
    }
}
