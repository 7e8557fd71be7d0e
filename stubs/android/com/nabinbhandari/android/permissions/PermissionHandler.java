// Stand-in for the com.nabinbhandari Android permissions library: what Permissions.check reports
// to once Android has answered.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Toast.makeText(context, "Permission Denied.", Toast.LENGTH_SHORT).show();
    }
}
