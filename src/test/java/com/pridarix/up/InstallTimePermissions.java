package com.pridarix.up;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Grants an app that targets an SDK below 23 the permissions its manifest asks for, as Android does at install (named
 * in robolectric.properties): Robolectric's own shadow holds only the permissions a test grants.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class InstallTimePermissions extends ShadowContextImpl {

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected int checkPermission(String permission, int pid, int uid) {
        // Robolectric's package manager answers GRANTED for each permission the manifest asks for
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M
                && context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return super.checkPermission(permission, pid, uid);
    }
}
