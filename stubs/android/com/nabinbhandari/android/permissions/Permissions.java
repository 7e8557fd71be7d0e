// Stand-in for the com.nabinbhandari Android permissions library: checks runtime permissions and,
// where some are missing, asks Android for them through PermissionsActivity.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class Permissions {

    /** rationale and options are accepted for the callers' sake; no caller passes either. */
    public static void check(Context context, String[] permissions, String rationale, Object options,
                             PermissionHandler handler) {
        boolean allGranted = true;
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        if (allGranted) {
            handler.onGranted();
            return;
        }
        PermissionsActivity.context = context;
        PermissionsActivity.handler = handler;
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, permissions);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
